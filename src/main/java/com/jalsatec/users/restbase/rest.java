/*
 * Sends each request as a UTF-8 JSON POST, or as raw PDF bytes for attachCV, to base() plus an
 * endpoint name, and turns I/O failures into a customException. The public methods build the body
 * from a key/value list or from a caller's HashMap and pass it through call and then send. Some of
 * them check the success flag themselves and return items or a boolean. The rest hand the whole
 * reply back for the caller to check. The session headers come from the static User state, so
 * startSession must have stored a session before any call that needs one.
 */
package com.jalsatec.users.restbase;

import com.jalsatec.users.User;
import com.jalsatec.users.tools.customException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Client of the job board server. Every call is POST base() + method name with a JSON body and
 * answers the envelope {success, items, msgid[], msgtxt[]}. The session travels in the headers
 * X-Posid and X-Auth-User.
 */
public class rest {

    /**
     * One message serves every I/O failure, so callers can't tell a timeout from a refused
     * connection or a broken reply stream.
     */
    private static final String NO_CONNECTION = "No se pudo conectar con el servidor.";

    /** Server address, ending in "/"; a run or test points it elsewhere with -Djalsatec.server. */
    public static String base() {
        return System.getProperty("jalsatec.server", "http://localhost:8080/");
    }

    /**
     * Does one round trip: connect within 15 s, write all of data, require status 200, read the
     * reply to its end and parse it. A status other than 200 becomes a customException that
     * carries the code. A blank reply becomes an empty JSONObject, whose missing success reads as
     * false in callers. Text that is not a JSON object raises JSONException.
     */
    private static JSONObject send(String path, byte[] data, String type) throws customException, JSONException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // The session headers are added only while User holds an auth_user, so before login
            // the server sees no session at all.
            if (User.getAuth_user() != null) {
                c.setRequestProperty("X-Posid", String.valueOf(User.getPosid()));
                c.setRequestProperty("X-Auth-User", User.getAuth_user());
            }
            OutputStream out = c.getOutputStream();
            out.write(data);
            out.close();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new customException("El servidor respondió con un error (" + c.getResponseCode() + ").");
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            // Decoding runs once on the whole buffer, so a multi-byte UTF-8 character split
            // between two reads still decodes; the loop before it ends when read returns -1.
            String text = buf.toString("UTF-8").trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException e) {
            throw new customException(NO_CONNECTION);
        } finally {
            // disconnect runs on every exit, including both error throws.
            if (c != null) c.disconnect();
        }
    }

    /**
     * A null map sends {}. A null value is sent as JSON null rather than dropped, so the key still
     * reaches the server.
     */
    private static JSONObject call(String path, Map<String, ?> p) throws customException, JSONException {
        JSONObject body = new JSONObject();
        if (p != null)
            for (Map.Entry<String, ?> e : p.entrySet())
                body.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
        // getBytes("UTF-8") declares UnsupportedEncodingException, an IOException, which is why it
        // is caught here as well.
        try {
            return send(path, body.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        } catch (IOException e) {
            throw new customException(NO_CONNECTION);
        }
    }

    /**
     * keyValues must alternate a String key and its value: ("ofeid", "7", "interest", true) gives
     * {ofeid:"7", interest:true}. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key's missing value. A non-String key throws ClassCastException, and a repeated key keeps
     * its last value.
     */
    private static JSONObject call(String path, Object... keyValues) throws customException, JSONException {
        HashMap<String, Object> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) p.put((String) keyValues[i], keyValues[i + 1]);
        return call(path, p);
    }

    /**
     * Takes the server's first msgtxt entry. A missing array, an empty array or an empty first
     * text all give the fallback, so msgtxt [""] yields the fallback.
     */
    private static String message(JSONObject r, String fallback) {
        JSONArray t = r.optJSONArray("msgtxt");
        return t != null && t.length() > 0 && !t.optString(0).isEmpty() ? t.optString(0) : fallback;
    }

    /**
     * Action "a" with segments ["x y", "z"] gives "editCV/a/x+y/z". URLEncoder form-encodes each
     * segment (a space as +, / as %2F), so one segment can't add path levels. Null segments give
     * just "editCV/" plus the action.
     */
    private static String path(String action, Vector<String> segs) {
        StringBuilder s = new StringBuilder("editCV/").append(action);
        try {
            if (segs != null) for (String seg : segs) s.append('/').append(URLEncoder.encode(seg, "UTF-8"));
        } catch (IOException e) {
            // The JVM must support UTF-8, so this is not reached in practice; rethrowing it
            // unchecked spares path a throws clause.
            throw new IllegalStateException(e);
        }
        return s.toString();
    }

    // ---- catalogues ----

    public static JSONArray getGeneralData(String tabla) throws customException, JSONException {
        // Fails with the server's message unless success is true. A successful reply with no items
        // array still throws JSONException from getJSONArray.
        JSONObject r = call("getGeneralData", "tabla", tabla);
        if (!r.optBoolean("success")) throw new customException(message(r, "No se pudieron cargar los datos."));
        return r.getJSONArray("items");
    }

    // ---- session, account, device ----

    public static boolean startSession(String user, String password) throws customException, JSONException {
        // A refused login returns false with no message, unlike registration, which throws.
        JSONObject r = call("startSession", "user", user, "password", password);
        if (!r.optBoolean("success")) return false;
        JSONObject u = r.getJSONObject("items");
        // All twelve fields are read before UserSaveSession runs, so one missing or mistyped field
        // throws JSONException and nothing is saved.
        User.UserSaveSession(u.getInt("posid"), u.getString("nombre"), u.getString("apellido"),
                u.getInt("profesionalarea"), u.getString("especialidad"), u.getString("login"),
                u.getString("email"), u.getInt("pais"), u.getString("auth_user"), u.getString("foto"),
                u.getString("confirmado"), u.getString("actualizacion"));
        return true;
    }

    public static boolean retrievePassword(String email) throws customException, JSONException {
        // Only the success flag is returned; the server's message and items are dropped.
        return call("retrievePassword", "email", email).optBoolean("success");
    }

    public static boolean registration(HashMap<String, ?> p) throws customException, JSONException {
        JSONObject r = call("registration", p);
        // Never returns false: a failure throws with the server's text, so callers see either true
        // or an exception.
        if (!r.optBoolean("success")) throw new customException(message(r, "No se pudo completar el registro."));
        return true;
    }

    public static boolean DeviceRegistration(HashMap<String, ?> p) throws customException, JSONException {
        // Like retrievePassword, this keeps only the success flag and ignores the rest of the
        // reply.
        return call("DeviceRegistration", p).optBoolean("success");
    }

    public static boolean AppVersionUpdate(HashMap<String, ?> p) throws customException, JSONException {
        return call("AppVersionUpdate", p).optBoolean("success");
    }

    public static boolean getStatusDisp(String devid) throws customException, JSONException {
        return call("getStatusDisp", "disp_id", devid).optBoolean("success");
    }

    public static boolean setStatusDisp(String devid, int status) throws customException, JSONException {
        return call("setStatusDisp", "disp_id", devid, "status", status).optBoolean("success");
    }

    public static JSONObject getNotifPreferences() throws customException, JSONException {
        // Returns the raw envelope and leaves success and msgtxt to the caller, as the other
        // wrappers that only call through do.
        return call("getNotifPreferences");
    }

    public static JSONObject setNotifPreferences(String pais, String area, String estado, String palabraClave) throws customException, JSONException {
        return call("setNotifPreferences", "pais", pais, "area", area, "estado", estado, "palabra_clave", palabraClave);
    }

    public static JSONObject changePassword(HashMap<String, ?> p) throws customException, JSONException {
        return call("changePassword", p);
    }

    public static JSONObject changeEmail(String email) throws customException, JSONException {
        return call("changeEmail", "email", email);
    }

    public static JSONObject confirmEmail(HashMap<String, ?> p) throws customException, JSONException {
        return call("confirmEmail", p);
    }

    public static JSONObject setPhoto(String base64Image) throws customException, JSONException {
        // The image travels as a base64 string inside the JSON body, whereas attachCV sends raw
        // bytes.
        return call("setPhoto", "foto", base64Image);
    }

    // ---- offers, applications, questionnaires ----

    public static JSONArray getOffers(HashMap<String, ?> p) throws customException, JSONException {
        JSONObject r = call("getOffers", p);
        JSONArray items = r.optJSONArray("items");
        // Non-empty items on success is the only normal return; every other outcome throws.
        if (r.optBoolean("success") && items != null && items.length() > 0) return items;
        JSONArray id = r.optJSONArray("msgid");
        // An empty success, or a failure whose msgid is exactly ["1"], means nothing matched:
        // {success:false, msgid:["1"]} gives "No hay ofertas". msgid ["1","2"] or ["3"] falls
        // through to the server text on the next line.
        if (r.optBoolean("success") || (id != null && id.length() == 1 && id.optString(0).equals("1")))
            throw new customException("No hay ofertas");
        throw new customException(message(r, "No se pudieron cargar las ofertas."));
    }

    public static JSONObject getOfferById(String ofeid) throws customException, JSONException {
        JSONObject r = call("getOfferById", "ofeid", ofeid);
        if (!r.optBoolean("success")) throw new customException(message(r, "No se pudo cargar la oferta."));
        return r.getJSONObject("items");
    }

    public static JSONObject apply(HashMap<String, ?> p) throws customException, JSONException {
        return call("apply", p);
    }

    public static JSONObject setOfferInterest(Integer ofeid, boolean interest) throws customException, JSONException {
        // ofeid is an Integer, so it goes out as a JSON number, while getOfferById sends its ofeid
        // as a string.
        return call("setOfferInterest", "ofeid", ofeid, "interest", interest);
    }

    public static JSONObject getLatestApplications(HashMap<String, ?> p) throws customException, JSONException {
        return call("getLatestApplications", p);
    }

    public static JSONObject getEmptyQuestionnaires() throws customException, JSONException {
        return call("getEmptyQuestionnaires");
    }

    public static JSONObject getQuestionnaire(String ofeid) throws customException, JSONException {
        return call("getQuestionnaire", "ofeid", ofeid);
    }

    public static JSONObject answerQuestionnaire(HashMap<String, Object> p) throws customException, JSONException {
        return call("answerQuestionnaire", p);
    }

    public static JSONObject getLatestActivities(HashMap<String, ?> p) throws customException, JSONException {
        return call("getLatestActivities", p);
    }

    // ---- messages ----

    public static JSONObject getLatestMessages(HashMap<String, ?> p) throws customException, JSONException {
        return call("getLatestMessages", p);
    }

    public static JSONObject deleteConversation(HashMap<String, ?> p) throws customException, JSONException {
        return call("deleteConversation", p);
    }

    public static JSONObject getMessageById(HashMap<String, ?> p) throws customException, JSONException {
        return call("getMessageById", p);
    }

    public static JSONObject sendMessageCompany(HashMap<String, ?> p) throws customException, JSONException {
        return call("sendMessageCompany", p);
    }

    public static JSONObject sendMessage(HashMap<String, ?> p) throws customException, JSONException {
        return call("sendMessage", p);
    }

    public static JSONObject sendCV(String email, String comments) throws customException, JSONException {
        return call("sendCV", "email", email, "comments", comments);
    }

    // ---- CV ----

    public static JSONObject getAllCV() throws customException, JSONException {
        // An empty parameter list still sends the body {}, not an empty request.
        return call("getAllCV");
    }

    public static JSONObject getCVSummary() throws customException, JSONException {
        return call("getCVSummary");
    }

    public static JSONObject setCVUpdateDate() throws customException, JSONException {
        return call("setCVUpdateDate");
    }

    public static JSONObject checkRequirements() throws customException, JSONException {
        return call("checkRequirements");
    }

    public static JSONObject editCV(HashMap<String, ?> p, String action) throws customException, JSONException {
        return call(path(action, null), p);
    }

    public static JSONObject editCV(HashMap<String, ?> p, String action, Vector<String> segs) throws customException, JSONException {
        // editCV, setCVWizard and setCvWizardAptitudes all post to the editCV/ route built by
        // path; only this overload appends segments.
        return call(path(action, segs), p);
    }

    public static JSONObject setCVWizard(HashMap<String, ?> p, String action) throws customException, JSONException {
        // Same route as editCV without segments; only the caller's action and map differ.
        return call(path(action, null), p);
    }

    public static JSONObject setCvWizardAptitudes(HashMap<String, ?> p, String action) throws customException, JSONException {
        return call(path(action, null), p);
    }

    // ---- attached PDF CV ----

    public static JSONObject getAttachedCV() throws customException, JSONException {
        return call("getAttachedCV");
    }

    public static JSONObject attachCV(File pdf) throws customException, JSONException {
        byte[] data;
        try {
            // The whole file is read into memory. A missing or unreadable file gives the
            // read-failure message, not the connection one, because this IOException is caught
            // before send runs.
            FileInputStream in = new FileInputStream(pdf);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            data = buf.toByteArray();
        } catch (IOException e) {
            throw new customException("No se pudo leer el archivo.");
        }
        // The PDF bytes are the whole body, so no JSON parameters go with it; the session headers
        // added in send identify the account.
        return send("attachCV", data, "application/pdf");
    }

    public static JSONObject downloadttachCV() throws customException, JSONException {
        return call("downloadttachCV");
    }

    public static JSONObject deleteattachCV() throws customException, JSONException {
        return call("deleteattachCV");
    }
}
