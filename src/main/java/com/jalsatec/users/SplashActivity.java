/*
 * Runs the launch sequence: it checks connectivity, then a background task prepares app
 * preferences, calls count() on a Paises model and, when a session is stored, copies its token
 * into User and asks the server for session preferences, keeping the reply in the field sp. Back
 * on the main thread the reply picks a path: a successful one starts a second task that downloads
 * the photo and saves the reply's items into session preferences, while the other cases reload
 * User from what is already stored. Every path ends in checkForTrouble, which opens the next
 * screen or shows an error dialog. With no connection a retry button starts the sequence again.
 */
package com.jalsatec.users;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalsatec.users.database.models.Generic;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private ProgressBar prgLoading;
    private Button btnRetry;
    /**
     * Holds the result of Paises.count(), written by the load task on its background thread.
     */
    private Integer rows = 0;
    /**
     * Reply of the session request, written in the load task's background step and read in its
     * onPostExecute. AsyncTaskImage then replaces it with its items object. It starts empty, so
     * length() is 0 when no reply was stored.
     */
    private JSONObject sp = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Refreshes Utils.isConnectionAvailable, which getAppData reads right after.
        Utils.getConnectivityStatus(this);

        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
        btnRetry = (Button) findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the spinner and hides the button again before the new attempt; an offline
                // result brings the button back.
                prgLoading.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.GONE);
                Utils.getConnectivityStatus(SplashActivity.this);
                getAppData();
            }
        });

        getAppData();
    }

    /**
     * Starts the load task only when the last connectivity check found a connection; otherwise it
     * swaps the spinner for the retry button and shows a toast.
     */
    private void getAppData(){

        if (Utils.isConnectionAvailable){
            new AsyncTaskLoadData(this).execute();
        }else {
            prgLoading.setVisibility(View.GONE);
            btnRetry.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second stage, started only when the session reply has success true: it downloads the photo
     * off the main thread, then on the main thread saves the reply's items and continues the
     * launch.
     */
    private class AsyncTaskImage extends AsyncTask<Void, Void, Void>{

        Context mContext;
        AsyncTaskImage(Context c){
            this.mContext=c;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // A null path or any exception leaves User.PhotoFilePath as it was, and
                // onPostExecute still runs.
                String photoPath = Utils.DownFotoCV(mContext);
                if ((photoPath != null)) {
                    User.setPhotoFilePath(photoPath);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                SharedPreferences.Editor spEditor = ManagePreferences.getSessionPreferences(mContext).edit();

                // Replaces the whole reply with its items object; the names read here are the
                // server's, and the keys written are the ones setUserData reads back.
                sp = sp.getJSONObject("items");
                spEditor.putString("name", sp.getString("nombre"));
                spEditor.putString("lastname", sp.getString("apellido"));
                // The area and country arrive as strings and are stored as ints.
                spEditor.putInt("area", Integer.valueOf(sp.getString("profesionalarea")));
                spEditor.putString("especialidad", sp.getString("especialidad"));
                spEditor.putString("email", sp.getString("email"));
                spEditor.putString("confirmed", sp.getString("confirmado"));
                spEditor.putString("updateDate", sp.getString("actualizacion"));
                spEditor.putInt("country", Integer.valueOf(sp.getString("pais")));
                // Stores the local file path under photo, which setUserData later passes to
                // setPhotoURL.
                spEditor.putString("photo", User.getPhotoFilePath());
                // Values are committed before setUserData reads them back from the same
                // preferences.
                spEditor.commit();

                setUserData(mContext);
                checkForTrouble(mContext);

            }catch (JSONException e){
                // A reply missing a field keeps the values already stored, as an unsuccessful one
                // does.
                setUserData(mContext);
                checkForTrouble(mContext);
            }
        }
    }

    /**
     * Returns true when preference setup, the count and the optional session request all finished.
     * An InterruptedException, SQLiteException, customException or JSONException gives false,
     * which skips all session handling.
     */
    public class AsyncTaskLoadData extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        AsyncTaskLoadData(Context c){
            this.mContext = c;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                ManagePreferences.setAppPreferences(getBaseContext());

                Paises t = new Paises(mContext);
                // A SQLiteException from this local database call makes the task return false.
                rows = t.count();

                if (ManagePreferences.isLoggedIn(mContext)) {

                    SharedPreferences sp = ManagePreferences.getSessionPreferences(mContext);

                    // Copies the stored token, and posid if one was saved, into User before the
                    // server call.
                    User.setAuth_user(sp.getString("auth_user", null));
                    if (sp.contains("posid")){
                        User.setPosid(sp.getInt("posid", 0));
                    }

                    HashMap<String, String> v = new HashMap<>();
                    // Sends the last stored update date, or null if none was saved.
                    v.put("actualizacion", sp.getString("updateDate", null));

                    // Assigned to the outer field, not the local sp, so onPostExecute can read the
                    // reply.
                    SplashActivity.this.sp = rest.editCV(v, "get_session_preferences");
                }else {
                    // No request is made without a session, and the task still returns true.
                    Thread.sleep(60); // No user session data
                }
                return true;
            }catch (final InterruptedException e) {
                e.printStackTrace();
                return false;
            }catch (final SQLiteException s){
                s.printStackTrace();
                return false;
            }catch (final customException e1){
                return false;
            }catch (final JSONException j){
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // false skips the session handling and goes straight to the database check.
            if (!aBoolean) {
                checkForTrouble(mContext);
            }else {

                SharedPreferences sp = ManagePreferences.getUserPreferences(mContext);

                // Without paiid in user preferences only the database check runs, and it then
                // routes to PreConfActivity.
                if (sp.contains("paiid")) {
                    if (ManagePreferences.isLoggedIn(mContext)){
                        try {
                            // A reply with no keys is handled like success false: User is filled
                            // from the stored preferences.
                            if (SplashActivity.this.sp.length() > 0) {
                                if (SplashActivity.this.sp.getBoolean("success")) {
                                    new AsyncTaskImage(mContext).execute();
                                }else {
                                    setUserData(mContext);
                                    checkForTrouble(mContext);
                                }
                            }else {
                                setUserData(mContext);
                                checkForTrouble(mContext);
                            }
                        }catch (JSONException e){
                            // A reply without a success flag falls back to the stored values too.
                            setUserData(mContext);
                            checkForTrouble(mContext);
                        }
                    }else {
                        // Not logged in: only the stored paiid is copied into User before routing.
                        User.setPais(Integer.valueOf(sp.getString("paiid", "0")));
                        checkForTrouble(mContext);
                    }
                }else {
                    checkForTrouble(mContext);
                }
            }
        }
    }

    /**
     * Copies each session-preference key that is present into User and leaves the fields of absent
     * keys as they were. Pais always comes from user preferences; a missing paiid parses "0" to 0.
     */
    private void setUserData(Context context){

        SharedPreferences sp = ManagePreferences.getSessionPreferences(context);

        if (sp.contains("email")) {
            User.setEmail(sp.getString("email", null));
        }

        if (sp.contains("name")) {
            User.setName(sp.getString("name", null));
        }

        if (sp.contains("lastname")) {
            User.setLastName(sp.getString("lastname", null));
        }

        if (sp.contains("area")){
            User.setProfesionalarea(sp.getInt("area", 0));
        }

        if (sp.contains("login")) {
            User.setLogin(sp.getString("login", null));
        }

        if (sp.contains("especialidad")) {
            User.setEspecialidad(sp.getString("especialidad", null));
        }

        if (sp.contains("photo")) {
            User.setPhotoURL(sp.getString("photo", null));
        }

        if (sp.contains("confirmed")) {
            User.setConfirmed(sp.getString("confirmed", null));
        }

        if (sp.contains("updateDate")) {
            User.setUpdateDate(sp.getString("updateDate", null));
        }

        if (sp.contains("country")) {
            User.setDirPais(sp.getInt("country", 0));
        }

        if (sp.contains("posid")) {
            User.setPosid(sp.getInt("posid", 0));
        }

        User.setPais(Integer.valueOf(ManagePreferences.getUserPreferences(context).getString("paiid", "0")));
    }

    /**
     * Single exit of the launch: if Generic.getBDOk() is false it shows the error dialog;
     * otherwise it opens MainActivity when paiid is stored, else PreConfActivity, and finishes so
     * Back does not return to the splash.
     */
    private void checkForTrouble(Context context){
        Generic g = new Generic(context);
        if (!g.getBDOk()){
            showTroubleDialog(context);
        }else {

            if (ManagePreferences.getUserPreferences(context).contains("paiid")){
                context.startActivity(new Intent(context, MainActivity.class));
            }else {
                context.startActivity(new Intent(context, PreConfActivity.class));
            }
            finish();
        }
    }

    /**
     * The dialog cannot be cancelled, so accept is the only way out; it deletes the local database
     * and finishes without opening another screen.
     */
    private void showTroubleDialog(Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(context.getString(R.string.error_generic))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        getBaseContext().deleteDatabase("DBTalentos");
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
