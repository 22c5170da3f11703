/*
 * Collects an email address and free-text comments, checks the email, and sends both through
 * rest.sendCV on a background AsyncTask while a progress dialog that cannot be cancelled is shown.
 * The send button's click handler validates the input, cancels an unfinished earlier task and
 * starts a new one. The task stores the server's JSON reply in the shared field sent, and
 * onPostExecute reads it on the UI thread to toast the outcome. A successful reply closes the
 * hosting GeneralActivity, and a no-session reply asks it to open the login instead.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFragment extends Fragment {

    private AsyncTaskSend ATSend;
    /**
     * Holds the last server reply. It is written by doInBackground and read by onPostExecute, so
     * it only means something after a task returns true. It starts as an empty object, so it is
     * never null.
     */
    private JSONObject sent = new JSONObject();

    private TextInputLayout tilEmail;
    private TextInputLayout tilComments;
    /**
     * These are read on the worker thread by AsyncTaskSend.doInBackground when the request is
     * built.
     */
    public EditText txtEmail, txtComments;

    /**
     * Shared by every task instance. While a dialog is showing it is non-null, and onPreExecute
     * relies on that to avoid stacking a second dialog.
     */
    private ProgressDialog progressDialog;

    public SendFragment(){
    }

    public static SendFragment newInstance(){
        SendFragment fragment = new SendFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        Button btnSend = (Button) getView().findViewById(R.id.btnSend);

        //  email
        tilEmail = (TextInputLayout) getView().findViewById(R.id.tilEmail);
        // Reserves space for the error text, so setting and clearing errors in the click handler
        // does not shift the layout.
        tilEmail.setErrorEnabled(true);
        txtEmail = (EditText) getView().findViewById(R.id.EtEmail);

        //  comments
        tilComments = (TextInputLayout) getView().findViewById(R.id.tilComments);
        tilComments.setErrorEnabled(true);
        txtComments = (EditText) getView().findViewById(R.id.EtComments);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ocultamos teclado al pulsar OK
                InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.EtEmail)).getWindowToken(), 0);
                try {
                    boolean isError = false;
                    //  Email
                    if (txtEmail.getText().toString().isEmpty()) {
                        tilEmail.setError(getString(R.string.error_type_email));
                        isError = true;
                    } else if (!Formatos.isEmailValid(txtEmail.getText().toString())) {
                        tilEmail.setError(getString(R.string.error_type_valid_email));
                        isError = true;
                    } else {
                        // Clears a message left over from an earlier failed attempt.
                        tilEmail.setError(null);
                    }

                    if (!isError){
                        // A cancelled task receives onCancelled instead of onPostExecute, so only
                        // the newest task reports a result.
                        if (ATSend != null && ATSend.getStatus() != AsyncTask.Status.FINISHED){
                            ATSend.cancel(true);
                        }
                        ATSend = new AsyncTaskSend(getView().getContext());
                        ATSend.execute();
                    }
                } catch (final Exception e) {
                    showToast(e.getMessage());
                }
            }
        });
    }

    /**
     * This is an inner class so it can reach the fragment's fields and getString. When
     * doInBackground returns false, the catch that ran sets either c or j.
     */
    public class AsyncTaskSend extends AsyncTask<Void, Integer, Boolean> {
        private customException c = null;
        private JSONException j = null;
        Context mContext;

        AsyncTaskSend(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                sent = rest.sendCV(txtEmail.getText().toString(),txtComments.getText().toString());
                return true;
            } catch (customException errorInfo) {
                c = errorInfo;
                return false;
            } catch (JSONException errorInfo) {
                j = errorInfo;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Creates a progress dialog when the task starts
            if (progressDialog == null){
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.sending_cv));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... items) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismiss the progress dialog when the task is completed
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
            // If both were somehow set, j would win. Only customException and JSONException are
            // caught in doInBackground.
            if (!result){
                if (j != null){
                    showToast(getString(R.string.error_generic));
                } else if (c != null){
                    showToast(c.getMessage());
                }
            } else {
                try {
                    // getBoolean throws JSONException when "success" is missing or not a boolean,
                    // and that is handled by the catch below.
                    if (sent.getBoolean("success")){
                        showToast(getString(R.string.cv_sent));
                        // The toast is queued before the activity closes, with the activity as its
                        // context.
                        closeParentActivity();
                    } else {
                        if (sent.has("msgid")){
                            // Comprobamos si el error es por no estar logado
                            JSONArray msgid = sent.getJSONArray("msgid");
                            // A missing session is recognised only when "7319" is the single
                            // msgid, and the activity is then asked to open the login. Any other
                            // msgid content is reported as CV not sent.
                            if (msgid.length() == 1){
                                if (msgid.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                    showToast(getString(R.string.no_session));
                                    ((GeneralActivity)getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                } else {
                                    showToast(getString(R.string.error_cv_not_sent));
                                }
                            } else {
                                showToast(getString(R.string.error_cv_not_sent));
                            }
                        } else {
                            showToast(getString(R.string.error_cv_not_sent));
                        }
                    }
                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic_json));
                }
            }
        }
    }

    /**
     * Uses the host activity as context, so it must be called while the fragment is attached.
     */
    private void showToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void closeParentActivity(){
        ((GeneralActivity)getActivity()).closeActivity();
    }
}
