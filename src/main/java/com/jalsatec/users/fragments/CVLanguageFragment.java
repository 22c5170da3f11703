/*
 * Creates, edits or deletes one language entry of the user's CV. onActivityCreated fills the
 * language spinner from the local idiomas table and the three proficiency spinners from valores
 * rows with patron VAL_DOMINIO_IDIOMA. When an "info" JSON argument is present, it switches to
 * edit mode and preselects the stored values. The save button and the confirmed delete dialog both
 * write into the shared params map and start AsyncTaskCVLanguage, which sends params and the
 * opeType-based uri through rest.editCV off the main thread. On success the server reply goes to
 * CurriculumActivity.manageSimpleAnswer; on failure a toast shows the error.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Idiomas;
import com.jalsatec.users.database.models.Valores;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for one language entry of the CV. opeType stays "n" for a new entry, becomes "e" when an
 * existing entry arrives in the "info" argument, and becomes "d" after the delete confirmation
 * until that request ends. It is always the first uri segment sent to set_cv_idiomas.
 */
public class CVLanguageFragment extends Fragment {

    /**
     * Only one request is tracked at a time: starting a new one first cancels this task if it has
     * not finished.
     */
    private AsyncTaskCVLanguage ATCVLanguage;

    private ProgressDialog progressDialog;

    /**
     * Existing entry parsed from the "info" argument; it stays null while a new entry is being
     * created.
     */
    private JSONObject info;
    /**
     * Server reply of the last successful request, written on the background thread and read in
     * onPostExecute.
     */
    private JSONObject edited;

    /**
     * Holds the rows of the last local table query; it is reused for the idiomas result and then
     * for the valores result.
     */
    private Vector rows = new Vector();
    /**
     * Request body shared by save and delete. It lives as long as the fragment, so keys put by an
     * earlier save are still in it for later requests.
     */
    private HashMap<String, String> params = new HashMap<>();

    private ArrayAdapter<KeyValue> adapLanguage;
    private ArrayAdapter<KeyValue> adapReading;
    private ArrayAdapter<KeyValue> adapWriting;
    private ArrayAdapter<KeyValue> adapOralComm;

    private Button btnSave;
    private Button btnDelete;
    private Spinner spiLanguage;
    private Spinner spiReading;
    private Spinner spiWriting;
    private Spinner spiOralComm;

    private TextView errorLanguage;

    private String opeType = Utils.OPERATION_TYPE_NEW;
    /**
     * Server id of the entry being edited, taken from idioma_id; 0 means a new entry, and then no
     * "id" key is put into params.
     */
    private int idLanguage = 0;

