/*
 * Runs a contact form. Users without a live session must give a name, a valid email and a comment;
 * users with a live session give only the comment. On a valid send the values go into the params
 * field, and AsyncTaskContact posts them with rest.sendMessage on a background thread while a
 * progress dialog that cannot be dismissed is shown. The JSON reply is stored in the shared field
 * sent and read in onPostExecute. A success reply closes the screen. A single session-error msgid
 * returns RESULT_CODE_OPEN_LOGIN to the caller. Any other reply shows a not-sent toast.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Static, so it is shared by every instance of the activity; only linea touches it in this
     * class.
     */
    private static String ErrorMsg = "";
    private ProgressDialog progressDialog;
    private AsyncTaskContact ATContact;
    private JSONObject sent = new JSONObject();
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Stays RESULT_CANCELED unless returnResult replaces it.
     */
    private int RESULT_CODE = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setTitle(R.string.contact);
            }
        }

        Button btnSend = findViewById(R.id.btnContactSend);

        final TextInputLayout tilName = findViewById(R.id.tilName);
        // Error display is enabled up front, so the later setError calls show their messages under
        // each field.
        tilName.setErrorEnabled(true);
        final EditText ContactName = findViewById(R.id.etContactName);
        final TextInputLayout tilEmail = findViewById(R.id.tilEmail);
        tilEmail.setErrorEnabled(true);
        final EditText ContactEmail = findViewById(R.id.etContactEmail);
        final EditText ContactComments = findViewById(R.id.etContactComments);
        final TextInputLayout tilComments = findViewById(R.id.tilComments);
        tilComments.setErrorEnabled(true);
        // With a live session, name and email are hidden and are neither validated nor sent; the
        // comment field takes focus instead.
        if (User.isLiveSession())
        {
            tilName.setVisibility(View.GONE);
            tilEmail.setVisibility(View.GONE);
            // setPadding takes pixels, so this is a 16-pixel top padding whatever the screen
            // density.
            tilComments.setPadding(0,16,0,0);
            ContactComments.requestFocus();
        } else {
            tilName.setVisibility(View.VISIBLE);
            tilEmail.setVisibility(View.VISIBLE);
            ContactName.requestFocus();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every check runs even after an earlier one fails, so all bad fields show their
                // errors at once, and a field that now passes gets its error cleared with null.
                boolean error = false;
                if (!User.isLiveSession())
                {
                    if (ContactName.getText().toString().trim().equals(""))
                    {
                        error = true;
                        tilName.setError(getString(R.string.error_type_name));

                    } else {
                        tilName.setError(null);
                    }
                    // The email is checked untrimmed, exactly as typed.
                    if (!Formatos.isEmailValid(ContactEmail.getText().toString()))
                    {
                        error = true;
                        tilEmail.setError(getString(R.string.error_type_valid_email));

                    } else {
                        tilEmail.setError(null);
                    }
                }
                if (ContactComments.getText().toString().trim().equals(""))
                {
                    error = true;
                    tilComments.setError(getString(R.string.error_type_comment));

                } else {
                    tilComments.setError(null);
                }

                if (!error) {
                    // A fresh map is built for each send, so keys from an earlier send by a user
                    // without a session cannot carry over; doInBackground reads this field through
                    // ContactActivity.this.params.
                    params = new HashMap<>();
                    if (!User.isLiveSession()) {
                        params.put("email", ContactEmail.getText().toString());
                        params.put("nombre", ContactName.getText().toString());
                        // A fixed literal, not taken from any input field.
                        params.put("localidad", "aunno");
                    }

                    params.put("mensaje", ContactComments.getText().toString());
                    try {
                        // An unfinished earlier send is cancelled first; a cancelled AsyncTask
                        // does not run onPostExecute, so only the newest task reports a result.
                        if (ATContact != null && ATContact.getStatus() != AsyncTask.Status.FINISHED)
                        {
                            ATContact.cancel(true);
                        }
                        ATContact = new AsyncTaskContact(getBaseContext());
                        ATContact.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.error_generic));
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A send still running is cancelled and its dialog closed, so neither outlives the screen.
        if (ATContact != null && ATContact.getStatus() != AsyncTask.Status.FINISHED)
        {
            ATContact.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Appends " \n" to ErrorMsg unless it is the same object as the "" literal it starts with.
     */
    private static void linea()
    {
        if (ErrorMsg != "")
            ErrorMsg = ErrorMsg + " \n";
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public class AsyncTaskContact extends AsyncTask<Void, Integer, Boolean> {
        Context mContext;
        /**
         * These record which kind of failure ended doInBackground, so onPostExecute can choose the
         * toast; at most one of them is set per run.
         */
        private JSONException j = null;
        private customException c = null;
        AsyncTaskContact(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs off the UI thread; the reply goes into the outer field sent, where
                // onPostExecute reads it after the task finishes.
                sent = rest.sendMessage(ContactActivity.this.params);
                return true;
            } catch (customException e) {
                c = e;
                return false;
            } catch (JSONException e) {
                j = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only when none exists; a dialog left showing by a cancelled task
            // is reused and closed by the new task's onPostExecute.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(ContactActivity.this);
                progressDialog.setMessage(getString(R.string.sending_msg));
                progressDialog.show();
                // The dialog cannot be dismissed by touch or the back key, so it stays until
                // onPostExecute or onDestroy closes it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Clearing the field lets the next send create its own dialog.
                progressDialog = null;
            }
            // A JSONException gets a generic toast, while a customException shows its own message
            // text.
            if (!loaded) {
                if (j != null)
                {
                    showToast(getString(R.string.error_generic));
                }
                else if (c != null)
                {
                    showToast(c.getMessage());
                }
            } else {
                try {
                    boolean error = false;
                    // A null or empty reply counts as not sent; getBoolean throws a JSONException
                    // if "success" is missing or not a boolean, which ends in the JSON error
                    // toast.
                    if (sent == null || sent.length() <= 0)
                    {
                        error = true;
                    } else if (sent.getBoolean("success"))
                    {
                        showToast(getString(R.string.message_sent));
                        finish();
                    } else {
                        if (sent.has("msgid")) {
                            JSONArray MsgId = sent.getJSONArray("msgid");
                            // Only a msgid array with exactly one entry is examined; for example,
                            // ["x","y"], or a single code other than the session error, gives the
                            // not-sent toast.
                            if (MsgId.length() == 1) {
                                // "7319" means the session is no longer valid
                                if (MsgId.getString(0).equals(Utils.ERROR_NO_SESSION)) {
                                    showToast(getString(R.string.no_session));
                                    // error stays false on this path, so the no-session toast is
                                    // the only one shown.
                                    returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                } else {
                                    error = true;
                                }
                            } else {
                                error = true;
                            }
                        } else {
                            error = true;
                        }
                    }
                    if (error)
                    {
                        showToast(getString(R.string.error_msg_not_sent));
                    }
                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic_json));
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

    }

    /**
     * Stores the code, sets it as the result with an empty Intent and closes the screen; in this
     * class it is called only when the session has ended.
     */
    public void returnResult(Integer ResultCode)
    {
        RESULT_CODE = ResultCode;
        Intent returnIntent = new Intent();
        setResult(RESULT_CODE, returnIntent);
        finish();
    }

}
