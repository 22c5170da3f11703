/*
 * Shows a form for adding, editing or deleting one reference on a CV and sends the change to the
 * server. onActivityCreated binds the views, fills the reference-type spinner from locally stored
 * values, and switches to edit mode when an "info" JSON argument is given, prefilling the fields
 * from it. Save validates all four fields into the shared params map, and the delete confirmation
 * switches opeType to delete; both then start AsyncTaskCVReference. That task sends params and the
 * operation to rest.editCV on a worker thread, stores the reply in edited, and passes it to
 * CurriculumActivity.manageSimpleAnswer.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Valores;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CVReferenceFragment extends Fragment {
    private AsyncTaskCVReference ATCVReference;
    private ProgressDialog progressDialog;
    private JSONObject info, edited;
    /**
     * Rows returned by Valores.select, each a Hashtable with at least "nombre_display" and "valor"
     * keys.
     */
    private Vector rows = new Vector();
    /**
     * Request fields shared by both click handlers and the task. Entries are put or overwritten
     * but never removed, so a value from an earlier click stays until replaced.
     */
    private HashMap<String,String> params = new HashMap<>();
    private ArrayAdapter<KeyValue> adapReferenceType;
    // "n" new reference, "e" editing an existing one, "d" deleting it
    private String opeType = Utils.OPERATION_TYPE_NEW;
    /**
     * Zero means no server record yet; set from the "id" of the info argument in edit mode.
     */
    private int idReference = 0;

    private Spinner spiReferenceType;
    private TextView errorReferenceType, errorName, errorRelationship, errorPhoneNumber;
    private EditText etName, etRelationship, etPhoneNumber;
    private Button btnSave, btnDelete;

    public static CVReferenceFragment newInstance() {
        return new CVReferenceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cv_reference, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the query as {"where": {"patron": "VAL_TIPO_REFERENCIA_ID"}} for Valores.select.
        Hashtable query = new Hashtable(), where = new Hashtable(), row;
        Bundle args = getArguments();
        Valores valores;
        KeyValue options[];
        int i,j;

        try {

            spiReferenceType = (Spinner)getView().findViewById(R.id.spiReferenceType);
            errorReferenceType = (TextView) getView().findViewById(R.id.errorReferenceType);
            etName = (EditText) getView().findViewById(R.id.etName);
            errorName = (TextView) getView().findViewById(R.id.errorName);
            etRelationship = (EditText) getView().findViewById(R.id.etRelationship);
            errorRelationship = (TextView) getView().findViewById(R.id.errorRelationship);
            etPhoneNumber = (EditText) getView().findViewById(R.id.etPhoneNumber);
            errorPhoneNumber = (TextView) getView().findViewById(R.id.errorPhoneNumber);
            btnSave = (Button)getView().findViewById(R.id.btnSave);
            btnDelete = (Button)getView().findViewById(R.id.btnDelete);

            valores = new Valores(this.getActivity());
            where.put("patron","VAL_TIPO_REFERENCIA_ID");
            query.put("where",where);
            rows = valores.select(query);
            // One slot larger than the rows, so slot 0 holds the "select" placeholder with value
            // "0" and row i sits at i+1; with 3 rows, options has 4 entries.
            options = new KeyValue[rows.size()+1];
            options[0] = new KeyValue(getString(R.string.select), "0");
            for (i = 0; i<rows.size(); i++){
                row = (Hashtable)rows.elementAt(i);
                options[i+1] = new KeyValue(row.get("nombre_display").toString(),row.get("valor").toString());
            }

            adapReferenceType = new ArrayAdapter<KeyValue>(this.getActivity(),android.R.layout.simple_spinner_item,options);
            adapReferenceType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiReferenceType.setAdapter(adapReferenceType);

            // A literal "null" string counts as no data, leaving the form in new mode with the
            // delete button as the layout sets it.
            if(args != null && args.containsKey("info") && !"null".equals(args.getString("info"))){
                info = new JSONObject(args.getString("info"));
                opeType = Utils.OPERATION_TYPE_EDIT;
                // getInt throws JSONException when "id" is missing, which sends control to the
                // catch below.
                idReference = info.getInt("id");
                btnDelete.setVisibility(View.VISIBLE);

                // Linear search for the adapter item whose value equals tipo_id; if none matches,
                // the spinner stays on the placeholder at position 0.
                if(info.has("tipo_id") && !info.isNull("tipo_id") && !info.getString("tipo_id").isEmpty())
                    for(j = 0; j<adapReferenceType.getCount(); j++)
                        if(adapReferenceType.getItem(j).getValue().equals(info.getString("tipo_id"))){
                            spiReferenceType.setSelection(j); break;
                        }

                // Each text field is filled only when its key is present, not JSON null and not
                // empty.
                if(info.has("nombre") && !info.isNull("nombre") && !info.getString("nombre").isEmpty())
                    etName.setText(info.getString("nombre"));

                if(info.has("cargoorelacion") && !info.isNull("cargoorelacion") && !info.getString("cargoorelacion").isEmpty())
                    etRelationship.setText(info.getString("cargoorelacion"));

                if(info.has("telefono") && !info.isNull("telefono") && !info.getString("telefono").isEmpty())
                    etPhoneNumber.setText(info.getString("telefono"));
            }

        }catch (JSONException e) {
            // Malformed info closes the form; the listeners below are still attached since the
            // views were bound before parsing.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity)getActivity()).closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyValue option;
                boolean withErrors = false;

                try {

                    // The id goes into params only for an existing reference, so a new one is sent
                    // without it.
                    if(idReference > 0)
                        params.put("id", ((Integer)idReference).toString());

                    // Position 0 is the placeholder, so only a real type counts as chosen.
                    if(spiReferenceType.getSelectedItemPosition() > 0){
                        option = adapReferenceType.getItem(spiReferenceType.getSelectedItemPosition());
                        params.put("tipo_id",option.getValue());
                        // INVISIBLE rather than GONE keeps the error label's space, so the layout
                        // does not shift.
                        errorReferenceType.setVisibility(View.INVISIBLE);
                    } else {
                        errorReferenceType.setVisibility(View.VISIBLE);
                        withErrors = true;
                    }

                    // Every check runs even after an earlier failure, so all missing fields show
                    // their errors at once.
                    if(etName.getText().toString().isEmpty()){
                        errorName.setVisibility(View.VISIBLE);
                        withErrors = true;
                    } else {
                        errorName.setVisibility(View.INVISIBLE);
                        params.put("nombre", etName.getText().toString());
                    }

                    if(etRelationship.getText().toString().isEmpty()){
                        errorRelationship.setVisibility(View.VISIBLE);
                        withErrors = true;
                    } else {
                        errorRelationship.setVisibility(View.INVISIBLE);
                        params.put("cargoorelacion", etRelationship.getText().toString());
                    }

                    if(etPhoneNumber.getText().toString().isEmpty()){
                        errorPhoneNumber.setVisibility(View.VISIBLE);
                        withErrors = true;
                    } else {
                        errorPhoneNumber.setVisibility(View.INVISIBLE);
                        params.put("telefono", etPhoneNumber.getText().toString());
                    }

                    // A still-running earlier request is cancelled so its onPostExecute does not
                    // run.
                    if (!withErrors){
                        if(ATCVReference != null && ATCVReference.getStatus() != AsyncTask.Status.FINISHED)
                            ATCVReference.cancel(true);
                        // A task runs only once, so each click builds a new one.
                        ATCVReference = new AsyncTaskCVReference(getView().getContext());
                        ATCVReference.execute();
                    }

                }catch (Exception e){
                    showToast(e.getMessage());
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    showConfirmAlert();
                } catch (Exception e){
                    showToast(getString(R.string.error_generic));
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVReference != null && ATCVReference.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVReference.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void closeProgressDialog() {
        // The field is nulled only when the dialog was showing; onPreExecute builds and shows a
        // new dialog only when the field is null.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Selects the first item after the placeholder whose value parses to the given int; no match
     * leaves the selection unchanged. Integer.valueOf throws NumberFormatException on a
     * non-numeric value.
     */
    private void setSpiProficiency(int value, ArrayAdapter<KeyValue> ad, Spinner sp){
        int i;

        for(i = 1; i<ad.getCount(); i++)
            if(Integer.valueOf(ad.getItem(i).getValue()).equals(value)){
                sp.setSelection(i);
                break;
            }
    }

    /**
     * The cancel button only closes the dialog; the delete button switches the operation and
     * starts the task.
     */
    private void showConfirmAlert(){
        new AlertDialog.Builder(getActivity(),R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.btn_delete))
                .setMessage(getString(R.string.are_you_sure_delete_reference))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete mode makes doInBackground add the id to the operation vector.
                        opeType = Utils.OPERATION_TYPE_DELETE;

                        if(idReference > 0)
                            params.put("id", ((Integer)idReference).toString());

                        if(ATCVReference != null && ATCVReference.getStatus() != AsyncTask.Status.FINISHED)
                            ATCVReference.cancel(true);

                        ATCVReference = new AsyncTaskCVReference(getView().getContext());
                        ATCVReference.execute();

                    }
                })
                .show();
    }

    /**
     * Exactly one of customError or jsonError is set, and only when doInBackground returns false.
     */
    public class AsyncTaskCVReference extends AsyncTask<Void, Integer, Boolean> {
        private customException customError = null;
        private JSONException jsonError = null;
        Context mContext;

        AsyncTaskCVReference(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // First element is the operation type; for a delete the id follows, so deleting
            // reference 12 sends [OPERATION_TYPE_DELETE, "12"].
            Vector<String> ope = new Vector<>();

            try {
                ope.add(opeType);
                if(opeType.equals(Utils.OPERATION_TYPE_DELETE))
                    ope.add(((Integer)idReference).toString());

                // Sends the whole params map. The reply lands in the fragment's edited field,
                // which onPostExecute reads on the main thread.
                edited = rest.editCV(CVReferenceFragment.this.params,"set_cv_referencias",ope);

                return true;

            } catch (customException e) {
                customError = e;
            } catch (JSONException e) {
                jsonError = e;
            }
            // Reached only after one of the two caught exceptions has been stored.
            return false;
        }

        @Override
        protected void onPreExecute() {
            // A new dialog is built only when none is held, so one that is already showing is
            // reused rather than stacked.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                // Not cancelable, so the user cannot dismiss it while the request runs; only
                // closeProgressDialog removes it.
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog closes before either outcome is handled, so an error toast is not hidden
            // behind it.
            closeProgressDialog();
            // A delete that leaves the form open (refused or failed) puts it back in edit mode,
            // so the next save edits the reference.
            if(opeType.equals(Utils.OPERATION_TYPE_DELETE))
                opeType = Utils.OPERATION_TYPE_EDIT;
            // A JSON failure shows a generic message, while a customException shows its own
            // message.
            if (!success) {
                if (jsonError != null)
                    showToast(getString(R.string.error_generic));
                else if (customError != null)
                    showToast(customError.getMessage());
            } else {
                ((CurriculumActivity)getActivity()).manageSimpleAnswer(edited);
            }
        }
    }

}