    public static CVLanguageFragment newInstance() {
        return new CVLanguageFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cv_language, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        try {
            spiLanguage = (Spinner) getView().findViewById(R.id.spiLanguage);
            errorLanguage = (TextView) getView().findViewById(R.id.errorLanguage);
            spiReading = (Spinner) getView().findViewById(R.id.spiReading);
            spiWriting = (Spinner) getView().findViewById(R.id.spiWriting);
            spiOralComm = (Spinner) getView().findViewById(R.id.spiOralComm);
            btnSave = (Button) getView().findViewById(R.id.btnSave);
            btnDelete = (Button) getView().findViewById(R.id.btnDelete);

            // TABLE: idiomas
            Idiomas idiomas = new Idiomas(getActivity());
            // The query asks for rows ordered by idioma, and each row is read below as a Hashtable
            // of column name to value.
            Hashtable<String, Object> query = new Hashtable<String, Object>();
            query.put("orderby", "idioma");
            rows = idiomas.select(query);

            // The array has one slot more than there are rows, because position 0 holds a "select"
            // prompt with value "0". With 3 languages it has 4 entries, and the row at index 1
            // lands at position 2.
            KeyValue[] spinnerArray = new KeyValue[rows.size() + 1];
            Hashtable<String, String> item = null;
            spinnerArray[0] = new KeyValue(getString(R.string.select), "0");
            for (int i = 0; i < rows.size(); ++i) {
                item = (Hashtable<String, String>) rows.elementAt(i);
                spinnerArray[i + 1] = new KeyValue(item.get("idioma").toString(),
                        item.get("idiid").toString());
            }

            adapLanguage = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
            adapLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiLanguage.setAdapter(adapLanguage);

            // TABLE: valores
            Valores valores = new Valores(getActivity());
            query = new Hashtable<String, Object>();
            Hashtable<String, String> where = new Hashtable<String, String>();
            where.put("patron", "VAL_DOMINIO_IDIOMA");
            query.put("where", where);
            query.put("orderby", "valor");
            rows = valores.select(query);

            // This array has no prompt: valores row i becomes entry i, with its text from
            // nombre_display and its value from valor.
            KeyValue[] spinnerTypeArray = new KeyValue[rows.size()];
            item = null;
            for (int i = 0; i < rows.size(); ++i) {
                item = (Hashtable<String, String>) rows.elementAt(i);
                spinnerTypeArray[i] = new KeyValue(
                        item.get("nombre_display").toString(),
                        item.get("valor").toString());
            }

            // The same array backs all three proficiency adapters, so reading, writing and oral
            // communication offer the same levels in the same order.
            adapReading = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, spinnerTypeArray);
            adapReading.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiReading.setAdapter(adapReading);

            adapWriting = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, spinnerTypeArray);
            adapWriting.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiWriting.setAdapter(adapWriting);

