/*
 * Static helpers and shared constants for the app: request and result codes, status and
 * question-type codes, a network check, and storage of the user's CV photo. The photo helpers
 * share one naming scheme keyed by User.getPosid(): "fotoCV<id>.png" for the kept copy and
 * "__fotoCV<id>.png" for a temporary one. The files go under the app's external files dir in
 * JobBoard/img when external storage is mounted, and otherwise in the private "img" dir.
 * DownFotoCV fetches the server copy to disk, getImgFromPath decodes a stored path,
 * getCircleBitmap crops it round, saveToPNG writes a bitmap back and deletePhotoTmp removes the
 * temporary file. getConnectivityStatus updates a static flag that callers read afterwards.
 */
package com.jalsatec.users.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Editable;
import android.util.Base64;
import android.widget.Toast;

import com.jalsatec.users.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Utils {

    public static final boolean AD_TEST_APP = true;
    public static final int APP_AD_EVERY = 0;

    /**
     * Both URLs are fixed absolute addresses, unlike the photo download, which builds its address
     * from rest.base().
     */
    public static final String URL_APPLY = "http://m.jobboard.example/ofertas/postular";
    public static final String URL_QUESTIONNAIRE = "http://m.jobboard.example/login_remoto/autologueo_cuestionario/";

    public static final String EMPTY_LIST = "1";
    public static final String ERROR_NO_SESSION = "7319";


    public static final int VENEZUELA_ID = 140;

    public static final int MAX_ITEMS = 6;
    public static final int MAX_SEARCHES = 5;
    public static final int MAX_OFFERS = 20;

    //Fields position
    public static final int PREVIOUS_YEARS = 60;

    public static final String AFFIRMATIVE = "19";
    public static final String NEGATIVE = "20";

    //Request codes
    public static final int REQUEST_CODE_LOGIN = 1;
    /**
     * Request codes run from 1 to 11 with no repeats. The result codes below are also all
     * different, running from 200 to 217 with 201 and 205 unused.
     */
    public static final int REQUEST_CODE_GENERAL = 2;
    public static final int REQUEST_CODE_WEB = 3;
    public static final int REQUEST_CODE_WEB_OPEN = 4;
    public static final int REQUEST_CODE_CUSTOM_DIALOG = 5;
    public static final int REQUEST_CODE_PREFERENCES = 6;
    public static final int REQUEST_CODE_WIZARD = 7;
    public static final int REQUEST_CODE_PHOTOCV = 8;
    public static final int REQUEST_CODE_EDIT_CV = 9;
    public static final int REQUEST_CODE_SEND_MESSAGE = 10;
    public static final int REQUEST_MAP_POSITION = 11;

    //Results codes
    public static final int RESULT_CODE_ANSWER_QUESTIONNAIRE = 207;
    public static final int RESULT_CODE_LOGIN = 200;
    public static final int RESULT_CODE_SEND = 202;
    public static final int RESULT_CODE_ACTIVITIES = 203;
    public static final int RESULT_CODE_APPLIED = 204;
    public static final int RESULT_CODE_UPDATE_CV = 206;
    public static final int RESULT_CODE_PROFILE = 208;
    public static final int RESULT_CODE_QUESTIONNAIRES = 209;
    public static final int RESULT_CODE_REGISTER = 210;
    public static final int RESULT_CODE_MISSING_DATA = 211;
    public static final int RESULT_CODE_EDIT_CV = 212;
    public static final int RESULT_CODE_CUSTOM_LIST = 213;
    public static final int RESULT_CODE_OPEN_LOGIN = 214;
    public static final int RESULT_CODE_LOGOUT = 215;
    public static final int RESULT_CODE_UPDATE_HEADER = 216;
    public static final int RESULT_CODE_UPDATE_LOCATION = 217;

    //Op codes sync
    public static final String APPLY_STATUS_DATA = "1";
    public static final String APPLY_STATUS_UPDATE = "2";
    public static final String APPLY_STATUS_INACTIVE = "3";
    public static final String APPLY_STATUS_QUESTIONNAIRE = "4";

    public static final String OPERATION_TYPE_NEW = "n";
    public static final String OPERATION_TYPE_EDIT = "e";
    public static final String OPERATION_TYPE_DELETE = "d";

    //Position from answers
    public static final int ANSWER_YES_POSITION = 0;

    //Map
    public static final int MAP_ZOOM = 4;

    //Status
    public static final int ACTIVE = 7;
    public static final int INACTIVE = 8;

    //Questionnaire's type
    public static final int QUESTION_OPEN = 600;
    public static final int QUESTION_YES_NO = 601;
    public static final int QUESTION_SELECTION = 602;
    public static final int QUESTION_SCALE = 603;

    //Notifications types
    public static final String NOTIF_TYPE_INFO = "1150";
    public static final String NOTIF_TYPE_SEARCH = "1151";

    //Variables global de detección de la conexión
    public static boolean isConnectionAvailable; //true si hay conexión; false no hay

    /**
     * Metodo para verificar si hay una conexión disponible.
     */

    public static void getConnectivityStatus(Context c) {
        // Nothing is returned; the answer is stored in isConnectionAvailable, which is false until
        // this first runs and keeps the last answer until it is called again.
        ConnectivityManager manager =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, and it counts as offline just like
        // a network that exists but is not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnectionAvailable = true;
        } else {
            isConnectionAvailable = false;
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }


    //Bajar foto



    public static String DownFotoCV(Context contexto) {
        boolean sdAccesoEscritura = false;
        int defaultBufferSize = 1024;
        String direccion = null;


        // Mounted external storage selects the external files dir; any other state, such as
        // read-only or removed, falls back to the private "img" dir.
        String estado = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(estado)) {
            sdAccesoEscritura = true;
        } else {
            sdAccesoEscritura = false;
        }

        try {
            // The address is the REST base, then the fixed path, then the user's posid. A
            // malformed result throws MalformedURLException, which is caught, and the method
            // returns null.
            URL url = new URL(com.jalsatec.users.restbase.rest.base() + "cv/fotocv/getFotocvM/" + User.getPosid());

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();

            String nameImg = "fotoCV" + User.getPosid() + ".png";
            File file = null;

            if (sdAccesoEscritura) {
                File tFile = new File(contexto.getExternalFilesDir(null) + "/JobBoard/img");
                tFile.mkdirs();
                file = new File(tFile, nameImg);
                if(file.createNewFile()){
                    file.createNewFile();
                }
            } else {
                // getDir creates the directory when it is absent, so this branch needs no mkdirs.
                File tFile = contexto.getDir("img", Context.MODE_PRIVATE);
                file = new File(tFile, nameImg);
            }

            // Opening the stream creates the file or truncates an existing one, so an earlier copy
            // is overwritten even if the download then fails.
            FileOutputStream out = new FileOutputStream(file);

            InputStream in = c.getInputStream();
            byte[] buffer = new byte[defaultBufferSize];
            int longitudLeida = 0;
            int done = 0;

            // read returns -1 at end of stream and, with a non-empty buffer, blocks rather than
            // returning 0, so the loop ends only when the data runs out.
            while ((longitudLeida = in.read(buffer)) > 0) {
                out.write(buffer, 0, longitudLeida);
                done = done + longitudLeida;
            }
            out.close();
            // The path is returned only when at least one byte arrived. For example, 3000 bytes
            // are read as 1024, 1024 and 952, so done is 3000 and the path is returned. An empty
            // body leaves an empty file but returns null, and so does any IOException.
            if (done > 0)
                direccion = file.getPath();

        } catch (MalformedURLException e1) {
            e1.printStackTrace();

        } catch (IOException e1) {
            e1.printStackTrace();

        }

        return direccion;
    }


    public static Bitmap getImgFromPath(String direccion){
        // A null path or a missing file gives null. A file that exists but cannot be decoded also
        // gives null, because decodeFile returns null for it, and any thrown exception is
        // swallowed.
        if (direccion == null) return null;

        try {
            File tFile = new File(direccion);
            if (tFile.exists())
                return BitmapFactory.decodeFile(tFile.getAbsolutePath());
        }catch (Exception e){

        }
        return null;
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output;

        // The output is a square whose side is the shorter edge, so a 200x120 bitmap gives a
        // 120x120 output.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float r = 0;

        // The radius uses integer division before widening to float, so a side of 121 pixels gives
        // r = 60, not 60.5.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            r = bitmap.getHeight() / 2;
        } else {
            r = bitmap.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        // Clearing to fully transparent first leaves everything outside the circle see-through in
        // the result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(r, r, r, paint);
        // SRC_IN keeps source pixels only where the disc was painted. The source is drawn at full
        // size from the top-left corner, so for a 200x120 input the left 120x120 square is kept
        // and the rest falls outside the canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static boolean is_numeric(String str) {
        try {
            // Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3", "NaN"
            // and "2f", so these count as numeric. A null or "" throws and gives false.
            Float.parseFloat(str);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Guardar archivo y devolver File
     */
    public static File SavetoFileFotoCV(Context contexto, Boolean nuevoArchivo) {
        boolean sdAccesoEscritura = false;
        String estado = Environment.getExternalStorageState();
        File fCV = null;
        if (Environment.MEDIA_MOUNTED.equals(estado)) {
            sdAccesoEscritura = true;
        } else {
            sdAccesoEscritura = false;
        }


        try {
            String nameImg = "";
            // nuevoArchivo picks the temporary "__" name; otherwise the method uses the kept name
            // that DownFotoCV and saveToPNG also use.
            if (nuevoArchivo) {
                nameImg = "__fotoCV" + User.getPosid() + ".png";
            } else {
                nameImg = "fotoCV" + User.getPosid() + ".png";
            }

            File tFile = null;
            if (sdAccesoEscritura) {
                tFile = new File(contexto.getExternalFilesDir(null) + "/JobBoard/img");
                tFile.mkdirs();
                fCV = new File(tFile, nameImg);
                // On external storage the file is created or truncated and left holding one
                // character. On internal storage createNewFile only creates a missing file and
                // leaves an existing one untouched.
                OutputStreamWriter archivo = new OutputStreamWriter(new FileOutputStream(fCV));
                archivo.write("a");
                archivo.close();

            } else {
                tFile = contexto.getDir("img", Context.MODE_PRIVATE);
                fCV = new File(tFile, nameImg);
                fCV.createNewFile();

            }


        } catch (MalformedURLException e1) {
            e1.printStackTrace();

        } catch (IOException e1) {
            e1.printStackTrace();

        } catch (Exception e1) {
            e1.printStackTrace();

        }

        // Returns null if a step throws before fCV is set. Once fCV is set, the File is returned
        // even if writing to it failed.
        return fCV;
    }

    public static void saveToPNG(Bitmap img, Context context) {
        // Saves as the kept photo, which also records the path in session preferences.
        saveToPNG(img, context, false);
    }


    /**
     * Guardar foto en el almacenamiento externo de la aplicación
     */
    public static void saveToPNG(Bitmap img, Context contexto, Boolean temporal) {
        try {
            String nameImg = "";
            if (temporal) {
                nameImg = "__fotoCV" + User.getPosid() + ".png";

            } else {
                nameImg = "fotoCV" + User.getPosid() + ".png";
            }

            // This path is always the external one, and the directory is not created here. If it
            // is missing, opening the stream throws and the exception is only logged.
            String path = contexto.getExternalFilesDir(null) + "/JobBoard/img";

            // The user's photo path is set before the write, so it points at the new name even
            // when the write below throws.
            User.setPhotoFilePath(path + "/" + nameImg);
            FileOutputStream out = new FileOutputStream(path + "/" + nameImg);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            // Only the kept photo's path is persisted under "photo"; a temporary save changes only
            // the in-memory path. commit writes the preference synchronously.
            if (!temporal) {
                SharedPreferences.Editor editor = ManagePreferences.getSessionPreferences(contexto).edit();
                editor.putString("photo", User.getPhotoFilePath());
                editor.commit();
            }

        } catch (IOException e1) {
            e1.printStackTrace();

        } catch (Exception e1) {
            e1.printStackTrace();

        }
    }


    public static void deletePhotoTmp(Context contexto) {
        String estado = Environment.getExternalStorageState();

        boolean sdAccesoEscritura = false;
        if (Environment.MEDIA_MOUNTED.equals(estado)) {
            sdAccesoEscritura = true;
        }

        try {
            // Only the temporary "__" file is removed; the kept photo is not touched. The same
            // mounted check as in the writers picks which directory is searched.
            String nameImg = "__fotoCV" + User.getPosid() + ".png";
            if (sdAccesoEscritura) {
                File tFile = new File(contexto.getExternalFilesDir(null) + "/JobBoard/img/" + nameImg);
                if (tFile.exists())
                    tFile.delete();
            } else {
                File tFile = new File(contexto.getDir("img", Context.MODE_PRIVATE), nameImg);
                if (tFile.exists())
                    tFile.delete();

            }
        } catch (Exception e1) {
            e1.printStackTrace();

        }
    }

    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 70 is lossy and stores no alpha, and NO_WRAP below yields a single line
        // with no newline characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        // get the base 64 string
        String imgString = Base64.encodeToString(byteFormat, Base64.NO_WRAP);
        return imgString;
    }

    /**
     * Drops, in place, every character that is not a letter, digit, space or . , # ' / - ;
     * clean text is left as it is, so calling it from afterTextChanged does not recurse.
     */
    public static void sanitizeCharacters(Editable s) {
        // Walking from the end means a deletion only shifts characters that were already checked,
        // so no index is skipped. For "a$b", the '$' at index 1 is removed and "ab" remains.
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && " .,#'/-".indexOf(c) < 0) s.delete(i, i + 1);
        }
    }
}
