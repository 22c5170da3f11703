// Stand-in for the job board's server, which this project cannot have: the per-user CV, its
// edits (editCV actions with n/e/d path segments) and the views getAllCV, getCVSummary and
// checkRequirements build from it, with *_text fields resolved from the catalogues.
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.num;
import static standin.StandInServer.objs;
import static standin.StandInServer.ok;
import static standin.StandInServer.s;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.List;

final class Cv {

    static final String[] BASICA = {"nombre", "apellido", "cedula", "sexo_id", "fechanac", "paisnac", "nacionalidad",
            "doblenac_pais_id", "estadocivil_id", "numhijos", "poseelicencia_id", "poseecarro_id", "dirpais", "estid", "ciuid",
            "dirciudad", "codigopostal", "dircalle", "latitud", "longitud", "zoom", "perfil_instagram", "perfil_facebook",
            "perfil_twitter", "perfil_linkedin", "perfil_youtube", "perfil_blog", "profesionalarea", "especialidad",
            "disponibilidad_id", "nivelacademico", "habilidad", "experiencialaboral", "asoc1", "asoc2", "asoc3", "observaciones"};
    static final String[] YESNO = {"permanente_id", "independiente_id", "contratado_id", "pasante_id", "parcial_id",
            "tesista_id", "disptraslado_id", "visadisp_id", "requiereapoyo_id"};
    static final String[] EXPECT = {"empresaideal", "sueldoamonto", "sueldoamoneda", "trabajoideal", "ciudad", "pais"};
    static final String[] LISTS = {"idiomas", "estudios", "cursos", "hobbies", "referencias", "experiencia", "telefonos"};

    static void fill(JSONObject cv) throws JSONException {
        if (!cv.has("basica")) cv.put("basica", new JSONObject());
        if (!cv.has("expectativas")) cv.put("expectativas", new JSONObject());
        JSONObject b = cv.getJSONObject("basica"), e = cv.getJSONObject("expectativas");
        for (String k : BASICA) if (!b.has(k)) b.put(k, "");
        for (String k : YESNO) if (!e.has(k)) e.put(k, "");
        for (String k : EXPECT) if (!e.has(k)) e.put(k, "");
        for (String k : new String[]{"areas", "industrias"}) if (!e.has(k)) e.put(k, "");
        if (!cv.has("materna")) cv.put("materna", "");
        for (String k : LISTS) if (!cv.has(k)) cv.put(k, new JSONArray());
    }

    static String ids(Object v) throws JSONException {
        if (!(v instanceof JSONArray)) return v == null || v == JSONObject.NULL ? "" : v.toString();
        StringBuilder b = new StringBuilder();
        JSONArray a = (JSONArray) v;
        for (int i = 0; i < a.length(); i++) b.append(i > 0 ? "," : "").append(a.getString(i));
        return b.toString();
    }

    private static void copy(JSONObject to, JSONObject in, String... keys) throws JSONException {
        for (String k : keys) if (in.has(k)) to.put(k, s(in, k));
    }