            adapOralComm = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, spinnerTypeArray);
            adapOralComm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiOralComm.setAdapter(adapOralComm);

            // A missing key or the literal text "null" both mean a new entry. Any other value must
            // parse as a JSON object, or the catch below closes the form.
            if (bundle != null && bundle.containsKey("info") && !"null".equals(bundle.getString("info"))) {
                info = new JSONObject(bundle.getString("info"));
                opeType = Utils.OPERATION_TYPE_EDIT;
                idLanguage = info.getInt("idioma_id");
                btnDelete.setVisibility(View.VISIBLE);

                // The language is preselected by comparing info's idiid with each adapter value as
                // text; with no match the prompt at position 0 stays selected.
                if (info.has("idiid") && !info.isNull("idiid") && !info.getString("idiid").isEmpty()) {
                    for (int i = 0; i < adapLanguage.getCount(); i++) {
                        if (adapLanguage.getItem(i).getValue().equals(info.getString("idiid"))) {
                            spiLanguage.setSelection(i);
                            break;
                        }
                    }
                }

                // Each level is preselected only when its key is present, non-null and non-empty;
                // getInt also accepts a numeric string such as "3".
                if (info.has("lectura_id") && !info.isNull("lectura_id") && !info.getString("lectura_id").isEmpty()) {
                    setSpiProficiency(info.getInt("lectura_id"), adapReading, spiReading);
                }

                if (info.has("escritura_id") && !info.isNull("escritura_id") && !info.getString("escritura_id").isEmpty()) {
                    setSpiProficiency(info.getInt("escritura_id"), adapWriting, spiWriting);
                }

                if (info.has("comunicacion_id") && !info.isNull("comunicacion_id") && !info.getString("comunicacion_id").isEmpty()) {
                    setSpiProficiency(info.getInt("comunicacion_id"), adapOralComm, spiOralComm);
                }
            }
        } catch (JSONException e) {
            // A missing or malformed field in info ends here: the user sees a toast and the
            // activity closes this fragment.
            showToast(getString(R.string.error_generic_json));

            ((CurriculumActivity) getActivity()).closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Get values
                    if (idLanguage > 0)
                        params.put("id", Integer.valueOf(idLanguage).toString());

                    boolean error = false;
                    // Position 0 is the prompt, so only a real language passes. Otherwise the
                    // error label shows and no request starts.
                    if (spiLanguage.getSelectedItemPosition() > 0) {
                        KeyValue item = adapLanguage.getItem(spiLanguage.getSelectedItemPosition());
                        params.put("idioma_id", item.getValue());
                        errorLanguage.setVisibility(View.INVISIBLE);
                    } else {
                        error = true;
                        errorLanguage.setVisibility(View.VISIBLE);
                    }

                    // The levels are copied whatever the language check gave, but they are sent
                    // only if that check passed.
                    KeyValue item = adapReading.getItem(spiReading.getSelectedItemPosition());
                    params.put("lectura_id", item.getValue());

                    item = adapWriting.getItem(spiWriting.getSelectedItemPosition());
                    params.put("escritura_id", item.getValue());

                    item = adapOralComm.getItem(spiOralComm.getSelectedItemPosition());
                    params.put("comunicacion_id", item.getValue());

                    if (!error) {
                        // A task that is still pending or running is cancelled, so its result
                        // cannot arrive after the new request's result.
                        if (ATCVLanguage != null && ATCVLanguage.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVLanguage.cancel(true);
                        }

                        // An AsyncTask instance can run only once, so each request needs a new
                        // one.
                        ATCVLanguage = new AsyncTaskCVLanguage(getView().getContext());
                        ATCVLanguage.execute();
                    }
                } catch (Exception e) {
                    // Any runtime failure while reading the form is shown to the user as its
                    // message in a toast.
                    showToast(e.getMessage());
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showConfirmAlert();
                } catch (Exception e) {
                    showToast(getString(R.string.error_generic));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVLanguage != null && ATCVLanguage.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVLanguage.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the field after dismissing so the next onPreExecute builds a fresh dialog; a dialog
     * that is not showing is left in place.
     */
    private void closeProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Scans adapter positions from 1 upward and selects the first entry whose value parses to
     * proficiencyId; with no match the spinner keeps its current selection.
     */
    private void setSpiProficiency(int proficiencyId, ArrayAdapter<KeyValue> adapter, Spinner spinner) {
        for (int i = 1; i < adapter.getCount(); i++) {
            if (Integer.valueOf(adapter.getItem(i).getValue()).equals(proficiencyId)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void showConfirmAlert() {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.btn_delete))
                .setMessage(getString(R.string.are_you_sure_delete_language))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete type must be set before the task starts, because
                        // doInBackground reads opeType to build the uri.
                        opeType = Utils.OPERATION_TYPE_DELETE;

                        // Get values
                        if (idLanguage > 0)
                            params.put("id", Integer.valueOf(idLanguage).toString());

                        if (ATCVLanguage != null && ATCVLanguage.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVLanguage.cancel(true);
                        }

                        ATCVLanguage = new AsyncTaskCVLanguage(getView().getContext());
                        ATCVLanguage.execute();
                    }
                })
                .show();
    }

    /**
     * Sends params to set_cv_idiomas on a background thread and reports back on the main thread.
     * Errors are kept in fields so onPostExecute can pick the message.
     */
    public class AsyncTaskCVLanguage extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;

        AsyncTaskCVLanguage(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The uri holds the operation type first and, for a delete only, the entry id
                // after it. For example, idLanguage 15 gives the delete type followed by "15".
                Vector<String> uri = new Vector<String>();
                uri.add(opeType);
                if (opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                    uri.add(Integer.valueOf(idLanguage).toString());
                }

                edited = rest.editCV(params, "set_cv_idiomas", uri);

                return true;
            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException e) {
                jsonError = e;
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier request is reused rather than stacked. While the
            // request runs, the user cannot dismiss it by touching outside or pressing back.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            closeProgressDialog();
            // A delete that leaves the form open (refused or failed) puts it back in edit mode,
            // so the next save edits the entry.
            if (opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                opeType = Utils.OPERATION_TYPE_EDIT;
            }

            // A JSON error shows a generic message, and a customException shows its own message.
            // Success hands the reply to the activity.
            if (!success) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }
}
