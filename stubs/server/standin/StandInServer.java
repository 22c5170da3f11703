// Stand-in for the job board's server, which this project cannot have. It answers the calls of
// com.jalsatec.users.restbase.rest (POST /<method>, JSON in, envelope out) from in-memory state
// seeded from seed.json beside this class. Plain JDK com.sun.net.httpserver plus org.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer implements HttpHandler {

    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int CV_DAYS = 90;
    static final String NO_SESSION = "Tu sesión ha expirado. Inicia sesión nuevamente.";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    final JSONObject seed;
    /** Catalogue lookups: "paises", "areas", ... id -> name; "VAL_x" valor -> nombre_display; "KEY_x" valor -> nombre. */
    final Map<String, Map<String, String>> cat = new HashMap<>();
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final List<JSONObject> offers = new ArrayList<>();
    final Map<String, JSONObject> offerById = new HashMap<>();
    final Map<String, JSONObject> empresas = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> confirmations = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<Integer, byte[]> photos = new HashMap<>();
    private final Map<Integer, byte[]> pdfs = new HashMap<>();
    private final Map<String, Integer> pdfKeys = new HashMap<>();
    private final JSONArray threads = new JSONArray();
    private final JSONArray contacts = new JSONArray();
    private final JSONArray sentCVs = new JSONArray();
    private int nextId = 1000, nextPosid = 2000;

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://localhost:" + s.port() + "/");
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found beside standin.StandInServer");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            load();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Test hook: every live token becomes invalid, so the next session call answers msgid ["7319"]. */
    public synchronized void expireSessions() { tokens.clear(); }

    /** Test hook: the last confirmation number "sent" to this address (activation or e-mail change). */
    public synchronized String lastConfirmationNumber(String email) {
        return confirmations.get(email.trim().toLowerCase());
    }

    // ---------------------------------------------------------------- seed

    private void load() throws JSONException {
        for (String[] t : new String[][]{{"paises", "paiid", "pais"}, {"areas", "areid", "area"},
                {"estados", "estid", "estado"}, {"ciudades", "ciuid", "ciudad"}, {"niveles", "id", "nivel"},
                {"carreras", "carid", "carrera"}, {"universidades", "unid", "universidad"},
                {"idiomas", "idiid", "idioma"}, {"industrias", "indid", "industria"},
                {"hobbies", "hobid", "hobby"}, {"sinonimos", "id", "titulo"}}) {
            Map<String, String> m = new HashMap<>();
            for (JSONObject r : objs(seed.getJSONArray(t[0]))) m.put(s(r, t[1]), s(r, t[2]));
            cat.put(t[0], m);
        }
        for (JSONObject r : objs(seed.getJSONArray("valores"))) {
            cat.computeIfAbsent(s(r, "patron"), k -> new HashMap<>()).put(s(r, "valor"), s(r, "nombre_display"));
            cat.computeIfAbsent("KEY_" + s(r, "patron"), k -> new HashMap<>()).put(s(r, "valor"), s(r, "nombre"));
        }
        Map<String, String> estOfCity = new HashMap<>(), paisOfEst = new HashMap<>();
        for (JSONObject r : objs(seed.getJSONArray("ciudades"))) estOfCity.put(s(r, "ciuid"), s(r, "estid"));
        for (JSONObject r : objs(seed.getJSONArray("estados"))) paisOfEst.put(s(r, "estid"), s(r, "paiid"));
        for (JSONObject e : objs(seed.getJSONArray("empresas"))) empresas.put(s(e, "empid"), e);
        for (JSONObject o : objs(seed.getJSONArray("ofertas"))) {
            String est = estOfCity.get(s(o, "ciuid"));
            o.put("estid", est).put("paiid", paisOfEst.get(est)).put("fechaot", ago(((Number) o.remove("h")).doubleValue()));
            o.put("fechacierre", LocalDateTime.parse(s(o, "fechaot"), TS).plusDays(30).format(TS));
            offers.add(o);
            offerById.put(s(o, "ofeid"), o);
        }
        offers.sort((a, b) -> b.optString("fechaot").equals(a.optString("fechaot"))
                ? b.optInt("ofeid") - a.optInt("ofeid") : b.optString("fechaot").compareTo(a.optString("fechaot")));
        for (int i = 0; i < offers.size(); i++) offers.get(i).put("_pos", i);
        for (JSONObject u : objs(seed.getJSONArray("usuarios"))) {
            u.put("actualizacion", ago(((Number) u.remove("h")).doubleValue()));
            Cv.fill(u.getJSONObject("cv"));
            for (String k : new String[]{"apps", "favs", "acts"}) {
                if (!u.has(k)) u.put(k, new JSONArray());
                for (JSONObject r : objs(u.getJSONArray(k))) r.put("fecha", ago(((Number) r.remove("h")).doubleValue()));
            }
            for (JSONObject a : objs(u.getJSONArray("acts"))) {
                JSONObject o = offerById.get(String.valueOf(a.remove("ofeid")));
                a.put("industria", industria(o)).put("descripcion", s(o, "cargotitulo") + " - " + empresa(o))
                        .put("estado", a.getString("actividad").equals("301") ? "Postulación enviada" : "Agregada a favoritas");
            }
            if (u.has("foto")) photos.put(u.getInt("posid"), Base64.getDecoder().decode(u.getString("foto")));
            u.remove("foto");
            int posid = u.getInt("posid");
            if (u.has("hilos")) for (JSONObject t : objs(u.getJSONArray("hilos"))) {
                t.put("posid", posid);
                for (JSONObject m : objs(t.getJSONArray("mensajes")))
                    m.put("id", ++nextId).put("remitente", m.remove("de")).put("enviado", ago(((Number) m.remove("h")).doubleValue()));
                threads.put(t);
            }
            u.remove("hilos");
            for (String k : new String[]{"resp", "pending", "web", "notif"}) u.put(k, new JSONObject());
            users.put(posid, u);
            if (s(u, "confirmado").equals("20")) confirmations.put(s(u, "email"), code());
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().replaceAll("^/+", "");
            byte[] body = x.getRequestBody().readAllBytes();
            if (path.startsWith("cv/fotocv/getFotocvM/")) {
                byte[] img;
                synchronized (this) { img = photos.get(num(path.substring(21))); }
                reply(x, img == null ? 404 : 200, img == null ? new byte[0] : img,
                        img != null && img[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
                return;
            }
            if (path.startsWith("cvpdf/")) {
                byte[] pdf;
                synchronized (this) {
                    Integer p = pdfKeys.get(path.substring(6).replace(".pdf", ""));
                    pdf = p == null ? null : pdfs.get(p);
                }
                reply(x, pdf == null ? 404 : 200, pdf == null ? new byte[0] : pdf, "application/pdf");
                return;
            }
            List<String> seg = new ArrayList<>(Arrays.asList(path.split("/")));
            JSONObject out;
            synchronized (this) {
                try {
                    JSONObject in = seg.get(0).equals("attachCV") || body.length == 0 ? new JSONObject()
                            : new JSONObject(new String(body, StandardCharsets.UTF_8));
                    out = dispatch(x, seg, in, body);
                } catch (JSONException | RuntimeException e) {
                    out = fail("7323", "Datos inválidos: " + e.getMessage());
                }
            }
            if (out == null) reply(x, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            else reply(x, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            reply(x, 500, new byte[0], "text/plain");
        }
    }

    private static void reply(HttpExchange x, int status, byte[] data, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream o = x.getResponseBody()) { o.write(data); }
    }

    private JSONObject dispatch(HttpExchange x, List<String> seg, JSONObject in, byte[] body) throws JSONException {
        String m = seg.get(0);
        String host = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
        switch (m) {
            case "getGeneralData": {
                JSONArray t = seed.optJSONArray(s(in, "tabla"));
                return t == null || s(in, "tabla").matches("ofertas|empresas|usuarios|cuestionarios")
                        ? fail("7324", "Catálogo desconocido.") : ok(t);
            }
            case "startSession": return startSession(in, host);
            case "retrievePassword":
                return byEmail(s(in, "email")) != null ? ok(new JSONObject())
                        : fail("7324", "No existe una cuenta con ese correo electrónico.");
            case "registration": return registration(in);
            case "DeviceRegistration": case "AppVersionUpdate": case "getStatusDisp": case "setStatusDisp":
                return device(m, in);
            case "getOffers": return getOffers(in);
            case "getOfferById": return getOfferById(in, user(x));
            case "sendMessage": return sendMessage(in, x);
        }
        JSONObject u = user(x);
        if (u == null)
            return SESSION_CALLS.contains(m) ? fail("7319", NO_SESSION) : null;
        switch (m) {
            case "apply": return apply(u, in);
            case "setOfferInterest": return setOfferInterest(u, in);
            case "getLatestApplications": return applications(u, in, false);
            case "getEmptyQuestionnaires": return emptyQuestionnaires(u);
            case "getQuestionnaire": {
                JSONObject o = offerById.get(s(in, "ofeid"));
                if (o == null || !o.has("queid")) return fail("1", "La oferta no tiene cuestionario.");
                return ok(new JSONObject().put("queid", o.get("queid")).put("preguntas", preguntas(o)));
            }
            case "answerQuestionnaire": return answerQuestionnaire(u, in);
            case "getLatestActivities": return page(sorted(u.getJSONArray("acts"), "fecha"), "fecha", in, "No tienes actividades.");
            case "getLatestMessages": return latestMessages(u, in);
            case "getMessageById": return messageById(u, in);
            case "sendMessageCompany": return sendMessageCompany(u, in);
            case "deleteConversation": {
                JSONObject t = thread(u, s(in, "msgid"));
                if (t == null) return fail("1", "La conversación no existe.");
                threads.remove(indexOf(threads, t));
                return ok(new JSONArray());
            }
            case "sendCV": {
                if (!isEmail(s(in, "email"))) return fail("7324", "El correo electrónico no es válido.");
                sentCVs.put(new JSONObject().put("posid", u.get("posid")).put("email", s(in, "email").trim())
                        .put("comentarios", s(in, "comments")).put("fecha", now()));
                act(u, "304", null, "CV enviado a " + s(in, "email").trim(), "Enviado");
                return ok(new JSONArray());
            }
            case "getAllCV": return ok(Cv.render(this, u));
            case "getCVSummary": return ok(Cv.summary(this, u));
            case "checkRequirements": return ok(Cv.requirements(this, u));
            case "setCVUpdateDate":
                u.put("actualizacion", now());
                act(u, "302", null, "Confirmaste que tu CV está actualizado", "Actualizado");
                return ok(new JSONObject().put("actualizacion", u.get("actualizacion")));
            case "editCV": return editCV(u, seg, in);
            case "getNotifPreferences": {
                JSONObject w = u.getJSONObject("web");
                JSONObject pref = new JSONObject().put("web_desea_alerta", or(s(w, "deseaalerta_id"), "20"))
                        .put("web_desea_revista", or(s(w, "desearevista_id"), "20"))
                        .put("web_autocurriculum", or(s(w, "autocurriculum_id"), "20"))
                        .put("areas_id", s(w, "misAreas")).put("areas_text", names("areas", s(w, "misAreas")))
                        .put("paises_id", s(w, "misPaises")).put("paises_text", names("paises", s(w, "misPaises")));
                return ok(pref).put("pref", pref);
            }
            case "setNotifPreferences":
                u.put("notif", new JSONObject().put("pais", s(in, "pais")).put("area", s(in, "area"))
                        .put("estado", s(in, "estado")).put("palabra_clave", s(in, "palabra_clave")));
                return ok(u.get("notif"));
            case "changePassword":
                if (!s(in, "clave").equals(s(u, "clave"))) return fail("7323", "La clave actual no es correcta.");
                if (s(in, "reclave").isEmpty() || !s(in, "reclave").equals(s(in, "conficlave")))
                    return fail("7323", "La nueva clave y su confirmación no coinciden.");
                u.put("clave", s(in, "reclave"));
                return ok(new JSONArray());
            case "changeEmail": {
                String e = s(in, "email").trim().toLowerCase();
                if (!isEmail(e)) return fail("7324", "El correo electrónico no es válido.");
                if (byEmail(e) != null) return fail("7325", "El correo electrónico ya está registrado.");
                u.put("nuevoEmail", e);
                confirmations.put(e, code());
                return ok(new JSONArray());
            }
            case "confirmEmail": return confirmEmail(u, in);
            case "setPhoto": {
                byte[] img = Base64.getMimeDecoder().decode(s(in, "foto"));
                if (img.length == 0) return fail("7324", "No se recibió ninguna imagen.");
                photos.put(u.getInt("posid"), img);
                return ok(new JSONObject().put("foto", host + "cv/fotocv/getFotocvM/" + u.get("posid")));
            }
            case "getAttachedCV":
                return ok(new JSONArray()).put("attached_cv", pdfs.containsKey(u.getInt("posid")) ? "cv_" + u.get("posid") + ".pdf" : "");
            case "attachCV": {
                if (body.length == 0) return fail("7324", "No se recibió ningún archivo.");
                if (body.length > 2097152) return fail("7323", "El archivo supera el tamaño máximo de 2 MB.");
                if (!new String(body, 0, Math.min(4, body.length), StandardCharsets.ISO_8859_1).equals("%PDF"))
                    return fail("7323", "El archivo debe ser un PDF.");
                int p = u.getInt("posid");
                pdfKeys.values().remove(p);
                pdfs.put(p, body);
                pdfKeys.put(Long.toHexString(random.nextLong()), p);
                act(u, "303", null, "Adjuntaste tu CV en PDF", "Adjuntado");
                return ok(new JSONArray());
            }
            case "downloadttachCV": {
                int p = u.getInt("posid");
                for (Map.Entry<String, Integer> e : pdfKeys.entrySet())
                    if (e.getValue() == p) return ok(new JSONArray()).put("url", host + "cvpdf/" + e.getKey() + ".pdf");
                return fail("1", "No tienes un CV adjunto.");
            }
            case "deleteattachCV":
                pdfs.remove(u.getInt("posid"));
                pdfKeys.values().remove(u.getInt("posid"));
                return ok(new JSONArray());
        }
        return null;
    }

    private static final Set<String> SESSION_CALLS = new HashSet<>(Arrays.asList(("apply setOfferInterest "
            + "getLatestApplications getEmptyQuestionnaires getQuestionnaire answerQuestionnaire getLatestActivities "
            + "getLatestMessages getMessageById sendMessageCompany deleteConversation sendCV getAllCV getCVSummary "
            + "checkRequirements setCVUpdateDate editCV getNotifPreferences setNotifPreferences changePassword changeEmail "
            + "confirmEmail setPhoto getAttachedCV attachCV downloadttachCV deleteattachCV").split(" ")));

    // ---------------------------------------------------------------- accounts

    private JSONObject user(HttpExchange x) {
        String t = x.getRequestHeaders().getFirst("X-Auth-User");
        Integer p = t == null ? null : tokens.get(t);
        return p != null && String.valueOf(p).equals(x.getRequestHeaders().getFirst("X-Posid")) ? users.get(p) : null;
    }

    JSONObject byEmail(String email) {
        String e = email.trim().toLowerCase();
        for (JSONObject u : users.values()) if (s(u, "email").equals(e)) return u;
        return null;
    }

    private JSONObject startSession(JSONObject in, String host) throws JSONException {
        String name = s(in, "user").trim().toLowerCase();
        for (JSONObject u : users.values()) {
            if ((s(u, "login").equalsIgnoreCase(name) || s(u, "email").equals(name)) && s(u, "clave").equals(s(in, "password"))) {
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, u.getInt("posid"));
                JSONObject b = u.getJSONObject("cv").getJSONObject("basica");
                return ok(new JSONObject().put("posid", u.get("posid")).put("nombre", s(b, "nombre"))
                        .put("apellido", s(b, "apellido")).put("profesionalarea", num(s(b, "profesionalarea")))
                        .put("especialidad", s(b, "especialidad")).put("login", s(u, "login")).put("email", s(u, "email"))
                        .put("pais", pais(b)).put("auth_user", token)
                        .put("foto", photos.containsKey(u.getInt("posid")) ? host + "cv/fotocv/getFotocvM/" + u.get("posid") : "")
                        .put("confirmado", s(u, "confirmado")).put("actualizacion", s(u, "actualizacion")));
            }
        }
        return fail("7323", "Usuario o clave incorrectos.");
    }

    int pais(JSONObject basica) {
        int p = num(s(basica, "dirpais"));
        return p > 0 ? p : 140;
    }

    private JSONObject registration(JSONObject in) throws JSONException {
        String e = s(in, "email").trim().toLowerCase();
        if (s(in, "nombre").trim().isEmpty() || s(in, "apellido").trim().isEmpty() || s(in, "clave").isEmpty())
            return fail("7324", "Faltan datos para el registro.");
        if (!isEmail(e)) return fail("7324", "El correo electrónico no es válido.");
        if (byEmail(e) != null) return fail("7325", "El correo electrónico ya está registrado. Inicia sesión o recupera tu clave.");
        int posid = nextPosid++;
        JSONObject cv = new JSONObject();
        Cv.fill(cv);
        cv.getJSONObject("basica").put("nombre", s(in, "nombre").trim()).put("apellido", s(in, "apellido").trim())
                .put("profesionalarea", String.valueOf(num(s(in, "profesionalarea"))))
                .put("dirpais", num(s(in, "pais")) > 0 ? s(in, "pais") : "140");
        JSONObject u = new JSONObject().put("posid", posid).put("login", e).put("email", e).put("clave", s(in, "clave"))
                .put("confirmado", "20").put("actualizacion", now()).put("cv", cv);
        for (String k : new String[]{"apps", "favs", "acts"}) u.put(k, new JSONArray());
        for (String k : new String[]{"resp", "pending", "web", "notif"}) u.put(k, new JSONObject());
        users.put(posid, u);
        confirmations.put(e, code());
        return ok(new JSONObject().put("posid", posid));
    }

    private JSONObject confirmEmail(JSONObject u, JSONObject in) throws JSONException {
        String e = s(in, "email").trim().toLowerCase();
        if (!s(in, "numero").trim().equals(confirmations.get(e))) return fail("7323", "El número de confirmación no es válido.");
        if (e.equals(s(u, "nuevoEmail"))) {
            if (s(u, "login").equals(s(u, "email"))) u.put("login", e);
            u.put("email", e).put("confirmado", "19").remove("nuevoEmail");
        } else if (e.equals(s(u, "email"))) {
            u.put("confirmado", "19");
        } else return fail("7323", "El número de confirmación no es válido.");
        confirmations.remove(e);
        return ok(new JSONObject().put("email", e));
    }

    private JSONObject device(String m, JSONObject in) throws JSONException {
        String id = s(in, "disp_id").trim();
        JSONObject d = devices.get(id);
        if (id.isEmpty()) return fail("7314", "Dispositivo no registrado.");
        switch (m) {
            case "DeviceRegistration":
                d = new JSONObject(in.toString()).put("status", d == null ? "7" : d.get("status"));
                devices.put(id, d);
                return ok(d);
            case "setStatusDisp":
                if (!s(in, "status").matches("[78]")) return fail("7324", "Estado no válido.");
                if (d == null) devices.put(id, d = new JSONObject());
                d.put("status", s(in, "status"));
                return ok(d);
            case "AppVersionUpdate":
                if (d == null) return fail("7314", "Dispositivo no registrado.");
                d.put("appversion", s(in, "appversion"));
                return ok(d);
            default:
                return d != null && s(d, "status").equals("7") ? ok(d) : fail("7314", "Notificaciones desactivadas.");
        }
    }

    // ---------------------------------------------------------------- offers

    String empresa(JSONObject o) { return o == null ? "" : s(empresas.get(s(o, "empid")), "nombre"); }

    String industria(JSONObject o) {
        return o == null ? "Mi CV" : name("industrias", s(empresas.get(s(o, "empid")), "indid"));
    }

    private JSONObject getOffers(JSONObject in) throws JSONException {
        String area = s(in, "area"), pais = s(in, "pais"), estado = s(in, "estado");
        List<String> terms = new ArrayList<>();
        for (String t : s(in, "palabra_clave").split(",")) if (!plain(t).trim().isEmpty()) terms.add(plain(t).trim());
        int n = num(s(in, "cantidad_pagina"));
        if (n <= 0) n = 20;
        JSONObject ref = offerById.get(s(in, "ofeid_referencia"));
        boolean newer = s(in, "direccion").equals("1");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : offers) {
            if (!area.isEmpty() && !area.equals("0") && !area.equals(s(o, "areid"))) continue;
            if (!pais.isEmpty() && !pais.matches("0|888") && !pais.equals(s(o, "paiid"))) continue;
            if (!estado.isEmpty() && !estado.equals("0") && !estado.equals(s(o, "estid"))) continue;
            if (ref != null && (newer ? o.getInt("_pos") >= ref.getInt("_pos") : o.getInt("_pos") <= ref.getInt("_pos"))) continue;
            if (!terms.isEmpty()) {
                String text = plain(s(o, "cargotitulo") + " " + s(o, "desc") + " " + empresa(o) + " "
                        + name("areas", s(o, "areid")) + " " + name("ciudades", s(o, "ciuid")) + " " + name("estados", s(o, "estid")));
                boolean hit = false;
                for (String t : terms) hit |= t.matches("\\d+") ? t.equals(s(o, "ofeid")) : text.contains(t);
                if (!hit) continue;
            }
            hits.add(o);
        }
        if (newer && hits.size() > n) hits = hits.subList(hits.size() - n, hits.size());
        else if (hits.size() > n) hits = hits.subList(0, n);
        if (hits.isEmpty()) return fail("1", "No hay ofertas");
        JSONArray items = new JSONArray();
        for (JSONObject o : hits)
            items.put(new JSONObject().put("ofeid", o.get("ofeid")).put("cargotitulo", s(o, "cargotitulo"))
                    .put("cargodescr", s(o, "desc").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim())
                    .put("nombre_empresa", empresa(o)).put("area", name("areas", s(o, "areid")))
                    .put("pais", name("paises", s(o, "paiid"))).put("ciudad", name("ciudades", s(o, "ciuid")))
                    .put("fechaot", s(o, "fechaot")));
        return ok(items);
    }

    private JSONObject getOfferById(JSONObject in, JSONObject u) throws JSONException {
        JSONObject o = offerById.get(s(in, "ofeid"));
        if (o == null) return fail("1", "La oferta no existe o ya no está disponible.");
        int postulados = o.optInt("postulados");
        for (JSONObject x : users.values()) if (find(x.getJSONArray("apps"), s(o, "ofeid")) != null) postulados++;
        JSONArray car = o.optJSONArray("carreras");
        JSONObject r = new JSONObject().put("ofeid", o.get("ofeid")).put("cargotitulo", s(o, "cargotitulo"))
                .put("empresa", empresa(o)).put("ciudad", name("ciudades", s(o, "ciuid"))).put("pais", name("paises", s(o, "paiid")))
                .put("area", name("areas", s(o, "areid"))).put("fechaapertura", s(o, "fechaot")).put("fechacierre", s(o, "fechacierre"))
                .put("tipocargo", s(o, "tipocargo")).put("disponibilidad", s(o, "disponibilidad")).put("turno", s(o, "turno"))
                .put("vacantes", s(o, "vacantes")).put("postulados", String.valueOf(postulados))
                .put("nivelacademico", name("niveles", s(o, "nivel"))).put("sexo", s(o, "sexo")).put("edad", s(o, "edad"))
                .put("tipo_remuneracion", s(o, "rem")).put("sueldo", o.has("sueldo") ? s(o, "sueldo") : "No Especificado")
                .put("remuneracion", s(o, "remuneracion")).put("cargodescr", s(o, "desc")).put("beneficios", s(o, "ben"))
                .put("requisitos", s(o, "req")).put("cuestionario", o.has("queid") ? "19" : "20");
        for (int i = 0; i < 3; i++)
            r.put("carrera" + (i + 1), car != null && i < car.length() ? name("carreras", car.getString(i)) : JSONObject.NULL);
        JSONArray geo = o.optJSONArray("geo");
        r.put("latitud", geo == null ? "0" : geo.getString(0)).put("longitud", geo == null ? "0" : geo.getString(1))
                .put("zoom", geo == null ? "0" : geo.getString(2));
        String id = s(o, "ofeid");
        r.put("postulado", u != null && find(u.getJSONArray("apps"), id) != null ? "19" : "20")
                .put("favorito", u != null && find(u.getJSONArray("favs"), id) != null ? "19" : "20")
                .put("respuestas", String.valueOf(u != null && u.getJSONObject("resp").has(id)
                        ? u.getJSONObject("resp").getJSONObject(id).getJSONArray("respuestas").length() : 0));
        return ok(r);
    }

    private JSONArray preguntas(JSONObject o) throws JSONException {
        return seed.getJSONObject("cuestionarios").getJSONArray(s(o, "queid"));
    }

    private JSONObject apply(JSONObject u, JSONObject in) throws JSONException {
        JSONObject o = offerById.get(s(in, "ofeid"));
        if (o == null) return fail("7324", "La oferta no existe o ya no está disponible.");
        String id = s(o, "ofeid");
        if (find(u.getJSONArray("apps"), id) != null) return fail("5", "Ya te postulaste a esta oferta.");
        JSONArray missing = Cv.requirements(this, u);
        if (missing.length() > 0) return env(false, new JSONArray(), new JSONArray().put("1"), missing);
        if (LocalDateTime.parse(s(u, "actualizacion"), TS).isBefore(LocalDateTime.now().minusDays(CV_DAYS)))
            return fail("2", "Confirma que tu CV está actualizado antes de postularte.");
        if (s(u, "confirmado").equals("20")) return fail("3", "Debes confirmar tu correo electrónico para postularte.");
        if (o.has("queid") && !u.getJSONObject("resp").has(id)) {
            u.getJSONObject("pending").put(id, s(in, "aspiracion_salarial"));
            return fail("4", "Esta oferta requiere responder un cuestionario.")
                    .put("queid", o.get("queid")).put("preguntas", preguntas(o));
        }
        storeApplication(u, o, s(in, "aspiracion_salarial"));
        return ok(new JSONObject().put("ofeid", o.get("ofeid")));
    }

    private void storeApplication(JSONObject u, JSONObject o, String aspiracion) throws JSONException {
        u.getJSONArray("apps").put(new JSONObject().put("ofeid", o.get("ofeid")).put("fecha", now()).put("aspiracion", aspiracion));
        act(u, "301", o, s(o, "cargotitulo") + " - " + empresa(o), "Postulación enviada");
    }

    private JSONObject answerQuestionnaire(JSONObject u, JSONObject in) throws JSONException {
        JSONObject o = offerById.get(s(in, "ofeid"));
        if (o == null || !o.has("queid")) return fail("1", "La oferta no tiene cuestionario.");
        if (!s(in, "queid").equals(s(o, "queid"))) return fail("7324", "El cuestionario no corresponde a la oferta.");
        JSONArray given = in.optJSONArray("respuestas");
        if (given == null) return fail("7324", "Responde todas las preguntas.");
        JSONArray answers = new JSONArray();
        for (JSONObject q : objs(preguntas(o))) {
            String a = "";
            for (JSONObject g : objs(given)) if (s(g, "id").equals(s(q, "id"))) a = s(g, "respuesta").trim();
            boolean valid = !a.isEmpty();
            if (s(q, "tipo").equals("601")) valid = a.matches("19|20");
            else if (s(q, "tipo").matches("60[23]")) {
                valid = false;
                for (JSONObject op : objs(q.getJSONArray("opciones"))) valid |= s(op, "id").equals(a);
            }
            if (!valid) return fail("7324", "Responde todas las preguntas: " + s(q, "pregunta"));
            answers.put(new JSONObject().put("id", s(q, "id")).put("respuesta", a));
        }
        String id = s(o, "ofeid");
        u.getJSONObject("resp").put(id, new JSONObject().put("queid", o.get("queid")).put("respuestas", answers).put("fecha", now()));
        if (find(u.getJSONArray("apps"), id) == null) {
            Object asp = u.getJSONObject("pending").remove(id);
            storeApplication(u, o, asp == null ? "" : asp.toString());
        }
        act(u, "310", o, s(o, "cargotitulo") + " - " + empresa(o), "Cuestionario respondido");
        return ok(new JSONObject().put("ofeid", o.get("ofeid")));
    }

    private JSONObject setOfferInterest(JSONObject u, JSONObject in) throws JSONException {
        JSONObject o = offerById.get(s(in, "ofeid"));
        if (o == null) return fail("7324", "La oferta no existe o ya no está disponible.");
        JSONArray favs = u.getJSONArray("favs");
        JSONObject f = find(favs, s(o, "ofeid"));
        if (in.optBoolean("interest") && f == null) {
            favs.put(new JSONObject().put("ofeid", o.get("ofeid")).put("fecha", now()));
            act(u, "307", o, s(o, "cargotitulo") + " - " + empresa(o), "Agregada a favoritas");
        } else if (!in.optBoolean("interest") && f != null) favs.remove(indexOf(favs, f));
        return ok(new JSONObject().put("favorito", in.optBoolean("interest") ? "19" : "20"));
    }

    JSONObject applications(JSONObject u, JSONObject in, boolean afterDelete) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject a : objs(u.getJSONArray("apps"))) rows.put(appRow(a, a.get("fecha")));
        for (JSONObject f : objs(u.getJSONArray("favs")))
            if (find(u.getJSONArray("apps"), s(f, "ofeid")) == null) rows.put(appRow(f, JSONObject.NULL).put("_f", f.get("fecha")));
        List<JSONObject> l = objs(rows);
        l.sort((a, b) -> (a.has("_f") ? s(a, "_f") : s(a, "fechasolicitud")).compareTo(b.has("_f") ? s(b, "_f") : s(b, "fechasolicitud")) * -1);
        int from = Math.max(0, num(s(in, "desde"))), n = num(s(in, "cantidad"));
        JSONArray items = new JSONArray();
        for (int i = from; i < l.size() && (n <= 0 || i < from + n); i++) { l.get(i).remove("_f"); items.put(l.get(i)); }
        return items.length() == 0 && !afterDelete ? fail("1", "No tienes postulaciones.") : ok(items);
    }

    private JSONObject appRow(JSONObject a, Object fecha) throws JSONException {
        JSONObject o = offerById.get(s(a, "ofeid"));
        return new JSONObject().put("ofeid", s(a, "ofeid")).put("cargotitulo", s(o, "cargotitulo")).put("empresa", empresa(o))
                .put("fechafinal", s(o, "fechacierre")).put("fechasolicitud", fecha).put("fechasolicitudc", JSONObject.NULL);
    }

    JSONObject deleteApplications(JSONObject u, JSONObject in) throws JSONException {
        JSONArray ids = in.optJSONArray("postulaciones");
        if (ids == null || ids.length() == 0) return fail("7324", "No seleccionaste postulaciones.");
        for (int i = 0; i < ids.length(); i++)
            for (String k : new String[]{"apps", "favs"}) {
                JSONObject r = find(u.getJSONArray(k), ids.getString(i));
                if (r != null) u.getJSONArray(k).remove(indexOf(u.getJSONArray(k), r));
            }
        return applications(u, in, true);
    }

    private JSONObject emptyQuestionnaires(JSONObject u) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject a : sorted(u.getJSONArray("apps"), "fecha")) {
            JSONObject o = offerById.get(s(a, "ofeid"));
            if (o != null && o.has("queid") && !u.getJSONObject("resp").has(s(a, "ofeid")))
                items.put(new JSONObject().put("ofeid", s(a, "ofeid")).put("cargotitulo", s(o, "cargotitulo"))
                        .put("empresa", empresa(o)).put("fechasolicitud", s(a, "fecha")));
        }
        return items.length() == 0 ? fail("1", "No tienes cuestionarios pendientes.") : ok(items);
    }

    void act(JSONObject u, String code, JSONObject o, String descripcion, String estado) throws JSONException {
        String f = now();
        for (JSONObject a : objs(u.getJSONArray("acts")))
            if (s(a, "fecha").compareTo(f) >= 0) f = LocalDateTime.parse(s(a, "fecha"), TS).plusSeconds(1).format(TS);
        u.getJSONArray("acts").put(new JSONObject().put("fecha", f).put("actividad", code).put("industria", industria(o))
                .put("descripcion", descripcion).put("estado", estado));
    }

    /** Newest-first paging by a date key: direccion "0" older than referencia, "1" newer. */
    private JSONObject page(List<JSONObject> l, String key, JSONObject in, String empty) throws JSONException {
        String ref = s(in, "referencia");
        boolean newer = s(in, "direccion").equals("1");
        int n = num(s(in, "cantidad"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : l)
            if (ref.isEmpty() || (newer ? s(r, key).compareTo(ref) > 0 : s(r, key).compareTo(ref) < 0)) hits.add(r);
        if (n > 0 && hits.size() > n) hits = newer ? hits.subList(hits.size() - n, hits.size()) : hits.subList(0, n);
        return hits.isEmpty() ? fail("1", empty) : ok(new JSONArray(hits));
    }

    // ---------------------------------------------------------------- messages

    private JSONObject thread(JSONObject u, String id) throws JSONException {
        for (JSONObject t : objs(threads)) if (s(t, "id").equals(id) && t.getInt("posid") == u.getInt("posid")) return t;
        return null;
    }

    private static String last(JSONObject t) {
        JSONArray m = t.optJSONArray("mensajes");
        return s(m.optJSONObject(m.length() - 1), "enviado");
    }

    private JSONObject latestMessages(JSONObject u, JSONObject in) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : objs(threads))
            if (t.getInt("posid") == u.getInt("posid"))
                l.add(new JSONObject().put("id", t.get("id")).put("enviado", last(t))
                        .put("empresa", "<b>" + s(empresas.get(s(t, "empid")), "nombre") + "</b>").put("leido", t.getInt("leido")));
        l.sort((a, b) -> s(b, "enviado").compareTo(s(a, "enviado")));
        return page(l, "enviado", in, "No tienes mensajes.");
    }

    private JSONObject messageById(JSONObject u, JSONObject in) throws JSONException {
        JSONObject t = thread(u, s(in, "msgid"));
        if (t == null) return fail("1", "El mensaje no existe.");
        t.put("leido", 1);
        String emp = s(empresas.get(s(t, "empid")), "nombre");
        JSONObject b = u.getJSONObject("cv").getJSONObject("basica");
        JSONArray items = new JSONArray();
        for (JSONObject m : objs(t.getJSONArray("mensajes"))) {
            boolean fromCompany = s(m, "remitente").equals("empid");
            items.put(new JSONObject().put("id", m.get("id")).put("remitente", s(m, "remitente"))
                    .put("nombre_remitente", fromCompany ? emp : s(b, "nombre") + " " + s(b, "apellido"))
                    .put("texto_mensaje", s(m, "texto")).put("enviado", s(m, "enviado"))
                    .put("empresa", fromCompany ? emp : JSONObject.NULL));
        }
        return ok(items);
    }

    private JSONObject sendMessageCompany(JSONObject u, JSONObject in) throws JSONException {
        JSONObject t = thread(u, s(in, "msgid"));
        if (t == null) return fail("1", "El mensaje no existe.");
        if (s(in, "mensaje").trim().isEmpty()) return fail("7324", "Escribe un mensaje.");
        String f = now();
        if (f.compareTo(last(t)) <= 0) f = LocalDateTime.parse(last(t), TS).plusSeconds(1).format(TS);
        t.getJSONArray("mensajes").put(new JSONObject().put("id", ++nextId).put("remitente", "posid")
                .put("texto", s(in, "mensaje").trim()).put("enviado", f));
        act(u, "309", new JSONObject().put("empid", t.get("empid")), "Respondiste a " + s(empresas.get(s(t, "empid")), "nombre"), "Mensaje enviado");
        return ok(new JSONObject().put("id", nextId));
    }

    private JSONObject sendMessage(JSONObject in, HttpExchange x) throws JSONException {
        JSONObject u = user(x);
        if (u == null && x.getRequestHeaders().getFirst("X-Auth-User") != null) return fail("7319", NO_SESSION);
        if (s(in, "mensaje").trim().isEmpty()) return fail("7324", "Escribe un mensaje.");
        if (u == null && (s(in, "nombre").trim().isEmpty() || !isEmail(s(in, "email"))))
            return fail("7324", "Indica tu nombre y un correo electrónico válido.");
        contacts.put(new JSONObject(in.toString()).put("posid", u == null ? JSONObject.NULL : u.get("posid")).put("fecha", now()));
        return ok(new JSONArray());
    }

    // ---------------------------------------------------------------- CV writes

    private JSONObject editCV(JSONObject u, List<String> seg, JSONObject in) throws JSONException {
        String action = seg.size() > 1 ? seg.get(1) : "";
        List<String> segs = seg.size() > 2 ? seg.subList(2, seg.size()) : new ArrayList<>();
        switch (action) {
            case "get_session_preferences": {
                JSONObject b = u.getJSONObject("cv").getJSONObject("basica");
                return ok(new JSONObject().put("nombre", s(b, "nombre")).put("apellido", s(b, "apellido"))
                        .put("profesionalarea", String.valueOf(num(s(b, "profesionalarea")))).put("especialidad", s(b, "especialidad"))
                        .put("email", s(u, "email")).put("confirmado", s(u, "confirmado"))
                        .put("actualizacion", s(u, "actualizacion")).put("pais", String.valueOf(pais(b))));
            }
            case "reenviar_activacion":
                if (!s(u, "confirmado").equals("20")) return fail("7323", "Tu cuenta ya está confirmada.");
                confirmations.put(s(u, "email"), code());
                return ok(new JSONArray());
            case "eliminar_postulaciones": return deleteApplications(u, in);
            case "set_cv_preferencias": {
                JSONObject w = u.getJSONObject("web");
                for (String k : new String[]{"frecuencia", "desearevista_id", "deseaalerta_id", "autocurriculum_id"}) w.put(k, s(in, k));
                w.put("misAreas", Cv.ids(in.opt("misAreas"))).put("misPaises", Cv.ids(in.opt("misPaises")));
                return ok(w);
            }
        }
        JSONObject r = Cv.edit(this, u, action, segs, in);
        if (r.getBoolean("success")) u.put("actualizacion", now());
        return r;
    }

    // ---------------------------------------------------------------- helpers

    String name(String table, String id) {
        Map<String, String> m = cat.get(table);
        String v = m == null ? null : m.get(id);
        return v == null ? "" : v;
    }

    String names(String table, String ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids.split(",")) if (!name(table, id.trim()).isEmpty()) b.append(b.length() > 0 ? ", " : "").append(name(table, id.trim()));
        return b.toString();
    }

    int id() { return ++nextId; }

    private String code() { return String.valueOf(100000 + random.nextInt(900000)); }

    static String now() { return LocalDateTime.now().withNano(0).format(TS); }

    static String ago(double hours) { return LocalDateTime.now().minusMinutes((long) (hours * 60)).withNano(0).format(TS); }

    static String s(JSONObject o, String k) {
        Object v = o == null ? null : o.opt(k);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    static String or(String v, String dflt) { return v.isEmpty() ? dflt : v; }

    static int num(String v) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static boolean isEmail(String e) { return e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static String plain(String t) {
        return Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static List<JSONObject> sorted(JSONArray a, String key) {
        List<JSONObject> l = objs(a);
        l.sort((x, y) -> s(y, key).compareTo(s(x, key)));
        return l;
    }

    static JSONObject find(JSONArray a, String ofeid) {
        for (JSONObject r : objs(a)) if (s(r, "ofeid").equals(ofeid)) return r;
        return null;
    }

    static int indexOf(JSONArray a, JSONObject o) {
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o) return i;
        return -1;
    }

    static JSONObject env(boolean success, Object items, JSONArray ids, JSONArray texts) throws JSONException {
        return new JSONObject().put("success", success).put("items", items).put("msgid", ids).put("msgtxt", texts);
    }

    static JSONObject ok(Object items) throws JSONException {
        return env(true, items, new JSONArray(), new JSONArray());
    }

    static JSONObject fail(String id, String text) throws JSONException {
        return env(false, new JSONArray(), new JSONArray().put(id), new JSONArray().put(text));
    }

}