    /** dd/MM/yyyy (as the app sends it) or yyyy-MM-dd to yyyy-MM-dd; "" stays ""; null when invalid. */
    private static String birth(String v) {
        v = v.trim();
        try {
            if (v.isEmpty() || v.matches("\\d{4}-\\d{2}-\\d{2}")) return v;
            return LocalDate.parse(v, DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT)).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JSONObject edit(StandInServer S, JSONObject u, String action, List<String> segs, JSONObject in) throws JSONException {
        JSONObject cv = u.getJSONObject("cv"), b = cv.getJSONObject("basica"), e = cv.getJSONObject("expectativas");
        String op = segs.isEmpty() ? "" : segs.get(0);
        if (in.has("fechanac")) {
            String f = birth(s(in, "fechanac"));
            if (f == null) return fail("7324", "La fecha de nacimiento no es válida.");
            in.put("fechanac", f);
        }
        switch (action) {
            case "set_cv_registro":
                if (s(in, "nombre").trim().isEmpty() || s(in, "apellido").trim().isEmpty())
                    return fail("7324", "Indica tu nombre y apellido.");
                copy(b, in, "nombre", "apellido", "especialidad", "disponibilidad_id", "profesionalarea");
                return ok(new JSONObject().put("nombre", s(b, "nombre")).put("apellido", s(b, "apellido"))
                        .put("profesionalarea", num(s(b, "profesionalarea"))).put("especialidad", s(b, "especialidad")));
            case "set_cv_info_basica":
                if (in.has("doblenacionalidad")) in.put("doblenac_pais_id", s(in, "doblenacionalidad"));
                copy(b, in, "cedula", "sexo_id", "fechanac", "paisnac", "nacionalidad", "doblenac_pais_id", "estadocivil_id",
                        "numhijos", "poseelicencia_id", "poseecarro_id");
                return ok(new JSONArray());
            case "set_cv_direccion":
                copy(b, in, "dirpais", "estid", "ciuid", "dirciudad", "codigopostal", "dircalle", "latitud", "longitud", "zoom");
                return ok(new JSONArray());
            case "set_cv_wizard":
                copy(b, in, "nombre", "apellido", "sexo_id", "fechanac", "dirpais", "estid", "ciuid", "dirciudad", "dircalle");
                return ok(new JSONArray());
            case "set_cv_wizard_aptitudes":
                copy(e, in, "permanente_id", "contratado_id", "parcial_id", "independiente_id", "pasante_id", "tesista_id");
                copy(b, in, "profesionalarea", "habilidad", "nivelacademico");
                return ok(new JSONArray());
            case "set_cv_perfil_publico":
                copy(b, in, "perfil_instagram", "perfil_facebook", "perfil_twitter", "perfil_linkedin", "perfil_youtube", "perfil_blog");
                return ok(new JSONArray());
            case "set_cv_telefonos": {
                JSONArray t = new JSONArray();
                for (int i = 1; i <= 3; i++)
                    if (num(s(in, "tlfTipo" + i)) > 0 && !s(in, "tlfNum" + i).trim().isEmpty())
                        t.put(new JSONObject().put("tipo_id", s(in, "tlfTipo" + i)).put("codarea", s(in, "tlfCod" + i).trim())
                                .put("numero", s(in, "tlfNum" + i).trim()));
                if (t.length() == 0) return fail("7324", "Indica al menos un número de teléfono.");
                cv.put("telefonos", t);
                return ok(new JSONArray());
            }
            case "set_cv_expectativas":
                copy(e, in, YESNO);
                copy(e, in, EXPECT);
                if (in.has("area")) e.put("areas", ids(in.opt("area")));
                if (in.has("industria")) e.put("industrias", ids(in.opt("industria")));
                return ok(new JSONArray());
            case "set_cv_otros": {
                copy(b, in, "asoc1", "asoc2", "asoc3", "observaciones");
                JSONArray h = new JSONArray();
                for (String id : ids(in.opt("hobby")).split(",")) if (!id.trim().isEmpty()) h.put(id.trim());
                if (in.has("hobby")) cv.put("hobbies", h);
                return ok(new JSONArray());
            }
            case "set_cv_estudios":
                if (op.equals("i")) { copy(b, in, "nivelacademico"); return ok(new JSONArray()); }
                return entry(S, cv.getJSONArray("estudios"), segs, in, "nivel", "pais", "nivel", "carrera", "otra_carrera",
                        "instituto_id", "instituto", "anofinaliz", "anosaprob", "titulado_id");
            case "set_cv_cursos":
                return entry(S, cv.getJSONArray("cursos"), segs, in, "nombrecurso", "nombrecurso", "instituto", "pais", "ano", "horas");
            case "set_cv_idiomas":
                if (op.equals("mh")) {
                    copy(b, in, "habilidad");
                    if (in.has("idiid")) cv.put("materna", s(in, "idiid"));
                    return ok(new JSONArray());
                }
                JSONObject lang = new JSONObject(in.toString());
                if (in.has("idioma_id")) lang.put("idiid", s(in, "idioma_id"));
                return entry(S, cv.getJSONArray("idiomas"), segs, lang, "idiid", "idiid", "lectura_id", "escritura_id", "comunicacion_id");
            case "set_cv_exp_laboral":
                if (op.equals("x")) { copy(b, in, "experiencialaboral"); return ok(new JSONArray()); }
                return entry(S, cv.getJSONArray("experiencia"), segs, in, "empresa", "empresa", "industria", "pais", "telefono",
                        "ultimocargo", "areid", "categoriacargo", "funcyresp", "fechaingreso", "actualtrabajo_id", "fechaegreso",
                        "sueldomonto", "sueldomoneda", "motivoretiro");
            case "set_cv_referencias":
                return entry(S, cv.getJSONArray("referencias"), segs, in, "nombre", "tipo_id", "nombre", "cargoorelacion", "telefono");
        }
        return fail("7312", "Acción no válida.");
    }

    /** One list entry: segments [n] new, [e] edit (id in the body), [d, id] delete. */
    private static JSONObject entry(StandInServer S, JSONArray list, List<String> segs, JSONObject in, String required,
                                    String... keys) throws JSONException {
        String op = segs.isEmpty() ? "" : segs.get(0);
        String id = op.equals("d") && segs.size() > 1 ? segs.get(1) : s(in, "id");
        JSONObject r = null;
        int at = -1;
        for (int i = 0; i < list.length() && !op.equals("n"); i++)
            if (s(list.getJSONObject(i), "id").equals(id)) { r = list.getJSONObject(i); at = i; }
        switch (op) {
            case "d":
                if (r == null) return fail("1", "El registro no existe.");
                list.remove(at);
                return ok(new JSONObject().put("id", num(id)));
            case "e":
            case "n":
                if (s(in, required).trim().isEmpty()) return fail("7324", "Faltan datos obligatorios.");
                if (op.equals("e") && r == null) return fail("1", "El registro no existe.");
                if (r == null) list.put(r = new JSONObject().put("id", S.id()));
                copy(r, in, keys);
                return ok(new JSONObject().put("id", r.get("id")));
        }
        return fail("7312", "Operación no válida.");
    }

    private static String yesNo(String v) { return v.equals("19") ? "Sí" : v.equals("20") ? "No" : ""; }

    private static String dateKey(String ddMMyyyy) {
        String[] p = ddMMyyyy.split("/");
        return p.length == 3 ? p[2] + (p[1].length() < 2 ? "0" : "") + p[1] + (p[0].length() < 2 ? "0" : "") + p[0] : "";
    }

    private static String city(StandInServer S, JSONObject b) {
        String c = S.name("ciudades", s(b, "ciuid"));
        return c.isEmpty() ? s(b, "dirciudad") : c;
    }

    static JSONObject render(StandInServer S, JSONObject u) throws JSONException {
        JSONObject cv = u.getJSONObject("cv");
        JSONObject b = new JSONObject(cv.getJSONObject("basica").toString());
        b.put("email", s(u, "email")).put("profesionalarea", String.valueOf(num(s(b, "profesionalarea"))))
                .put("disponibilidad_id", String.valueOf(num(s(b, "disponibilidad_id"))))
                .put("sexo_id_text", S.name("VAL_SEXO_CV", s(b, "sexo_id")))
                .put("estadocivil_id_text", S.name("VAL_EDOCIVIL", s(b, "estadocivil_id")))
                .put("disponibilidad_id_text", S.name("VAL_DISPONIBILIDAD", s(b, "disponibilidad_id")))
                .put("profesionalarea_text", S.name("areas", s(b, "profesionalarea")))
                .put("ciuid_text", city(S, b)).put("estid_text", S.name("estados", s(b, "estid")))
                .put("dirpais_text", S.name("paises", s(b, "dirpais"))).put("paisnac_text", S.name("paises", s(b, "paisnac")))
                .put("nacionalidad_text", S.name("paises", s(b, "nacionalidad")))
                .put("poseelicencia_text", yesNo(s(b, "poseelicencia_id"))).put("poseecarro_text", yesNo(s(b, "poseecarro_id")));
        JSONObject e = new JSONObject(cv.getJSONObject("expectativas").toString());
        for (String k : YESNO) e.put(k + "_text", yesNo(s(e, k)));
        e.put("areas_text", S.names("areas", s(e, "areas"))).put("industrias_text", S.names("industrias", s(e, "industrias")))
                .put("pais_text", S.name("paises", s(e, "pais")));
        JSONArray langs = new JSONArray();
        for (JSONObject l : objs(cv.getJSONArray("idiomas")))
            langs.put(new JSONObject(l.toString()).put("idioma_id", l.getInt("id")).put("nombreidioma", S.name("idiomas", s(l, "idiid")))
                    .put("domina", "Lectura: " + S.name("VAL_DOMINIO_IDIOMA", s(l, "lectura_id")) + ", escritura: "
                            + S.name("VAL_DOMINIO_IDIOMA", s(l, "escritura_id")) + ", conversación: "
                            + S.name("VAL_DOMINIO_IDIOMA", s(l, "comunicacion_id"))));
        JSONArray studies = new JSONArray();
        for (JSONObject st : objs(cv.getJSONArray("estudios"))) {
            String car = s(st, "carrera"), ins = s(st, "instituto_id");
            studies.put(new JSONObject(st.toString()).put("carrera_id", car)
                    .put("carrera_id_text", car.equals("999999") ? s(st, "otra_carrera") : S.name("carreras", car))
                    .put("instituto_id_text", ins.equals("1") ? s(st, "instituto") : S.name("universidades", ins))
                    .put("nivel_text", S.name("niveles", s(st, "nivel")))
                    .put("titulado_id_text", s(st, "titulado_id").equals("234") ? "Cursando"
                            : s(st, "titulado_id").equals("235") ? "Graduado" : "Abandonado"));
        }
        JSONArray hobbies = new JSONArray();
        JSONArray h = cv.getJSONArray("hobbies");
        for (int i = 0; i < h.length(); i++) hobbies.put(new JSONObject().put("id", h.getString(i)).put("hobby", S.name("hobbies", h.getString(i))));
        JSONArray refs = new JSONArray();
        for (JSONObject r : objs(cv.getJSONArray("referencias")))
            refs.put(new JSONObject(r.toString()).put("tipo_id_text", S.name("VAL_TIPO_REFERENCIA_ID", s(r, "tipo_id"))));
        List<JSONObject> exp = objs(new JSONArray(cv.getJSONArray("experiencia").toString()));
        exp.sort((x, y) -> (s(y, "actualtrabajo_id").equals("19") ? "9" : "0").concat(dateKey(s(y, "fechaingreso")))
                .compareTo((s(x, "actualtrabajo_id").equals("19") ? "9" : "0").concat(dateKey(s(x, "fechaingreso")))));
        for (JSONObject x : exp)
            x.put("industria_text", S.name("industrias", s(x, "industria"))).put("categoriacargo_text", S.name("sinonimos", s(x, "categoriacargo")));
        JSONArray phones = new JSONArray();
        for (JSONObject t : objs(cv.getJSONArray("telefonos")))
            phones.put(new JSONObject(t.toString()).put("tipo_id_text", S.name("VAL_TIPOTELEFONO", s(t, "tipo_id"))));
        return new JSONObject().put("basica", b).put("expectativas", e)
                .put("idiomas", new JSONObject().put("materna", s(cv, "materna")).put("materna_text", S.name("idiomas", s(cv, "materna")))
                        .put("items", langs))
                .put("estudios", studies).put("cursos", new JSONArray(cv.getJSONArray("cursos").toString())).put("hobbies", hobbies)
                .put("referencias", refs).put("experiencia", new JSONArray(exp)).put("telefonos", phones);
    }

    static JSONObject summary(StandInServer S, JSONObject u) throws JSONException {
        JSONObject all = render(S, u), b = all.getJSONObject("basica"), e = all.getJSONObject("expectativas");
        JSONObject r = new JSONObject().put("nombre", s(b, "nombre")).put("apellido", s(b, "apellido")).put("email", s(u, "email"))
                .put("area", s(b, "profesionalarea_text")).put("especialidad", s(b, "especialidad"))
                .put("genero", s(b, "sexo_id_text").isEmpty() ? JSONObject.NULL : s(b, "sexo_id_text"))
                .put("estadocivil", s(b, "estadocivil_id_text").isEmpty() ? JSONObject.NULL : s(b, "estadocivil_id_text"))
                .put("edad", s(b, "fechanac").isEmpty() ? JSONObject.NULL
                        : String.valueOf(Period.between(LocalDate.parse(s(b, "fechanac")), LocalDate.now()).getYears()))
                .put("ciudad", s(b, "ciuid_text")).put("pais", s(b, "dirpais_text")).put("nivelacademico", s(b, "nivelacademico"))
                .put("esueldomonto", s(e, "sueldoamonto")).put("esueldomoneda", s(e, "sueldoamoneda"));
        for (String k : new String[]{"habitacion", "movil", "oficina", "fax", "beeper", "otro"}) r.put(k, new JSONArray());
        for (JSONObject t : objs(all.getJSONArray("telefonos"))) {
            JSONArray a = r.optJSONArray(S.name("KEY_VAL_TIPOTELEFONO", s(t, "tipo_id")));
            if (a != null) a.put((s(t, "codarea") + " " + s(t, "numero")).trim());
        }
        JSONObject st = all.getJSONArray("estudios").optJSONObject(0), x = all.getJSONArray("experiencia").optJSONObject(0);
        r.put("estudios", st == null ? "" : s(st, "carrera_id_text") + " - " + s(st, "instituto_id_text"))
                .put("ultimaexperiencia", x == null ? "" : s(x, "ultimocargo") + " - " + s(x, "empresa"))
                .put("sueldomonto", s(x, "sueldomonto")).put("sueldomoneda", s(x, "sueldomoneda"));
        return r;
    }

    /** What is still missing before the user may apply; empty when the CV is complete. */
    static JSONArray requirements(StandInServer S, JSONObject u) throws JSONException {
        JSONObject cv = u.getJSONObject("cv"), b = cv.getJSONObject("basica");
        JSONArray m = new JSONArray();
        if (s(b, "nombre").isEmpty() || s(b, "apellido").isEmpty()) m.put("Nombre y apellido");
        if (num(s(b, "sexo_id")) == 0 || s(b, "sexo_id").equals("81")) m.put("Sexo");
        if (s(b, "fechanac").isEmpty()) m.put("Fecha de nacimiento");
        if (num(s(b, "dirpais")) == 0 || s(b, "dircalle").trim().isEmpty()) m.put("Dirección de habitación");
        if (cv.getJSONArray("telefonos").length() == 0) m.put("Al menos un número de teléfono");
        if (num(s(b, "profesionalarea")) == 0) m.put("Área profesional");
        if (cv.getJSONArray("estudios").length() == 0) m.put("Al menos un estudio");
        return m;
    }
}
