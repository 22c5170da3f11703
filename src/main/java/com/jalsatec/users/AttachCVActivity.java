/*
 * Lets a signed-in user upload, open and delete one PDF CV through the rest helper, and lays the
 * screen out by whether a CV is already on file. onCreate starts a check task whose reply shows or
 * hides the download and delete controls. The attach button asks for a permission and opens a PDF
 * picker; onActivityResult copies a picked file of at most 2 MB into a local file and starts the
 * upload task. The background tasks store server replies in the activity's JSONObject fields and
 * share one progress dialog. A successful upload or deletion calls recreate(), so the check runs
 * again and the layout follows the new server state.
 */
package com.jalsatec.users;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachCVActivity extends AppCompatActivity {

    /**
     * Local copy of the picked PDF. onActivityResult writes it and AsyncTaskAttachCV reads it, so
     * it must be set before that task executes; every pick overwrites the same file name.
     */
    private File archivoSalida;

    /**
     * Server replies held between a task's background step and its onPostExecute: edited comes
     * from the upload, answer from the check and delete from the deletion.
     */
    private JSONObject edited, answer, applied, delete;
    /**
     * Shared by all three task types. It is null when no dialog is open, and only then does a
     * task's onPreExecute create and show a new one.
     */
    private ProgressDialog progressDialog;
    private URL url = null;
    private String attached_cv;
    /**
     * One handle per task type, so a task of that type that has not finished can be cancelled
     * before a new one starts.
     */
    private AsyncTaskAttachCV ATAttachCV;
    private AsyncTaskCheckAttachedCV ATCheckAttachedCV;
    private AsyncTaskDownloadAttachCV ATDownloadAttachCV;
    private JSONObject downloadcv;

    private Button btnDownloadCV, btnAttachCV, btnDeleteCV;
    private TextView lblAlreadyAttachedCV, lblAttachCV;
    private HashMap<String, String> params = new HashMap<String, String>();

    TextView tvPath;
    TextView tvPath2;
    String filename;

    /**
     * Sets answer, delete and downloadcv to empty objects so that reads of them before any reply
     * find no keys instead of throwing a NullPointerException; edited is left null, and
     * AsyncTaskAttachCV checks it for null.
     */
    public AttachCVActivity(){
        this.answer = new JSONObject();
        delete = new JSONObject();
        applied = new JSONObject();
        downloadcv = new JSONObject();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachcv);

        btnDownloadCV = (Button) findViewById(R.id.btnDownloadCV);
        lblAlreadyAttachedCV = (TextView) findViewById(R.id.lblAlreadyAttachedCV);
        lblAttachCV = (TextView) findViewById(R.id.lblAttachCV);
        btnAttachCV = (Button) findViewById(R.id.btnAttachCV);
        btnDeleteCV = (Button) findViewById(R.id.btnDeleteAttachCV);

        //Detail and set the tips
        String tips_attach_cv = getString(R.string.tips_attach_cv);
        // Html.fromHtml renders the markup inside the string resource, so the tips show with their
        // formatting.
        Spanned spandParrafo1 = Html.fromHtml(tips_attach_cv);
        TextView lblTipsAttachCV = (TextView)findViewById(R.id.lblTipsAttachCV);
        lblTipsAttachCV.setText(spandParrafo1);

        // Set a toolbar to replace the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar is configured only when the layout has a toolbar; after
        // setSupportActionBar the support action bar is that toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.attach_cv_beta));
        }

        try {
            // The check runs on every creation, including each one caused by recreate(), so the
            // visible controls reflect the latest server state.
            if ( ATCheckAttachedCV != null && ATCheckAttachedCV.getStatus() != android.os.AsyncTask.Status.FINISHED) {
                ATCheckAttachedCV.cancel(true);
            }
            ATCheckAttachedCV = new AsyncTaskCheckAttachedCV(AttachCVActivity.this);
            ATCheckAttachedCV.execute();
        } catch (final Exception err){
            showToast(err.getMessage());
        }

        tvPath = (TextView) findViewById(R.id.tv_path);
        tvPath2 = (TextView) findViewById(R.id.tv_path_2);


        // Attaching CV Evento que se dispara al darle click en Adjuntar CV
        btnAttachCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is the one onRequestPermissionsResult matches; the picker opens
                // here directly only when the permission is already held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //A partir de android 13 se pide el permiso de notificaciones
                    if (ActivityCompat.checkSelfPermission(AttachCVActivity.this,
                            android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Requerir permiso si no se le ha concedido
                        ActivityCompat.requestPermissions(AttachCVActivity.this,
                                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
                    } else {
                        // El permiso ya fue otorgado, puedes seguir obteniendo el Pdf
                        selectPDF();
                    }
                } else { //Obtenemos permiso de escritura para versiones menores a Android 13
                    if (ActivityCompat.checkSelfPermission(AttachCVActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Requerir permiso
                        ActivityCompat.requestPermissions(AttachCVActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {  // El permiso ya fue otorgado, puedes seguir obteniendo el Pdf
                        selectPDF();
                    }
                }
            }
        });

        //Download cv to local device
        btnDownloadCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether anything happens depends on external storage being mounted; see
                // startDownloading.
                startDownloading();
            }
        });

        //Delete cv
        btnDeleteCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AttachCVActivity.this.confirm();
            }
        });

    }

    /**
     * Asks before deleting. setCancelable(false) means the dialog closes only through one of its
     * two buttons, and "No" just dismisses it.
     */
    public void confirm(){
        final AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage("¿Seguro que desea eliminar el CV?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id){
                        // The call runs off the main thread; only a deletion the server confirms
                        // is told as done.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... v) {
                                deleteFile();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                // optBoolean gives false when the key is missing. A failed call
                                // leaves delete as it was, which in a fresh activity is the empty
                                // object, so the error toast shows.
                                if (!delete.optBoolean("success")) {
                                    showToast(getString(R.string.error_generic));
                                    return;
                                }
                                Toast.makeText(getApplicationContext(),"CV eliminado con exito", Toast.LENGTH_SHORT).show();
                                // recreate() rebuilds the activity, and onCreate runs the check
                                // again, which hides the download and delete controls once no CV
                                // is reported.
                                recreate();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id){
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, which
     * onActivityResult needs for openInputStream; request code 2 is what onActivityResult tests
     * for.
     */
    private void selectPDF(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 2);
    }

    /**
     * Runs on the background thread of the confirm task. Any exception is only printed and leaves
     * delete unchanged, which onPostExecute then reports as a failure.
     */
    private void deleteFile(){
        try {
            this.delete = rest.deleteattachCV();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //------------------------------Download File methods-------------------------------
    private void startDownloading() {
        try {
            if (isExternalStorageWritable()){
                try {
                    if (ATDownloadAttachCV != null && ATDownloadAttachCV.getStatus() != android.os.AsyncTask.Status.FINISHED) {
                        ATDownloadAttachCV.cancel(true);
                    }
                    ATDownloadAttachCV = new AsyncTaskDownloadAttachCV(AttachCVActivity.this);
                    ATDownloadAttachCV.execute();
                } catch(Exception err){
                    err.printStackTrace();
                }
            }
        } catch ( Exception err ) {
            err.printStackTrace();
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /*Uploud CV*/
    // Método que se maneja en la respuesta de solicitud de permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One permission is requested at a time, so only the first grant result is checked. A
        // storage denial shows a toast and the picker is not opened; from Android 13 the request
        // is for notifications, which the picker does not need, so it opens either way.
        if (requestCode == 1 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            selectPDF();
        } else {
            Toast.makeText(getApplicationContext(),"Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle args = null;
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // When the picker is cancelled, data can be null; getExtras then throws, the catch
            // prints it, and args stays null.
            args = data.getExtras();
        } catch (Exception e){
            e.printStackTrace();
        }

        // The upload task launches the missing-data screen with gonnaUpdate in its extras. When
        // that screen returns one of these codes with gonnaUpdate set, the CV section of
        // CurriculumActivity opens so the user can complete the data.
        if(resultCode == Utils.RESULT_CODE_UPDATE_CV || resultCode == Utils.RESULT_CODE_MISSING_DATA){
            boolean gonnaUpdate = args.getBoolean("gonnaUpdate");
            if( gonnaUpdate ) {
                Bundle bundle = new Bundle();
                Intent newIntent = new Intent(this, CurriculumActivity.class);
                bundle.putString("fragment", "CV");
                newIntent.putExtras(bundle);
                startActivity(newIntent);
            }
        }

        if(requestCode == 2 && data != null){
            boolean isValid = false;
            Uri uri = data.getData();
            // Only content URIs are size-checked. Any other scheme leaves isValid false, so the
            // file is neither copied nor uploaded.
            if (uri.getScheme().equals("content")) {
                try {
                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        // When the provider reports no size column, the index is -1 and the file
                        // is skipped without a message.
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIndex != -1){
                            // Verificar el tamaño del archivo deseado, 2MB
                            int fileSize = Integer.parseInt(returnCursor.getString(sizeIndex)) ;
                            int megabyte = 1024 * 1024;
                            int fileSize2MB = megabyte * 2;
                            if ( fileSize <= fileSize2MB ){
                                isValid = true;
                            } else {
                                Toast.makeText(getApplicationContext(),"El archivo debe ser menor de 2Mb", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    returnCursor.close();
                } catch (Exception err){
                    err.printStackTrace();
                }
            }

            if(isValid){
                //Pdf file path and check external space(SDCARD) available for read and write
                File path2;
                String state = Environment.getExternalStorageState();
                boolean bool_SDCARD_rw = false;
                // bool_SDCARD_rw ends up true only for MEDIA_MOUNTED. Read-only and all other
                // states use the private internal directory instead.
                if (Environment.MEDIA_MOUNTED.equals(state)) bool_SDCARD_rw = true; else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) bool_SDCARD_rw = false;


                try {
                    if (bool_SDCARD_rw) {  // to access locale space(SDCARD)
                        // Uses the app-specific external directory with a Jalsatec/pdf subfolder.
                        // mkdirs does nothing when the folder exists, and createNewFile does
                        // nothing when the file exists; the FileOutputStream below truncates it
                        // either way.
                        File pdf = new File(getExternalFilesDir(null) + "/Jalsatec/pdf");
                        pdf.mkdirs();
                        path2 = new File(pdf, "archivo_salida" + ".pdf");
                        this.archivoSalida = path2;
                        this.archivoSalida.createNewFile();
                    } else { // to access internal device space
                        // getDir creates the private directory if needed, so the file can be
                        // written without any external storage.
                        File path = getDir("pdf", MODE_PRIVATE);
                        path2 = new File(path,"archivo_salida" + ".pdf");
                        this.archivoSalida = path2;
                    }

                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    OutputStream outputStream = new FileOutputStream(this.archivoSalida);
                    // Copies the picked document in 1024-byte chunks until read returns -1 at end
                    // of stream.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }

                    // The upload starts only after the copy loop ends, so the task reads the whole
                    // file; an earlier upload that has not finished is cancelled.
                    if (ATAttachCV != null && ATAttachCV.getStatus() != android.os.AsyncTask.Status.FINISHED) {
                        ATAttachCV.cancel(true);
                    }
                    ATAttachCV = new AsyncTaskAttachCV(this);
                    ATAttachCV.execute();
                } catch (Exception e) {
                    // A failure while creating the file, copying it or starting the upload is only
                    // printed, and the user gets no message.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Setting the field to null is what lets the next task's onPreExecute create a fresh dialog. A
     * dialog that exists but is not showing stays assigned.
     */
    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Short toast tied to this activity; it must be called from the main thread, which holds for
     * every caller here.
     */
    private void showToast(final String msg) {
        Toast toast = Toast.makeText(AttachCVActivity.this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uploads archivoSalida. doInBackground records which of the two exceptions occurred so that
     * onPostExecute, on the main thread, can choose the message.
     */
    public class AsyncTaskAttachCV extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private JSONException j = null;
        private customException c = null;

        AsyncTaskAttachCV(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The reply goes to the activity field edited, not to a task field, and onPostExecute
            // reads it from there.
            try {
                edited = rest.attachCV( archivoSalida );
            } catch (customException e) {
                this.c = e;
                return false;
            } catch (JSONException e) {
                this.j = e;
                return false;
            }
            return true;
        }


        @Override
        protected void onPreExecute() {
            // If another task's dialog is already showing, this task shares it. Because the dialog
            // is not cancelable, the user cannot dismiss it while the upload runs.
            if (progressDialog==null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.attaching_cv));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False always comes with exactly one of j or c set: a JSON error gets the generic
            // text, and a customException shows its own message.
            if (!result) {
                if(this.j != null){
                    showToast(getString(R.string.error_generic));
                    closeProgressDialog();
                } else if(this.c != null){
                    showToast(this.c.getMessage());
                    closeProgressDialog();
                }
            } else {
                try {
                    // A null or empty reply gets error_saving_data. getBoolean throws if "success"
                    // is missing or not a boolean, which leads to error_generic_json.
                    if ( edited != null && edited.length() > 0 ) {
                        boolean success = edited.getBoolean("success");
                        if (success){
                            showToast(getString(R.string.attach_cv_success));
                            // The result is set so that the calling screen can refresh its header
                            // when this activity finishes; recreate() then reruns the check so the
                            // download and delete controls appear.
                            Intent returnIntent = new Intent();
                            AttachCVActivity.this.setResult(Utils.RESULT_CODE_UPDATE_HEADER, returnIntent);

                            recreate();
                        } else {
                            // msgid and msgtxt are parallel arrays, and only a reply with exactly
                            // one id gets special handling. For example, two ids give the generic
                            // error.
                            if(edited.has("msgid")){
                                JSONArray msgIDList = edited.getJSONArray("msgid");
                                JSONArray msgtxt = edited.getJSONArray("msgtxt");
                                if ( msgIDList.length() == 1 ){
                                    // si msgID = 7319, se devuelve el resultado 214 y se cierra la pantalla
                                    if (msgIDList.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                        Intent returnIntent = new Intent();

                                        // A no-session reply returns RESULT_CODE_OPEN_LOGIN to the
                                        // caller and closes this screen instead of showing an
                                        // error.
                                        AttachCVActivity.this.setResult(Utils.RESULT_CODE_OPEN_LOGIN, returnIntent);
                                        AttachCVActivity.this.finish();
                                    } else {
                                        if(edited.getJSONArray("msgtxt") != null ) {
                                            // The msgtxt array travels as a JSON string for the
                                            // cv_missing_data fragment of GeneralActivity.
                                            // resultCode and gonnaUpdate go along in the extras,
                                            // and onActivityResult later looks for gonnaUpdate in
                                            // the returned extras.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("items", msgtxt.toString());

                                            Intent newIntent = new Intent(AttachCVActivity.this, GeneralActivity.class);
                                            bundle.putString("fragment", "cv_missing_data");
                                            bundle.putInt("resultCode", Utils.RESULT_CODE_MISSING_DATA);
                                            bundle.putBoolean("gonnaUpdate",true);
                                            newIntent.putExtras(bundle);
                                            AttachCVActivity.this.startActivityForResult(newIntent, 211);
                                        } else {
                                            showToast(getString(R.string.error_generic));
                                        }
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
                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic_json));
                    closeProgressDialog();
                }
                // Closes the dialog after every success-path branch. After the JSON catch, the
                // first call has already nulled the field, so this second call does nothing.
                closeProgressDialog();
            }
        }

    }

    /**
     * Asks the server for the CV's URL and probes it with an HTTP request. It saves nothing
     * locally; an HTTP 200 hands the URL to a viewer app.
     */
    public class AsyncTaskDownloadAttachCV extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private Exception e = null;
        private customException c = null;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground returns.
         */
        private int responseCode;

        AsyncTaskDownloadAttachCV(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            HttpURLConnection connection = null;
            try {
                // The reply replaces the activity's downloadcv, and onPostExecute reads the same
                // "url" from it again.
                downloadcv = rest.downloadttachCV();
                // The response must carry a "url" key. The file is probed here, off the main
                // thread, and onPostExecute hands the same URL on only after an HTTP 200.
                URL url = new URL(downloadcv.getString("url"));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                responseCode = connection.getResponseCode();
            } catch (customException e) {
                this.c = e;
                return false;
            } catch (JSONException | IOException e) {
                this.e = e;
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return true;
        }


        @Override
        protected void onPreExecute() {
            if (progressDialog==null) {
                progressDialog = new ProgressDialog(mContext);
                // Shows the same message as the upload task, and it is shared with any dialog that
                // is already open.
                progressDialog.setMessage(getString(R.string.attaching_cv));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On both failure branches the dialog is closed, so the next task can show its own.
            if (!result) {
                if (this.e != null) {
                    showToast(getString(R.string.error_generic));
                } else if (c != null) {
                    showToast(c.getMessage());
                }
                closeProgressDialog();
            } else {
                try {
                    // Only an HTTP 200 hands the URL to whichever app handles ACTION_VIEW.
                    String filelocation = downloadcv.getString("url");
                    // For example, a 404 gives the error toast, and no viewer is opened.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Toast.makeText(getApplicationContext(), "Oops Ocurrio un error intentelo mas tarde", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent=new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(filelocation));
                        // If no installed app handles the Intent, startActivity throws, and the
                        // catch below only prints it.
                        startActivity(intent);
                    }
                    closeProgressDialog();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

    }

    /**
     * Fetches whether a CV is on file and toggles the attach screen's controls to match. onCreate
     * runs it on every creation.
     */
    public class AsyncTaskCheckAttachedCV extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private Exception e = null;
        private customException c = null;

        AsyncTaskCheckAttachedCV(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // Replaces answer with the reply; on an exception, answer keeps the empty object
                // set in the constructor.
                answer = rest.getAttachedCV();
            } catch (customException e) {
                this.c = e;
                return false;
            } catch (JSONException e) {
                this.e = e;
                return false;
            }
            return true;
        }


        @Override
        protected void onPreExecute() {
            if (progressDialog==null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_profile));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                if(e != null){
                    showToast(getString(R.string.error_generic));
                } else if(c != null){
                    showToast(c.getMessage());
                }
                closeProgressDialog();
            } else {
                try{
                    // An empty reply or a false "success" leaves the layout as inflated and only
                    // closes the dialog.
                    if ( answer != null && answer.length() > 0 ) {
                        if ( answer.getBoolean("success") ) {
                            // getString throws when "attached_cv" is missing, which leads to the
                            // JSON error toast. A non-empty value means a CV is on file.
                            attached_cv = answer.getString("attached_cv");
                            if(!attached_cv.isEmpty()){
                                // This local variable hides the field of the same name but looks
                                // up the same view.
                                TextView lblAlreadyAttachedCV = (TextView) findViewById(R.id.lblAlreadyAttachedCV);
                                TextView lblDeleteAttachCV = (TextView) findViewById(R.id.lblDeleteAttachCV);
                                lblAlreadyAttachedCV.setText(Html.fromHtml("<b>"+getString(R.string.already_attached_cv)+"</b>"));
                                lblDeleteAttachCV.setText(Html.fromHtml(getString(R.string.delete_attach_cv_message)));

                                // With a CV on file, the download and delete buttons and the
                                // "already attached" label become visible, and the attach hint
                                // switches to its alternative text.
                                btnDownloadCV.setVisibility(View.VISIBLE);
                                btnDeleteCV.setVisibility(View.VISIBLE);
                                lblAlreadyAttachedCV.setVisibility(View.VISIBLE);
                                lblAttachCV.setText(getString(R.string.or_how_attach_cv));

                            } else { // Set layout when no CV is attached
                                // With no CV on file, those controls are removed from the layout
                                // with GONE, and the plain attach hint is shown.
                                btnDownloadCV.setVisibility(View.GONE);
                                btnDeleteCV.setVisibility(View.GONE);
                                lblAlreadyAttachedCV.setVisibility(View.GONE);
                                lblAttachCV.setText(getString(R.string.how_attach_cv));
                            }
                        }
                    }
                    // Reached after every outcome that does not throw, so the loading dialog never
                    // outlives a completed check.
                    closeProgressDialog();
                } catch ( JSONException e ) {
                    showToast(getString(R.string.error_generic_json));
                    closeProgressDialog();
                }
            }
        }

    }

}
