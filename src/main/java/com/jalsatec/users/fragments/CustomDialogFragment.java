/*
 * Lets the user enter one CV entry (academic level, a skill with its mother tongue, or work
 * experience) and saves it through rest.editCV off the main thread. The "ope_type" argument picks
 * the variant, which decides whether the language spinner shows, which error text appears, which
 * keys go into params and which remote method is called. Save checks the input, fills params and
 * getParam, then starts AsyncTaskCVCustomDialog, whose doInBackground reads those fields and
 * stores the reply in edited for onPostExecute. The fragment and task share progressDialog:
 * onPreExecute creates it only when it is null, and closeProgressDialog dismisses it and sets it
 * back to null.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CustomDialogActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Idiomas;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogFragment extends Fragment {

    private Button btnSave, btnCancel;
    /**
     * Reply of the last save, written by doInBackground on the worker thread and read by
     * onPostExecute on the UI thread; null until a request returns.
     */
    private JSONObject edited = null;
    private TextView errorSpiCustomDialog, lblSpiCustomDialog;
    private EditText etCustomDialog;
    private Spinner spiCustomDialog;
    private TextInputLayout tilCustomDialog;
    private ProgressDialog progressDialog;
    /**
     * Save task currently in flight; a new save or onDestroy cancels it if it has not finished.
     */
    private AsyncTaskCVCustomDialog ATCVCustomDialog;
    /**
     * Taken from the "ope_type" argument; the code handles "nivelacademico", "conocimientos" and
     * "experiencialaboral", and any other value gives no error text, no params and an empty remote
     * method name.
     */
    private String opeType;
    private ArrayAdapter<KeyValue> adapCustomDialog;

    /**
     * Form values keyed by the names sent to the server; entries are overwritten per key and the
     * map is not cleared between attempts.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Short codes passed to rest.editCV together with params; rebuilt on every save attempt.
     */
    private Vector<String> getParam = new Vector<>();

    public CustomDialogFragment() {
    }

    public static CustomDialogFragment newInstance() {
        return new CustomDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_dialog, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must hold "ope_type", because opeType.equals is called on it without a
        // null check.
        Bundle b = getArguments();
        opeType = b.getString("ope_type");
        if(opeType.equals("conocimientos")){
            LinearLayout lytSpiCustomDialog = getView().findViewById(R.id.lytSpiCustomDialog);
            lytSpiCustomDialog.setVisibility(View.VISIBLE);

            lblSpiCustomDialog = getView().findViewById(R.id.lblSpiCustomDialog);
            lblSpiCustomDialog.setText(getString(R.string.mother_tongue));

            errorSpiCustomDialog = getView().findViewById(R.id.errorSpiCustomDialog);
            spiCustomDialog = getView().findViewById(R.id.spiCustomDialog);
            Idiomas mIdiomas = new Idiomas(getActivity());
            Hashtable<String, Object> hash = new Hashtable<String, Object>();
            hash.put("orderby", "idioma");
            Vector<Hashtable<String, Object>> vec = mIdiomas.select(hash);
            // One slot longer than the table so index 0 can hold the "select" prompt with value
            // "0"; for example, 3 language rows give 4 entries with the languages at 1 to 3.
            KeyValue[] spiKnowledge = new KeyValue[vec.size() + 1];
            spiKnowledge[0] = new KeyValue(getString(R.string.select), "0");
            for (int j = 0; j < vec.size(); j++) {
                Hashtable<String, Object> field = vec.elementAt(j);
                spiKnowledge[j + 1] = new KeyValue(field.get("idioma").toString(),
                        field.get("idiid").toString());
            }

            adapCustomDialog = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    spiKnowledge
            );
            adapCustomDialog.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCustomDialog.setAdapter(adapCustomDialog);

            // Preselects the entry whose value equals the "custom_spinner" argument; if nothing
            // matches, or the argument is absent, the prompt at 0 stays selected.
            for(int i = 0; i < adapCustomDialog.getCount(); i++){

                KeyValue item = adapCustomDialog.getItem(i);

                if(item.getValue().equals(b.getString("custom_spinner"))){

                    spiCustomDialog.setSelection(i);
                    break;
                }
            }
        }

        tilCustomDialog = getView().findViewById(R.id.tilCustomDialog);
        tilCustomDialog.setErrorEnabled(true);

        etCustomDialog = getView().findViewById(R.id.etCustomDialog);

        // Prefills the field only when "custom_text" was passed with some text.
        if(b.containsKey("custom_text") && !b.getString("custom_text").isEmpty())
            etCustomDialog.setText(b.getString("custom_text"));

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

                try{

                    // Only this attempt's codes go out, not those of an earlier refused one.
                    getParam.clear();
                    boolean error = false;

                    // Empty text puts an error under the field, with a message chosen by opeType.
                    if(etCustomDialog.getText().toString().isEmpty()){

                        String errorText = "";

                        if(opeType.equals("nivelacademico"))
                            errorText = getString(R.string.error_write_academic_level);
                        else if(opeType.equals("conocimientos"))
                            errorText = getString(R.string.error_knowledge_habilities);
                        else if(opeType.equals("experiencialaboral"))
                            errorText = getString(R.string.error_work_experience);

                        tilCustomDialog.setError(errorText);
                        error = true;

                    } else {

                        tilCustomDialog.setError(null);
                        // Codes added per variant: "i" for academic level and "x" for work
                        // experience; "conocimientos" adds "mh" below, and only once a language is
                        // chosen.
                        if(opeType.equals("nivelacademico")){
                            params.put("nivelacademico", etCustomDialog.getText().toString());
                            getParam.add("i");
                        } else if(opeType.equals("conocimientos"))
                            params.put("habilidad", etCustomDialog.getText().toString());
                        else if(opeType.equals("experiencialaboral")){
                            params.put("experiencialaboral", etCustomDialog.getText().toString());
                            getParam.add("x");
                        }
                    }

                    // The language check runs even when the text was empty, so both errors can
                    // show at once.
                    if(opeType.equals("conocimientos")){
                        // Position 0 is the prompt, so any position above 0 is a real language,
                        // and its id is sent as "idiid".
                        if(spiCustomDialog.getSelectedItemPosition() > 0){

                            KeyValue keyValue = adapCustomDialog.getItem(spiCustomDialog.getSelectedItemPosition());
                            params.put("idiid", keyValue.getValue());
                            getParam.add("mh");
                            errorSpiCustomDialog.setVisibility(View.INVISIBLE);

                        } else {

                            errorSpiCustomDialog.setVisibility(View.VISIBLE);
                            errorSpiCustomDialog.setText(getString(R.string.error_mother_tongue));
                            error = true;
                        }
                    }

                    // The request starts only when every check passed.
                    if(!error){

                        // Cancelling the unfinished earlier task means only the newest reply is
                        // handled. The old progress dialog stays open, because onPreExecute reuses
                        // a non-null one, and the new task's onPostExecute closes it.
                        if (ATCVCustomDialog != null && ATCVCustomDialog.getStatus() != AsyncTask.Status.FINISHED)
                            ATCVCustomDialog.cancel(true);

                        ATCVCustomDialog = new AsyncTaskCVCustomDialog(getActivity());
                        ATCVCustomDialog.execute();
                    }

                } catch(Exception e){
                    // Any exception raised while validating is shown to the user as a toast with
                    // its message.
                    showToast(e.getMessage());
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVCustomDialog != null && ATCVCustomDialog.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVCustomDialog.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String msg) {

        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void closeProgressDialog() {

        // Dismisses and clears only a dialog that is showing, so the next onPreExecute builds a
        // fresh one.
        if (progressDialog.isShowing()) {

            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * The host activity must be a CustomDialogActivity, or the cast throws.
     */
    private void closeParentActivity() {

        ((CustomDialogActivity) getActivity()).closeActivity();
    }

    /**
     * Inner, non-static task: it reads opeType, params and getParam and writes edited and
     * progressDialog on the enclosing fragment.
     */
    public class AsyncTaskCVCustomDialog extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Only one of jsonError and customError is set on failure, and onPostExecute uses it to
         * pick the message.
         */
        private JSONException jsonError = null;
        private customException customError = null;
        Context mContext;

        AsyncTaskCVCustomDialog(Context context){
            this.mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                String method = "";

                // Remote method name for each variant; it stays empty for an unknown opeType.
                if(opeType.equals("nivelacademico"))
                    method = "set_cv_estudios";
                else if(opeType.equals("conocimientos"))
                    method = "set_cv_idiomas";
                else if(opeType.equals("experiencialaboral"))
                    method = "set_cv_exp_laboral";

                edited = rest.editCV(params, method, getParam);

            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException e) {
                jsonError = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {

            // Creates the dialog only if none is open, and makes it non-cancelable so it cannot be
            // closed while saving.
            if (progressDialog == null) {

                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The dialog closes first, whatever the outcome.
            closeProgressDialog();

            // A background failure shows a generic text for JSON errors, or the customException's
            // own message.
            if(!success){

                if(jsonError != null){

                    showToast(getString(R.string.error_generic));

                } else if(customError != null){

                    showToast(customError.getMessage());
                }

            } else {

                try {

                    // A null or empty reply counts as a failed save; a reply without "success"
                    // makes getBoolean throw, which leads to the JSON error toast.
                    if (edited != null && edited.length() > 0){

                        if(edited.getBoolean("success")){
                            showToast(getString(R.string.saving_data_success));
                            closeParentActivity();
                        } else {

                            // Only a "msgid" array with exactly one entry equal to
                            // Utils.ERROR_NO_SESSION sends the host back with
                            // RESULT_CODE_OPEN_LOGIN; a missing array, other ids or several ids
                            // give the generic error.
                            if(edited.has("msgid")){

                                JSONArray msgid = edited.getJSONArray("msgid");
                                if(msgid.length() == 1){

                                    // "7319" signals an expired session
                                    if(msgid.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                        showToast(getString(R.string.no_session));
                                        ((CustomDialogActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                    } else {
                                        showToast(getString(R.string.error_generic));
                                    }
                                } else {
                                    showToast(getString(R.string.error_generic));
                                }
                            } else {
                                showToast(getString(R.string.error_generic));
                            }
                        }

                    } else {
                        showToast(getString(R.string.error_saving_data));
                    }

                } catch (JSONException je){
                    showToast(getString(R.string.error_generic_json));
                }
            }

        }
    }
}
