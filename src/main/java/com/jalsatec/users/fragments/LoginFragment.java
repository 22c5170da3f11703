/*
 * Runs a login screen that switches between a username/password form and a password-recovery form
 * asking for an email. Both forms start the same AsyncTaskLogin; the shared login flag, set by the
 * clicked button before the task starts, decides whether the task opens a session or requests a
 * password, and the loggedIn and retrieved fields carry the server answer back to onPostExecute. A
 * new request cancels any unfinished earlier task, and one progress dialog field is shared by the
 * task and the fragment. Outcomes go to LoginActivity through returnLoginResult, changeTitle and
 * returnToRegister.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.LoginActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import org.json.JSONException;

public class LoginFragment extends Fragment {
    public Button btnOk;
    public Button btnSend;
    public TextView lblForgot;
    public TextView lblLogin;
    public EditText txtUser, txtPassword, txtEmail;
    public Button btnRegister;
    /**
     * Server answer of the last login attempt, written in doInBackground and read in
     * onPostExecute.
     */
    boolean loggedIn = false;
    /**
     * True for the login form and false for password recovery; btnOk and btnSend set it just
     * before starting a task, and the task reads it in every phase.
     */
    boolean login = true;
    /**
     * Server answer of the last recovery request; only read when login is false.
     */
    boolean retrieved = true;
    /**
     * Current request, kept so a newer click or onDestroy can cancel it.
     */
    private AsyncTaskLogin ATLogin;
    /**
     * Null means onPreExecute must build and show a new dialog; closeProgressDialog resets it.
     */
    private ProgressDialog progressDialog;
    private TextInputLayout tilUser;
    private TextInputLayout tilPassword;
    private TextInputLayout tilEmail;
    private LinearLayout layoutRecoverBtn;
    private LinearLayout layoutLoginBtn;

    public LoginFragment() {

    }

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.btnOk = (Button) getView().findViewById(R.id.btnOk);
        this.btnSend = (Button) getView().findViewById(R.id.btnSend);
        this.btnRegister = (Button) getView().findViewById(R.id.btnRegister);
        this.tilUser = (TextInputLayout) getView().findViewById(R.id.tilUser);
        // With errors enabled the layout keeps room for the error text, so later setError calls
        // show messages under the field.
        this.tilUser.setErrorEnabled(true);

        this.txtUser = (EditText) getView().findViewById(R.id.EtUser);
        this.txtUser.setHintTextColor(Color.parseColor("#ffffff"));
        this.tilPassword = (TextInputLayout) getView().findViewById(R.id.tilPassword);
        this.tilPassword.setErrorEnabled(true);

        this.txtPassword = (EditText) getView().findViewById(R.id.EtPassword);
        this.txtPassword.setHintTextColor(Color.parseColor("#ffffff"));

        this.tilEmail = (TextInputLayout) getView().findViewById(R.id.tilEmail);
        this.tilEmail.setErrorEnabled(true);

        this.txtEmail = (EditText) getView().findViewById(R.id.EtEmail);

        this.lblForgot = (TextView) getView().findViewById(R.id.lblForgot);
        this.layoutLoginBtn = (LinearLayout) getView().findViewById(R.id.layoutLoginBtn);
        this.lblLogin = (TextView) getView().findViewById(R.id.lblLogin);
        this.layoutRecoverBtn = (LinearLayout) getView().findViewById(R.id.layoutRecoverBtn);

        this.btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText txtPassword = (EditText) getView().findViewById(R.id.EtPassword);
                imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);

                try {
                    boolean errorFound = false;
                    login = true;

                    // Both fields are checked before deciding, so each empty field shows its own
                    // error in one pass, and a filled field has any earlier error cleared with
                    // null.
                    if (txtUser.getText().toString().isEmpty()) {
                        tilUser.setError(getString(R.string.error_type_username));
                        errorFound = true;
                    } else {
                        tilUser.setError(null);
                    }
                    if (txtPassword.getText().toString().isEmpty()) {
                        tilPassword.setError(getString(R.string.error_type_password));
                        errorFound = true;
                    } else {
                        tilPassword.setError(null);
                    }

                    if (!errorFound) {
                        // Only an unfinished task is cancelled; a finished one is simply replaced.
                        // A cancelled task does not run onPostExecute, so only the newest request
                        // reports a result.
                        if (ATLogin != null) {
                            if (ATLogin.getStatus() != AsyncTask.Status.FINISHED) {
                                ATLogin.cancel(true);
                            }
                        }
                        ATLogin = new AsyncTaskLogin(getView().getContext());
                        ATLogin.execute();
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }

            }
        });

        // Switches to the recovery form by hiding the login inputs and buttons, showing the email
        // field and recovery buttons and retitling the activity; lblLogin reverses each of these
        // changes.
        this.lblForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tilUser.setVisibility(View.GONE);
                tilPassword.setVisibility(View.GONE);
                btnRegister.setVisibility(View.GONE);
                tilEmail.setVisibility(View.VISIBLE);
                txtEmail.requestFocus();
                layoutRecoverBtn.setVisibility(View.VISIBLE);
                changeTitle(R.string.password_retrieval);
                layoutLoginBtn.setVisibility(View.GONE);
            }
        });

        this.btnSend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText txtEmail = (EditText) getView().findViewById(R.id.EtEmail);
                imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);

                try {
                    boolean errorFound = false;
                    // Set before validation, so even a rejected email leaves the shared flag in
                    // recovery mode.
                    login = false;

                    // Only the email format is checked here, through Formatos.isEmailValid.
                    if (!Formatos.isEmailValid(txtEmail.getText().toString())) {
                        tilEmail.setError(getString(R.string.error_type_valid_email));
                        errorFound = true;
                    } else {
                        tilEmail.setError(null);
                    }

                    if (!errorFound) {
                        if (ATLogin != null) {
                            if (ATLogin.getStatus() != AsyncTask.Status.FINISHED) {
                                ATLogin.cancel(true);
                            }
                        }

                        ATLogin = new AsyncTaskLogin(getView().getContext());
                        ATLogin.execute();
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
        });

        this.lblLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tilEmail.setVisibility(View.GONE);
                tilUser.setVisibility(View.VISIBLE);
                txtUser.requestFocus();

                tilPassword.setVisibility(View.VISIBLE);
                btnRegister.setVisibility(View.VISIBLE);
                layoutLoginBtn.setVisibility(View.VISIBLE);
                changeTitle(R.string.login);
                layoutRecoverBtn.setVisibility(View.GONE);
            }
        });

        // Registration is handled by LoginActivity; the fragment only hands over control.
        this.btnRegister.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((LoginActivity) getActivity()).returnToRegister();
            }
        });
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a late answer does not reach a detached
        // fragment; its dialog is dismissed with the screen.
        if (ATLogin != null && ATLogin.getStatus() != AsyncTask.Status.FINISHED) {
            ATLogin.cancel(true);
        }
        if (progressDialog != null) {
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void notifyLogin(boolean result) {
        ((LoginActivity) getActivity()).returnLoginResult(result);
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void changeTitle(int title) {
        ((LoginActivity) getActivity()).changeTitle(title);
    }

    /**
     * Runs the network call chosen by login off the UI thread. doInBackground returns true
     * whenever no exception was thrown, while the real outcome travels in loggedIn or retrieved; a
     * caught exception is kept in jsonError or customError for onPostExecute to report.
     */
    public class AsyncTaskLogin extends AsyncTask<Void, Integer, Boolean> {
        private JSONException jsonError = null;
        private customException customError = null;
        Context mContext;

        AsyncTaskLogin(Context context) {
            this.mContext = context;
        }

        protected Boolean doInBackground(Void... args) {
            try {

                if (login) {
                    loggedIn = rest.startSession(txtUser.getText().toString(), txtPassword.getText().toString());
                    // The device registration is a server call too, so it runs here, off the UI
                    // thread, before onPostExecute reports the login.
                    if (loggedIn) {
                        SharedPreferences appPreferences = ManagePreferences.getAppPreferences(mContext);
                        // The flag is stored as text and a missing key reads as "false", so
                        // registration is tried on the first successful login and again on later
                        // logins while the stored result is "false".
                        String registerCompleted = appPreferences.getString("register_completed", "false");
                        if (registerCompleted.equals("false")) {
                            String devid, modelo, version, operator;
                            Integer appVersion;

                            devid = appPreferences.getString("devid", "");
                            modelo = appPreferences.getString("modelo", "");
                            version = appPreferences.getString("version_so", "");
                            operator = appPreferences.getString("operadora", "");
                            appVersion = appPreferences.getInt("appversion", 0);

                            // Without a stored device id the registration is skipped and the flag
                            // is left unchanged, so it is attempted again at the next login.
                            if (!devid.equals("")) {


                                HashMap<String, String> params = new HashMap<>();
                                // User.Posid is read only after startSession returned true.
                                params.put("posid", String.valueOf(User.Posid));
                                params.put("disp_id", devid);
                                params.put("modelo", modelo);
                                params.put("version_so", version);
                                params.put("operadora", operator);
                                params.put("appversion", String.valueOf(appVersion));

                                try {
                                    boolean deviceReg = rest.DeviceRegistration(params);
                                    SharedPreferences preferences = mContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Both keys receive the registration result as the text "true"
                                    // or "false".
                                    editor.putString("register_completed", String.valueOf(deviceReg));
                                    editor.putString("register_appversion", String.valueOf(deviceReg));
                                    editor.commit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (customException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                } else {
                    retrieved = rest.retrievePassword(txtEmail.getText().toString());
                }
                // Reaching this point only means no exception was thrown; a rejected login or
                // unsent password still returns true, with loggedIn or retrieved false.
                return true;
            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException jsone) {
                jsonError = jsone;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // A dialog that is still referenced is left as it is; the message is chosen only when
            // a dialog is created, from the mode at that moment.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                if (login) {
                    progressDialog.setMessage(getString(R.string.starting_session));
                } else {
                    progressDialog.setMessage(getString(R.string.retrieving_password));
                }
                progressDialog.show();
                // Not cancelable, so the user cannot dismiss it while the request runs;
                // closeProgressDialog and onDestroy are the only ways it closes.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog closes first in every branch. With result false the flags are ignored and
            // only the stored exception is reported; if neither error field is set, nothing is
            // shown.
            closeProgressDialog();
            if (result == false) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                if (login) {
                    if (loggedIn) {
                        // ManagePreferences.startSession runs before returnLoginResult, so
                        // whatever it stores is in place when the activity acts on the result.
                        ManagePreferences.startSession(getView().getContext());
                        notifyLogin(loggedIn);
                    } else {
                        showToast(getString(R.string.error_login_failed));
                    }
                } else {
                    if (retrieved) {

                        // On success the form returns to login, matching the lblLogin handler
                        // except that no field gets focus.
                        tilEmail.setVisibility(View.GONE);
                        btnRegister.setVisibility(View.VISIBLE);
                        tilUser.setVisibility(View.VISIBLE);

                        tilPassword.setVisibility(View.VISIBLE);
                        layoutLoginBtn.setVisibility(View.VISIBLE);
                        changeTitle(R.string.login);
                        layoutRecoverBtn.setVisibility(View.GONE);
                        showToast(getString(R.string.password_sent));

                    } else {
                        showToast(getString(R.string.error_password_not_sent));
                    }
                }
            }
        }
    }

    /**
     * Clears the reference only after dismissing a showing dialog, so the next onPreExecute builds
     * a fresh one with the message for its own mode.
     */
    private void closeProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
