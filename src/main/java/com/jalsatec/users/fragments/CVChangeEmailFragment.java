/*
 * Runs a two-step email change. The save button checks the typed address, keeps it in email and
 * runs AsyncTaskChangeEmail, which sends it through rest.changeEmail; on success the entry layout
 * is swapped for the confirmation panel. The send button puts that same address and the typed code
 * into params and runs AsyncTaskConfirmEmail, which calls rest.confirmEmail and, on success,
 * stores the address in User and in session preferences before asking CurriculumActivity to close
 * this fragment. Both tasks share one progressDialog and leave their JSON responses in fields that
 * onPostExecute reads on the UI thread.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVChangeEmailFragment extends Fragment {
    /**
     * Kept so that a repeated tap can cancel a run that has not finished before a new task is
     * started.
     */
    private AsyncTaskChangeEmail ATChangeEmail;
    private AsyncTaskConfirmEmail ATConfirmEmail;
    private LinearLayout lytChangeEmail;
    private ScrollView scrConfirmEmail;
    private Button btnSave, btnSend;
    private TextInputLayout tilEmail, tilCode;
    private EditText txtEmail, txtCode;
    /**
     * Shared by both tasks; null means no dialog exists. onPreExecute builds one only when it is
     * null, and closeProgressDialog clears it again after dismissing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled by doInBackground on the worker thread and read in onPostExecute. AsyncTask makes
     * values set in the background visible to the callbacks on the UI thread.
     */
    private JSONObject emailChanged = new JSONObject();
    private JSONObject emailConfirmed = new JSONObject();
    /**
     * Set only when the save step passes validation. The confirmation request, the confirmation
     * label and the saved preference all reuse this value, so it ties the two steps together.
     */
    private String email = "";
    /**
     * Request body for the confirmation step, with keys email and numero; each valid tap on send
     * overwrites both entries.
     */
    private HashMap<String, String> params = new HashMap<>();

    public static CVChangeEmailFragment newInstance() {
        return new CVChangeEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_change_email, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // getView is not null here because onCreateView returned the inflated layout before this
        // callback runs.
        lytChangeEmail = (LinearLayout) getView().findViewById(R.id.lytChangeEmail);
        scrConfirmEmail = (ScrollView) getView().findViewById(R.id.scrConfirmEmail);

        btnSave = (Button) getView().findViewById(R.id.btnSave);
        btnSend = (Button) getView().findViewById(R.id.btnSend);

        tilEmail = (TextInputLayout) getView().findViewById(R.id.tilEmail);
        // Turns on error display so the setError calls in the click handlers show their messages
        // under the field.
        tilEmail.setErrorEnabled(true);
        txtEmail = (EditText) getView().findViewById(R.id.EtEmail);

        tilCode = (TextInputLayout) getView().findViewById(R.id.tilCode);
        tilCode.setErrorEnabled(true);
        txtCode = (EditText) getView().findViewById(R.id.EtCode);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int cntError = 0;
                    // An invalid address only sets the error; email keeps whatever value an
                    // earlier valid tap left in it.
                    if (!Formatos.isEmailValid(txtEmail.getText().toString())){
                        tilEmail.setError(getString(R.string.error_type_valid_email));
                        cntError++;
                    }else{
                        email = txtEmail.getText().toString();
                        tilEmail.setError(null);
                    }
                    if (cntError == 0){
                        // A task still pending or running is cancelled with interruption. A
                        // cancelled AsyncTask never reaches onPostExecute, so its result is
                        // dropped.
                        if (ATChangeEmail != null && ATChangeEmail.getStatus() != AsyncTask.Status.FINISHED){
                            ATChangeEmail.cancel(true);
                        }
                        ATChangeEmail = new CVChangeEmailFragment.AsyncTaskChangeEmail(getView().getContext());
                        ATChangeEmail.execute();
                    }
                }catch(Exception e){
                    // Any runtime failure while validating or starting the task is shown as a
                    // toast and does not propagate out of the click handler.
                    showToast(e.getMessage());
                }

            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int cntError = 0;
                    // Only emptiness is checked on the client; the server decides whether the code
                    // is correct.
                    if (txtCode.getText().toString().isEmpty()){
                        tilCode.setError("Debes introducir el número de confirmación.");
                        cntError++;
                    }else {
                        tilCode.setError(null);
                        // Pairs the code with the address from the save step, so this step relies
                        // on the save step having run first.
                        params.put("email", email);
                        params.put("numero", txtCode.getText().toString());
                    }

                    if (cntError == 0){
                        if (ATConfirmEmail != null && ATConfirmEmail.getStatus() != AsyncTask.Status.FINISHED){
                            ATConfirmEmail.cancel(true);
                        }
                        ATConfirmEmail = new CVChangeEmailFragment.AsyncTaskConfirmEmail(getView().getContext());
                        ATConfirmEmail.execute();
                    }
                }catch(Exception e){
                    showToast(e.getMessage());
                }

            }
        });
    }

    private void showToast(String msg){
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Dismisses the dialog and drops the reference only while it is showing, so the next task's
     * onPreExecute builds a fresh dialog with its own message.
     */
    private void closeProgressDialog(){
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sends the new address. Errors are caught in doInBackground and kept in fields, because only
     * onPostExecute runs on the UI thread and can show toasts.
     */
    public class AsyncTaskChangeEmail extends AsyncTask<Void, Integer, Boolean> {
        /*
        cuerpo de la llamada a la API
        */
        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;
        AsyncTaskChangeEmail(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The response is written to the fragment field rather than returned; the Boolean
                // only tells whether the call itself threw.
                emailChanged = rest.changeEmail(email);

                return true;
            }catch (customException e) {
                customError = e;
                return false;
            }catch (JSONException e) {
                jsonError = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // If a dialog is already present, for example one left by a cancelled task, it is
            // reused instead of being stacked.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                // The dialog cannot be dismissed by touch or back while the request runs, which
                // keeps the form from being resubmitted.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progreso) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            closeProgressDialog();
            // False comes only from the two catch blocks, and each one sets exactly one of these
            // fields, so one branch always runs.
            if(!success) {
                if (jsonError != null)
                    showToast(getString(R.string.error_generic));
                else if (customError != null){
                    showToast(customError.getMessage());
                }
            }else {
                try{
                    // A null or empty response counts as a save failure, which is reported
                    // separately from a server-side rejection.
                    if (emailChanged != null && emailChanged.length() > 0){
                        // getBoolean throws a JSONException when success is missing or is not a
                        // boolean, and that lands in the error_generic_json toast.
                        if (emailChanged.getBoolean("success")){
                            // Hides the address form and shows the confirmation panel, echoing the
                            // address the code was sent for.
                            lytChangeEmail.setVisibility(View.GONE);
                            scrConfirmEmail.setVisibility(View.VISIBLE);
                            TextView lblEmail = (TextView) getView().findViewById(R.id.lblEmail);
                            lblEmail.setText(email);
                        }else{
                            // Only a msgid array with exactly one entry equal to
                            // Utils.ERROR_NO_SESSION sends the user to login; for example, a
                            // two-entry array that includes it still gets the generic error.
                            if (emailChanged.has("msgid")){
                                JSONArray jsonArray = emailChanged.getJSONArray("msgid");
                                if (jsonArray.length() == 1){
                                    if (jsonArray.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                        showToast(getString(R.string.no_session));
                                        ((CurriculumActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                    }else {
                                        showToast(getString(R.string.error_generic));
                                    }
                                }else {
                                    showToast(getString(R.string.error_generic));
                                }
                            }else{
                                showToast(getString(R.string.error_generic));
                            }
                        }
                    }else{
                        showToast(getString(R.string.error_saving_data));
                    }
                }catch(JSONException e){
                    showToast(getString(R.string.error_generic_json));
                }
            }
        }
    }

    /**
     * Confirms the change with the code. It mirrors AsyncTaskChangeEmail, but sends params instead
     * of the bare address and acts differently on success.
     */
    public class AsyncTaskConfirmEmail extends AsyncTask<Void, Integer, Boolean> {
        /*
        cuerpo de la llamada a la API
        */
        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;
        AsyncTaskConfirmEmail(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Qualified with the outer class because the varargs parameter of doInBackground
                // is also named params and would shadow the map.
                emailConfirmed = rest.confirmEmail(CVChangeEmailFragment.this.params);

                return true;
            }catch (customException e) {
                customError = e;
                return false;
            }catch (JSONException e) {
                jsonError = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.confirming_email));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progreso) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            closeProgressDialog();
            if(!success) {
                if (jsonError != null)
                    showToast(getString(R.string.error_generic));
                else if (customError != null){
                    showToast(customError.getMessage());
                }
            }else {
                try{
                    if (emailConfirmed != null && emailConfirmed.length() > 0){
                        if (emailConfirmed.getBoolean("success")){
                            // The address is written to User first and then read back, so the
                            // preference holds the same value that User holds.
                            User.setEmail(email);
                            SharedPreferences prefs = ManagePreferences.getSessionPreferences(mContext);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("email", User.getEmail());
                            // commit writes synchronously on the UI thread, so the preference is
                            // stored before the fragment is closed below.
                            editor.commit();
                            showToast(getString(R.string.change_email_success));
                            ((CurriculumActivity) getActivity()).closeCurrentFragment();
                        }else{
                            if (emailConfirmed.has("msgid")){
                                JSONArray jsonArray = emailConfirmed.getJSONArray("msgid");
                                if (jsonArray.length() == 1){
                                    // Same session rule as in the change step: a lone
                                    // ERROR_NO_SESSION entry returns RESULT_CODE_OPEN_LOGIN
                                    // through the activity.
                                    if (jsonArray.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                        showToast(getString(R.string.no_session));
                                        ((CurriculumActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                    }else {
                                        showToast(getString(R.string.error_generic));
                                    }
                                }else {
                                    showToast(getString(R.string.error_generic));
                                }
                            }else{
                                showToast(getString(R.string.error_generic));
                            }
                        }
                    }else{
                        // Reached when the server answered with nothing usable; a rejection with
                        // content goes through the msgid branch instead.
                        showToast(getString(R.string.error_saving_data));
                    }
                }catch(JSONException e){
                    showToast(getString(R.string.error_generic_json));
                }
            }
        }
    }
}
