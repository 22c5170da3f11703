/*
 * Shows the strings from the "custom_text" argument as a plain list using the row_listview_dialog
 * layout. The only action is the save button, which closes the host CustomDialogActivity without
 * returning anything.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CustomDialogActivity;
import com.jalsatec.users.R;

import java.util.Vector;

import org.json.JSONArray;

public class CustomListViewDialogFragment extends Fragment {

    private Button btnSave, btnCancel;
    private ListView lstCustomDialog;
    private ProgressDialog progressDialog;
    private ArrayAdapter<String> adapCustomDialog;
    private JSONArray items;
    private String opeType;

    public CustomListViewDialogFragment() {
    }

    public static CustomListViewDialogFragment newInstance() {
        return new CustomListViewDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_list_view_dialog, container, false);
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

        Vector<String> listItems = new Vector<>();

        // The arguments must hold a "custom_text" string array, which is read again on each pass;
        // each element is copied into the list, and an element that throws is logged and skipped.
        for(int i = 0; i < b.getStringArray("custom_text").length; i++){
            try {
                listItems.add(b.getStringArray("custom_text")[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        lstCustomDialog = getView().findViewById(R.id.lstCustomDialog);
        adapCustomDialog = new ArrayAdapter<>(
                getActivity(),
                R.layout.row_listview_dialog,
                listItems
        );

        lstCustomDialog.setAdapter(adapCustomDialog);

        // Pressing save only dismisses the host; the list is for reading.
        btnSave = getView().findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                closeParentActivity();
            }
        });
    }

    /**
     * The host activity must be a CustomDialogActivity, or the cast throws.
     */
    private void closeParentActivity() {

        ((CustomDialogActivity) getActivity()).closeActivity();
    }

    private void showToast(String msg) {

        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
