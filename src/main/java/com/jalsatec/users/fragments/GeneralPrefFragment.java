/*
 * Lets the user pick a country from the locally stored list and saves it as a preference.
 * onActivityCreated queries the Paises rows ordered by "pais" into rows, then loadSearchTab turns
 * each row into a KeyValue for the spinner, preselects the user's current country and wires the OK
 * button. Pressing OK writes the chosen id and name to the user preferences and passes the id to
 * User.
 */
package com.jalsatec.users.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.KeyValue;
import com.jalsatec.users.PreferencesActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;

import java.util.Hashtable;
import java.util.Vector;

public class GeneralPrefFragment extends Fragment {

    /**
     * Query result in which each element is read as a Hashtable with "pais" and "paiid" keys;
     * filled in onActivityCreated and read only by loadSearchTab.
     */
    Vector<?> rows = new Vector<>();
    /**
     * Kept as a field so the OK handler can map the spinner position back to the KeyValue shown at
     * that position.
     */
    ArrayAdapter<KeyValue> adapter;
    private Spinner spCountry;

    public GeneralPrefFragment() {

    }

    public static GeneralPrefFragment newInstance() {
        GeneralPrefFragment fragment = new GeneralPrefFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_pref, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The query must finish before loadSearchTab, which sizes the spinner array from rows;
        // onActivityCreated runs after onCreateView, so getView() inside loadSearchTab returns the
        // inflated layout.
        Paises pais = new Paises(getActivity());
        Hashtable params = new Hashtable<>();
        params.put("orderby", "pais");
        rows = pais.select(params);
        loadSearchTab();
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void closeParentActivity() {
        ((PreferencesActivity) getActivity()).closeActivity();
    }

    private void loadSearchTab() {
        final Context mContext = getActivity();
        this.spCountry = (Spinner) getView().findViewById(R.id.spCountry);
        Button btnOk = (Button) getView().findViewById(R.id.btnPrefOk);

        final KeyValue spArrayTypes[] = new KeyValue[rows.size()];

        String country_id;
        int selected = 0;

        if (User.getPais() != null) {
            country_id = User.getPais().toString();
        } else {
            country_id = String.valueOf(Utils.VENEZUELA_ID); // Default country id when the user has none
        }

        // Builds one KeyValue per row at the row's own index, with the name as spinner text and
        // the id as value. The user's id is compared ignoring case and the loop does not stop at a
        // match, so with duplicate ids the last one wins; with no match selected stays 0 and the
        // first row of the ordered query is shown. Example: ids 4, 7, 9 and a user country of 7
        // give selected = 1.
        for (int i = 0; i <= rows.size() - 1; i++) {
            Hashtable row = (Hashtable) rows.elementAt(i);
            spArrayTypes[i] = new KeyValue(row.get("pais").toString(), row.get("paiid").toString());

            if (country_id.equalsIgnoreCase(row.get("paiid").toString())) {
                selected = i;
            }
        }

        adapter = new ArrayAdapter<KeyValue>(mContext,
                android.R.layout.simple_spinner_item, spArrayTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(adapter);
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Called after setAdapter, because the position indexes into the adapter's items.
        spCountry.setSelection(selected);

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no countries stored the spinner is empty and nothing is selected.
                if (spCountry.getSelectedItemPosition() < 0) {
                    showToast(getString(R.string.error_select_item));
                    return;
                }

                SharedPreferences.Editor preferences_editor = ManagePreferences.getUserPreferences(mContext).edit();

                // The spinner position equals the array index built in the loop, so this item is
                // the chosen country.
                KeyValue kv = adapter.getItem(spCountry.getSelectedItemPosition());

                // The id is stored under "paiid" and the display name under "pais".
                preferences_editor.putString("paiid", kv.getValue());
                preferences_editor.putString("pais", kv.getSpinnerText());
                // commit writes the values synchronously, before the success toast is shown.
                preferences_editor.commit();
                // Passes the same id to User as an Integer; Integer.valueOf requires the id text
                // to be a decimal integer.
                User.setPais(Integer.valueOf(kv.getValue()));
                showToast(getString(R.string.preferences_success));
            }
        });
    }
}
