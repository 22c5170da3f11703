/*
 * Offers a multiple-choice list of catalogue entries (hobbies, areas, industries or countries)
 * read from local tables, picked by the "ope_type" argument. Ids passed in the "items" argument
 * are checked at start. On save, the checked rows are turned into a JSON array of {id, item}
 * objects and handed back to the host CustomDialogActivity through returnListItems, together with
 * opeType, after checking that at least one row and at most "limit" rows are chosen.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CustomDialogActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.database.models.Hobbies;
import com.jalsatec.users.database.models.Industrias;
import com.jalsatec.users.database.models.Paises;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListDialogFragment extends Fragment {

    private Button btnSave, btnCancel;
    private ListView lstCustomDialog;
    private ProgressDialog progressDialog;
    private ArrayAdapter<KeyValue> adapCustomDialog;
    private JSONArray items;
    /**
     * Highest number of rows that may be checked; 0, the default when the "limit" argument is
     * absent, means no cap.
     */
    private Integer limit = 0;
    private String opeType;

    public CustomListDialogFragment() {
    }

    public static CustomListDialogFragment newInstance() {
        return new CustomListDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_list_dialog, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();

        opeType = b.getString("ope_type");

        if(b.containsKey("limit"))
            limit = b.getInt("limit");

        // Each branch reads one table ordered by its name column and turns every row into
        // KeyValue(label, id); an unknown opeType leaves the list empty.
        Vector<KeyValue> listItems = new Vector<>();

        if(opeType.equals("hobbies")){

            Hobbies mHobbies = new Hobbies(getActivity());
            Hashtable<String, Object> hash = new Hashtable<String, Object>();
            hash.put("orderby", "hobby");
            Vector<Hashtable<String, Object>> vec = mHobbies.select(hash);
            for (int j = 0; j < vec.size(); j++) {
                Hashtable<String, Object> field = vec.elementAt(j);
                listItems.add(new KeyValue(field.get("hobby").toString(), field.get("hobid").toString()));
            }

        } else if(opeType.equals("areas")){

            Area mAreas = new Area(getActivity());
            Hashtable<String, Object> hash = new Hashtable<String, Object>();
            hash.put("orderby", "area");
            Vector<Hashtable<String, Object>> vec = mAreas.select(hash);
            for (int j = 0; j < vec.size(); j++) {
                Hashtable<String, Object> field = vec.elementAt(j);
                listItems.add(new KeyValue(field.get("area").toString(), field.get("areid").toString()));
            }

        } else if(opeType.equals("industries")){

            Industrias mIndustries = new Industrias(getActivity());
            Hashtable<String, Object> hash = new Hashtable<String, Object>();
            hash.put("orderby", "industria");
            Vector<Hashtable<String, Object>> vec = mIndustries.select(hash);
            for (int j = 0; j < vec.size(); j++) {
                Hashtable<String, Object> field = vec.elementAt(j);
                listItems.add(new KeyValue(field.get("industria").toString(), field.get("indid").toString()));
            }

        } else if (opeType.equals("countries")){

            Paises mPaises = new Paises(getActivity());
            Hashtable<String, Object> hash = new Hashtable<String, Object>();
            hash.put("orderby", "pais");
            Vector<Hashtable<String, Object>> vec = mPaises.select(hash);
            for (int j = 0; j < vec.size(); j++) {
                Hashtable<String, Object> field = vec.elementAt(j);
                listItems.add(new KeyValue(field.get("pais").toString(), field.get("paiid").toString()));
            }
        }

        lstCustomDialog = getView().findViewById(R.id.lstCustomDialog);
        adapCustomDialog = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                listItems
        );

        lstCustomDialog.setAdapter(adapCustomDialog);

        // "items" is a JSON array of integer ids; for example "[3,7]" checks the rows whose value
        // is "3" or "7". Text that fails to parse is ignored and nothing is checked.
        if(b.containsKey("items") && !b.getString("items").isEmpty()){

            try {

                items = new JSONArray(b.getString("items"));
                // Boxed Integer values, so Arrays.asList yields a List<Integer> whose contains
                // compares with Integer.valueOf of each row's value.
                Integer[] ids = new Integer[items.length()];

                for(int i = 0; i < items.length(); i++){
                    ids[i] = items.getInt(i);
                }

                int count = lstCustomDialog.getAdapter().getCount();

                // Pre-check the items that were already selected
                for(int i = 0; i < count; i++){

                    KeyValue keyValue = (KeyValue) lstCustomDialog.getAdapter().getItem(i);

                    if(Arrays.asList(ids).contains(Integer.valueOf(keyValue.getValue()))) {
                        lstCustomDialog.setItemChecked(i, true);
                    }
                }
            } catch (JSONException e) {
            }
        }

        btnCancel = getView().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                closeParentActivity();
            }
        });

        btnSave = getView().findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    JSONArray selected = new JSONArray();

                    // The checked-positions array can keep false entries for rows that were
                    // checked and then unchecked, so each key's value is tested before the row is
                    // used.
                    SparseBooleanArray positions = lstCustomDialog.getCheckedItemPositions();
                    int size = positions.size();
                    for(int i = 0; i < size; i++) {
                        int key = positions.keyAt(i);
                        if(positions.get(key)) {
                            KeyValue keyValue = (KeyValue) lstCustomDialog.getAdapter().getItem(key);
                            // Each checked row becomes {"id": row value, "item": row label}.
                            JSONObject item = new JSONObject();
                            item.put("id",keyValue.getValue());
                            item.put("item",keyValue.getSpinnerText());
                            selected.put(item);
                        }
                    }

                    if(selected.length() == 0)
                        showToast(getString(R.string.error_select_item));
                    else {

                        // With limit 3 and 5 rows checked, error_max_items is shown, formatted
                        // with 3 and 5, and nothing is returned; otherwise the JSON text goes to
                        // the host.
                        if(limit > 0 && selected.length() > limit){
                            showToast(String.format(getString(R.string.error_max_items),
                                    limit,
                                    selected.length()));
                        } else
                            ((CustomDialogActivity) getActivity()).returnListItems(selected.toString(), opeType);
                    }

                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic_json));
                }
            }
        });
    }

    private void closeParentActivity() {

        ((CustomDialogActivity) getActivity()).closeActivity();
    }

    private void showToast(String msg) {

        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
