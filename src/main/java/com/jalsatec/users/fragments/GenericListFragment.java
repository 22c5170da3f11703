/*
 * Shows a list of strings, passed as a JSON array in the "items" argument, below a header with a
 * fixed subtitle, plus a button that reports back to GeneralActivity through
 * returnConfirmCVResult(true). Arguments are read in onActivityCreated, after the layout is
 * inflated, so the button, list and header can be looked up through getView().
 */
package com.jalsatec.users.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class GenericListFragment extends Fragment {

    private ListView lstGeneric;

    /**
     * JSON array text from the "items" argument; stays null when the fragment has no arguments.
     */
    private String items;

    public GenericListFragment() {

    }

    public static GenericListFragment newInstance() {

        GenericListFragment fragment = new GenericListFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_generic_list, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.items = bundle.getString("items");
        }

        Button btnOk = (Button) getView().findViewById(R.id.btnGeneric);
        btnOk.setText(getString(R.string.edit_cv));
        // The listener is attached before the JSON is parsed, so the button works even when the
        // list cannot be filled.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((GeneralActivity) getActivity()).returnConfirmCVResult(true);

            }
        });

        JSONArray jsonarray = null;
        String value;
        Vector<String> fields = new Vector<>();
        try {
            // Each element is turned into text with getString, so numbers or nested values are
            // listed in their string form. Example: ["Phone","Email"] gives two rows in that
            // order.
            jsonarray = new JSONArray(this.items);

            for (int index = 0; index < jsonarray.length(); index++) {
                value = jsonarray.getString(index);
                fields.addElement(value);
            }
            lstGeneric = (ListView) getView().findViewById(R.id.lstGeneric);

            ViewGroup header = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.info_header, lstGeneric, false);
            TextView txtView = (TextView) header.findViewById(R.id.infoText);
            txtView.setText(R.string.missing_data_subtitle);
            // The header is added before setAdapter, which older Android releases require for
            // ListView headers.
            lstGeneric.addHeaderView(header);


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.listitem_generic, fields);
            lstGeneric.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
