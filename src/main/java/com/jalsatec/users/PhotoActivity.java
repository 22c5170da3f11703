/*
 * Lets the user pick a picture, shrinks it and uploads it as the CV photo. The pick button opens a
 * content chooser, and onActivityResult decodes and scales the chosen picture into the photo
 * field. The save button encodes that bitmap and sends it on a background task. AsyncTaskPhoto
 * then stores the file and finishes with the header code, or finishes with the login code when the
 * session is gone; any other outcome only shows a toast.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Changes the CV photo: picks an image, sends it with rest.setPhoto and keeps it as the user's
 * photo file. Returns 216 on success so the drawer header shows it, 214 without a session.
 */
public class PhotoActivity extends AppCompatActivity {

    /**
     * Request code for the chooser; onActivityResult reads only results that carry it.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Largest width or height, in pixels, that a picked picture may keep.
     */
    private static final int MAX_SIDE = 600;

    private ImageView imgPhoto;
    /**
     * Null until a picture has been picked and decoded; the save button refuses to upload while it
     * is null.
     */
    private Bitmap photo;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.photo_title);
        }
        imgPhoto = findViewById(R.id.imgPhoto);
        // Shows the photo at the "Path" extra, if Utils.getImgFromPath gives a bitmap, until a new
        // one is picked.
        Bitmap current = Utils.getImgFromPath(getIntent().getStringExtra("Path"));
        if (current != null) {
            imgPhoto.setImageBitmap(current);
        }
        findViewById(R.id.btnPickPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type lets the user choose from any app
                // that offers images; the choice comes back in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        findViewById(R.id.btnSavePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo == null) {
                    showToast(getString(R.string.photo_pick_first));
                } else {
                    // onPreExecute runs inside execute on the main thread, so the non-cancelable
                    // progress dialog is up before another tap can start a second upload.
                    new AsyncTaskPhoto().execute(Utils.getEncoded64ImageStringFromBitmap(photo));
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a content Uri, leaves the current photo as it is.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // Any failure to open or decode the Uri ends in the generic error toast in the catch
            // below.
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap picked = BitmapFactory.decodeStream(in);
            in.close();
            if (picked == null) {
                showToast(getString(R.string.error_generic));
                return;
            }
            // Large pictures are scaled down before they are encoded for the server.
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(picked.getWidth(), picked.getHeight()));
            // For a 1200 x 800 picture the scale is 600 / 1200 = 0.5, giving 600 x 400; a 400 x
            // 300 picture keeps scale 1 and its size.
            photo = Bitmap.createScaledBitmap(picked, Math.round(picked.getWidth() * scale),
                    Math.round(picked.getHeight() * scale), true);
            imgPhoto.setImageBitmap(photo);
        } catch (Exception e) {
            showToast(getString(R.string.error_generic));
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs rest.setPhoto off the main thread and handles the answer back on it; error keeps the
     * caught exception for onPostExecute.
     */
    private class AsyncTaskPhoto extends AsyncTask<String, Void, JSONObject> {

        private Exception error;

        @Override
        protected void onPreExecute() {
            // Kept in the activity's field so that onPostExecute can dismiss it.
            progressDialog = new ProgressDialog(PhotoActivity.this);
            progressDialog.setMessage(getString(R.string.saving_data));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... base64) {
            try {
                return rest.setPhoto(base64[0]);
            } catch (customException | JSONException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            progressDialog.dismiss();
            // A customException carries a message meant for the user and ends handling here; a
            // JSONException leaves answer null and falls to the save error toast.
            if (error instanceof customException) {
                showToast(error.getMessage());
                return;
            }
            try {
                if (answer == null || answer.length() == 0) {
                    showToast(getString(R.string.error_saving_data));
                } else if (answer.getBoolean("success")) {
                    // Stored as the user's photo file; saveToPNG also updates User and the session.
                    Utils.SavetoFileFotoCV(PhotoActivity.this, false);
                    Utils.saveToPNG(photo, PhotoActivity.this);
                    Utils.deletePhotoTmp(PhotoActivity.this);
                    showToast(getString(R.string.saving_data_success));
                    // Set before finish, so the caller receives RESULT_CODE_UPDATE_HEADER.
                    setResult(Utils.RESULT_CODE_UPDATE_HEADER, new Intent());
                    finish();
                } else if (answer.has("msgid") && answer.getJSONArray("msgid").length() == 1
                        && answer.getJSONArray("msgid").getString(0).equals(Utils.ERROR_NO_SESSION)) {
                    // As in CurriculumActivity.manageSimpleAnswer, the session error counts only
                    // as the sole message id, and the caller then gets RESULT_CODE_OPEN_LOGIN.
                    showToast(getString(R.string.no_session));
                    setResult(Utils.RESULT_CODE_OPEN_LOGIN, new Intent());
                    finish();
                } else {
                    showToast(getString(R.string.error_generic));
                }
            } catch (JSONException e) {
                showToast(getString(R.string.error_generic_json));
            }
        }
    }
}
