/*
 * Handles a password change form. The save button checks the current, new and repeated password
 * fields, collects them into params under clave, reclave and conficlave, and starts
 * AsyncTaskChangePassword only when every check passes. The task sends params through
 * rest.changePassword on a worker thread, keeps the JSON reply in edited, and on success passes it
 * to CurriculumActivity.manageSimpleAnswer. One progress dialog is shared with the task, and
 * onDestroy cancels a running task and closes that dialog.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CVChangePasswordFragment extends Fragment {
    private AsyncTaskChangePassword ATChangePassword;
    private Button btnSave;
    private TextInputLayout tilPassword, tilNewPassword, tilConfirmPassword;
    private EditText txtPassword, txtNewPassword, txtConfirmPassword;
    private ProgressDialog progressDialog;
    /**
     * Written by doInBackground and read in onPostExecute, which hands it to the activity
     * unchanged.
     */
    private JSONObject edited = new JSONObject();
    /**
     * Reused across taps. A field that fails validation keeps its old entry, but the request goes
     * out only when all three fields pass, so every key sent is fresh.
     */
    private HashMap<String, String> params = new HashMap<>();

    public static CVChangePasswordFragment newInstance() {
        return new CVChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_change_password, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // getView is not null here because onCreateView has already returned the inflated layout.
        btnSave = (Button) getView().findViewById(R.id.btnSave);

        tilPassword = (TextInputLayout) getView().findViewById(R.id.tilPassword);
        tilPassword.setErrorEnabled(true);
        txtPassword = (EditText) getView().findViewById(R.id.EtPassword);

        tilNewPassword = (TextInputLayout) getView().findViewById(R.id.tilNewPassword);
        tilNewPassword.setErrorEnabled(true);
        txtNewPassword = (EditText) getView().findViewById(R.id.EtNewPassword);

        tilConfirmPassword = (TextInputLayout) getView().findViewById(R.id.tilConfirmPassword);
        tilConfirmPassword.setErrorEnabled(true);
        txtConfirmPassword = (EditText) getView().findViewById(R.id.EtConfirmPassword);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Counts failed fields. All three checks always run, so every error appears at
                    // once; for example, an empty current password plus a mismatched repeat gives
                    // 2 and no request.
                    int cntError = 0;
                    if (txtPassword.getText().toString().isEmpty()){
                        tilPassword.setError("Debes escribir tu clave actual.");
                        cntError++;
                    }else{
                        tilPassword.setError(null);
                        params.put("clave", txtPassword.getText().toString());
                    }

                    if (txtNewPassword.getText().toString().isEmpty()){
                        tilNewPassword.setError("Debes escribir tu clave nueva.");
                        cntError++;
                    }else{
                        tilNewPassword.setError(null);
                        params.put("reclave", txtNewPassword.getText().toString());
                    }

                    if (txtConfirmPassword.getText().toString().isEmpty()){
                        tilConfirmPassword.setError("Debes volver a escribir tu clave nueva.");
                        cntError++;
                    }else{
                        // The repeat must match the new password exactly, because String.equals is
                        // case-sensitive and does not trim.
                        if (txtConfirmPassword.getText().toString().equals(txtNewPassword.getText().toString())){
                            tilConfirmPassword.setError(null);
                            params.put("conficlave", txtConfirmPassword.getText().toString());
                        }else{
                            tilConfirmPassword.setError("Las claves nuevas no coinciden.");
                            cntError++;
                        }
                    }

                    if (cntError == 0){
                        // An unfinished earlier task is cancelled first, so its onPostExecute
                        // never runs and only the newest reply reaches the activity.
                        if (ATChangePassword != null && ATChangePassword.getStatus() != AsyncTask.Status.FINISHED){
                            ATChangePassword.cancel(true);
                        }
                        // Uses the view's context for the progress dialog that onPreExecute
                        // builds.
                        ATChangePassword = new AsyncTaskChangePassword(getView().getContext());
                        ATChangePassword.execute();
                    }
                }catch(Exception e){
                    // A runtime failure during validation or task start becomes a toast instead of
                    // escaping the listener.
                    showToast(e.getMessage());
                }

            }
        });
    }

    @Override
    public void onDestroy(){
        // A cancelled task skips onPostExecute, so a request still running when the fragment goes
        // (the screen turns or closes) does not reach a detached fragment; its dialog goes too.
        if (ATChangePassword != null && ATChangePassword.getStatus() != AsyncTask.Status.FINISHED){
            ATChangePassword.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String msg){
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void closeProgressDialog(){
        // The reference is dropped only after a dismiss, so the next onPreExecute builds a new
        // dialog.
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sends the collected password fields. Failures are held in fields until onPostExecute can
     * report them on the UI thread.
     */
    public class AsyncTaskChangePassword extends AsyncTask<Void, Integer, Boolean> {
        /*
        cuerpo de la llamada a la API
        */
        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;
        AsyncTaskChangePassword(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Qualified with the outer class because the varargs parameter of doInBackground,
                // also named params, would otherwise shadow the map.
                edited = rest.changePassword(CVChangePasswordFragment.this.params);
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
            // Builds the dialog only when none exists, so a dialog left by a cancelled run is
            // reused.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                // The dialog cannot be dismissed by touch or back, which blocks the form until the
                // request ends.
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progreso) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            closeProgressDialog();
            // False comes only from the two catches, so exactly one error field is set; on success
            // the reply is interpreted by the activity, not here.
            if(!success) {
                if (jsonError != null)
                    showToast(getString(R.string.error_generic));
                else if (customError != null){
                    showToast(customError.getMessage());
                }
            }else {
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }
    }
}
