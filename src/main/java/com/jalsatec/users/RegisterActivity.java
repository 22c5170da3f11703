/*
 * Collects name, surname, email, password and professional area for a new account and submits them
 * through rest.registration on a background task. onCreate fills the area spinner from the local
 * Area table, with a placeholder first entry whose value is "0", and wires the register button to
 * validate each field. Valid input is copied into paramsRegister, which AsyncTaskRegister reads on
 * its background thread. On success an activation dialog leads to the login screen; on failure a
 * toast shows the error.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.customException;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;

public class RegisterActivity extends AppCompatActivity {

    private static String
            ErrorMsg = "";

    private Toolbar
            toolbar;
    /**
     * Shared between onCreate and the click listener, which reads the selected KeyValue from it by
     * spinner position.
     */
    ArrayAdapter<KeyValue>
            adapAreas;
    Button btnRegister;
    Spinner spiAreas;

    private ProgressDialog progressDialog;
    private AsyncTaskRegister ATLoadRegister;

    /**
     * Filled on the main thread before the task starts and read in doInBackground; its keys are
     * those passed to rest.registration.
     */
    HashMap
            <String, String> paramsRegister = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        toolbar = (Toolbar) findViewById (R.id.toolbar);

        if (toolbar != null) {

            setSupportActionBar (toolbar);

            ActionBar ab = getSupportActionBar ();
            ab.setDisplayShowHomeEnabled (true);
            ab.setDisplayHomeAsUpEnabled (true);
            ab.setHomeButtonEnabled (true);
            ab.setTitle (R.string.register);

        }

        spiAreas = (Spinner)findViewById(R.id.SpiArea);
        btnRegister = (Button)findViewById(R.id.btnRegister);

        // Cargamos el combo de areas profesionales
        Vector<Hashtable<String, Object>>
                areasProfesionales = new Vector<>();
        // Rows come back as hashtables ordered by the area column and are read below through their
        // area and areid keys.
        Area
                ArePro = new Area(this);
        Hashtable
                <String, Object> filter = new Hashtable<> ();

        filter.put("orderby", "area");

        areasProfesionales = ArePro.select(filter);
        Hashtable<String, Object> hasArea;

        // One slot longer than the row count so index 0 holds the placeholder; with 3 areas the
        // array has 4 entries, row i going to index i+1.
        KeyValue[]
                AreaKV = new KeyValue[areasProfesionales.size()+1];
        AreaKV[0] = new KeyValue(getString(R.string.selectarea), "0");

        for(int i = 0; i < areasProfesionales.size(); i++) {

            hasArea = areasProfesionales.elementAt(i);
            AreaKV[i+1] = new KeyValue(hasArea.get("area").toString(), hasArea.get("areid").toString());

        }

        adapAreas = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AreaKV);
        adapAreas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiAreas.setAdapter(adapAreas);
        // Starting on the placeholder means the user must pick an area before the form can pass.
        spiAreas.setSelection(0);

        // Texfields
        final TextInputLayout
                tilName = (TextInputLayout)findViewById(R.id.tilName);
        tilName.setErrorEnabled(true);
        final EditText
                Name = (EditText)findViewById(R.id.EtRegName);
        final TextInputLayout
                tilLastname = (TextInputLayout)findViewById(R.id.tilLastname);
        tilLastname.setErrorEnabled(true);
        final EditText
                LastName = (EditText)findViewById(R.id.EtRegLastName);
        final TextInputLayout
                tilEmail = (TextInputLayout)findViewById(R.id.tilEmail);
        tilEmail.setErrorEnabled(true);
        final EditText
                Email = (EditText)findViewById(R.id.EtRegMail);
        final TextInputLayout
                tilPassword = (TextInputLayout)findViewById(R.id.tilPassword);
        tilPassword.setErrorEnabled(true);
        final EditText
                password = (EditText)findViewById(R.id.EtRegPassword);
        // TextViews
        final TextView
                tvAreaError = (TextView)findViewById(R.id.tvAreaError);
        // Formatting
        password.setTypeface(Typeface.DEFAULT);
        // Professional area
        spiAreas = (Spinner)findViewById(R.id.SpiArea);
        // CGU text
        TextView
                link = (TextView)findViewById(R.id.about_terminoslegalesAccepted);
        // Every touch on the terms text opens the page in a browser and asks for the keyboard to
        // be shown; returning false leaves the event to the view's normal handling.
        link.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                String
                        url = "http://www.jobsite.example/legal/terms/";

                // Send to browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse (url));
                startActivity(intent);

                // Request the virtual keyboard to be shown
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                return false;
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Err collects the outcome of all checks instead of stopping at the first, so one
                // press marks every invalid field.
                boolean Err = false;

                // Trimming makes a field of only spaces count as empty.
                if (Name.getText().toString().trim().equals("")) {

                    tilName.setError(getString(R.string.error_type_name));
                    Err = true;

                } else {

                    // Clears an error left by an earlier press once the field is filled.
                    tilName.setError(null);

                }

                if (LastName.getText().toString().trim().equals("")) {

                    tilLastname.setError(getString(R.string.error_type_lastname));
                    Err = true;

                } else {

                    tilLastname.setError(null);

                }

                // The email is checked as typed but stored trimmed below.
                if (!Formatos.isEmailValid(Email.getText().toString())) {

                    tilEmail.setError(getString(R.string.error_type_valid_email));
                    Err = true;

                } else {

                    tilEmail.setError(null);

                }

                if (password.getText().toString().trim().equals("")) {

                    tilPassword.setError(getString(R.string.error_type_password));
                    Err = true;

                } else {

                    tilPassword.setError(null);

                }

                // The spinner position indexes the same KeyValue array the adapter was built from,
                // so position 0 is the placeholder.
                KeyValue
                        selectedArea = adapAreas.getItem(spiAreas.getSelectedItemPosition());

                if( selectedArea.value == "0") {

                    tvAreaError.setVisibility(View.VISIBLE);
                    Err = true;

                } else {

                    tvAreaError.setVisibility(View.GONE);

                }

                if (!Err) {

                    // Values are trimmed before storing; the country comes from User.getPais
                    // rather than the form.
                    paramsRegister.put("nombre", Name.getText().toString().trim());
                    paramsRegister.put("apellido", LastName.getText().toString().trim());
                    paramsRegister.put("email", Email.getText().toString().trim());
                    paramsRegister.put("clave", password.getText().toString().trim());
                    paramsRegister.put("profesionalarea", selectedArea.value);
                    paramsRegister.put("pais", String.valueOf(User.getPais()));

                    // Each valid press makes a new task; the view's context is used for the
                    // progress dialog and toasts.
                    ATLoadRegister = new AsyncTaskRegister(view.getContext());
                    ATLoadRegister.execute();

                }

            }

        });

    }

    /**
     * Nulling the field after dismissing lets the next onPreExecute build a new dialog.
     */
    private void closeProgressDialog () {

        if (progressDialog.isShowing()) {

            progressDialog.dismiss();
            progressDialog = null;

        }

    }

    /* A class to execute the registration process asynchronously */
    public class AsyncTaskRegister extends AsyncTask<Void, Integer, Boolean> {

        /**
         * At most one of these is set, and only when doInBackground returns false through an
         * exception.
         */
        private JSONException
                jsonError = null;
        private customException
                customError = null;
        /**
         * Holds the value rest.registration returns, which doInBackground hands on, so a refused
         * registration never reaches the activation dialog.
         */
        boolean
                result = false;

        Context
                mContext;

        AsyncTaskRegister(Context context) {

            this.mContext = context;

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // Exceptions become a false result with the cause saved for onPostExecute.
            try {

                // Make calling
                result = rest.registration(paramsRegister);

                return result;

            } catch (customException customEx) {

                customError = customEx;

                return false;

            } catch (JSONException jsonEx) {

                jsonError = jsonEx;

                return false;

            }

        }

        @Override
        protected void onPreExecute() {

            // A dialog is created only when none exists, so an already visible one is reused.
            if (progressDialog == null) {

                progressDialog = new ProgressDialog (mContext);
                progressDialog.setMessage (getString (R.string.recording));
                progressDialog.show ();
                progressDialog.setCanceledOnTouchOutside (false);
                progressDialog.setCancelable (false);

            }

        }

        @Override
        protected void onPostExecute (final Boolean success) {

            // The dialog is dismissed before either the activation dialog or a toast is shown.
            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
                progressDialog = null;

            }

            // Display result
            if (success) {

                AlertDialog.Builder
                        builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);

                // Not cancelable, so only the Accept button closes it.
                builder.setMessage ( getString(R.string.activation_message) )
                        .setTitle ( getString(R.string.activation_message_title) )
                        .setCancelable ( false )
                        .setPositiveButton( getString(R.string.accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Accept starts the login screen and cancels the dialog; nothing
                                // here finishes this activity.
                                Intent
                                        i = new Intent(getBaseContext(), LoginActivity.class);

                                startActivity(i);
                                dialog.cancel();

                            }

                        });

                AlertDialog
                        alert = builder.create();

                alert.show();

            } else {

                // An exception's own message is shown; a false return with no exception, meaning
                // registration was refused, gets the generic message.
                if (jsonError != null) {

                    Toast.makeText (mContext, jsonError.getMessage(), Toast.LENGTH_SHORT).show ();

                } else if (customError != null) {

                    Toast.makeText (mContext, customError.getMessage(), Toast.LENGTH_SHORT).show ();

                } else {

                    Toast.makeText (mContext, getString(R.string.error_generic), Toast.LENGTH_SHORT).show ();

                }

            }

        }

        @Override
        protected void onProgressUpdate(Integer... progreso) {}
    }

}
