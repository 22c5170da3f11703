/*
 * Checks the local SQLite catalogue as the splash builds it. Each table in CATALOGUES must hold as
 * many rows as its server dataset, and a later start with the server unreachable must read the
 * same counts back from the file. countries drives the splash to the pre-configuration screen and
 * counts the country spinner's entries. startEndsInTheErrorDialog covers a start whose load fails.
 * The server's private seed is reached by reflection, so a test can corrupt one dataset and then
 * restore it.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.jalsatec.users.database.ActiveRecord;
import com.jalsatec.users.database.DataBase;
import com.jalsatec.users.database.DataBaseInit;
import com.jalsatec.users.database.models.Generic;
import com.jalsatec.users.restbase.rest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import standin.StandInServer;

/** The local catalogue (DataBase, DataBaseInit) as the splash opens it: loaded once, then read from the file. */
public class DataBaseTest extends AppTestBase {
    /** Local table and the server dataset that fills it. */
    private static final String[][] CATALOGUES = {{"paises", "paises"}, {"areas", "areas"}, {"estados", "estados"},
            {"valores", "valores"}, {"ciudades", "ciudades"}, {"nivelacademico", "niveles"}, {"carreras", "carreras"},
            {"universidades", "universidades"}, {"idiomas", "idiomas"}, {"industrias", "industrias"},
            {"hobbies", "hobbies"}, {"sinonimos", "sinonimos"}};

    private int countries() {
        PreConfActivity preConf = follow(StartTest.launch(), PreConfActivity.class);
        // The spinner holds one entry more than there are countries, so one is subtracted. With
        // countries loaded from the server, the result equals the length of the paises dataset.
        return ((Spinner) preConf.findViewById(R.id.spCountry)).getCount() - 1;
    }

    @Test
    public void firstRunLoadsTheCataloguesAndTheNextOpenReadsThemFromTheFile() throws Exception {
        int countries = countries();
        int[] rows = new int[CATALOGUES.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ActiveRecord(context, CATALOGUES[i][0]).count();
            // Each table is compared with its own dataset, and the table name is passed as the
            // message so a failure names it.
            assertEquals(CATALOGUES[i][0], rest.getGeneralData(CATALOGUES[i][1]).length(), rows[i]);
        }
        assertEquals(rest.getGeneralData("paises").length(), countries);
        // getBDOk must report true once the first load has finished.
        assertTrue(new Generic(context).getBDOk());

        // A new process with no server to load from: the tables are found filled.
        Field instance = DataBase.class.getDeclaredField("dbInstance");
        instance.setAccessible(true);
        // The field is static, so a null target is passed. Clearing it forces the next open to
        // build a new DataBase, as a fresh process would.
        instance.set(null, null);
        // Nothing is expected to listen on port 1, so any reload from the server fails and the
        // counts can only come from the stored tables.
        System.setProperty("jalsatec.server", "http://localhost:1/");
        assertEquals(countries, countries());
        for (int i = 0; i < rows.length; i++)
            assertEquals(CATALOGUES[i][0], rows[i], new ActiveRecord(context, CATALOGUES[i][0]).count().intValue());
    }

    /** The start finds the catalogue unusable: the splash shows error_generic, whose Accept deletes it and closes. */
    private void startEndsInTheErrorDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for whichever comes first, a dialog or a started activity. The next line then
        // requires that no activity was started.
        waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        AlertDialog d = dialog();
        assertEquals(context.getString(R.string.error_generic), message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    /** The stand-in's catalogue `name`, as getGeneralData serves it. */
    private JSONArray served(String name) throws Exception {
        Field seed = StandInServer.class.getDeclaredField("seed");
        seed.setAccessible(true);
        // getJSONArray returns the array held inside the seed object, so changes made to it alter
        // the server's own data.
        return ((JSONObject) seed.get(server)).getJSONArray(name);
    }

    @Test
    public void firstRunWithTheServerDownShowsTheErrorAndTheNextStartLoads() {
        System.setProperty("jalsatec.server", "http://localhost:1/");
        startEndsInTheErrorDialog();
        // Points back at the running server, where the start that failed before now loads and
        // fills the spinner.
        System.setProperty("jalsatec.server", "http://localhost:" + server.port() + "/");
        assertTrue(countries() > 0);
    }

    @Test
    public void firstRunWhoseLoadFailsShowsTheErrorAndTheNextStartLoadsAll() throws Exception {
        aBrokenLoadIsRunAgain();
    }

    @Test
    public void upgradeFromVersion2WhoseLoadFailsIsRunAgain() throws Exception {
        // Builds a version-2 file by hand. Only four tables are created and three of them filled,
        // so the next open must still produce every catalogue.
        SQLiteDatabase db = context.openOrCreateDatabase("DBTalentos", 0, null);
        for (String sql : new String[]{DataBaseInit.sqlCreatePaises, DataBaseInit.sqlCreateAreas,
                DataBaseInit.sqlCreateBusquedas, DataBaseInit.sqlCreateEstados}) db.execSQL(sql);
        DataBaseInit.loadPaises(db);
        DataBaseInit.loadAreas(db);
        DataBaseInit.loadEstados(db);
        // Stores 2 as the file's user version, and closing releases the file before the splash
        // opens it.
        db.setVersion(2);
        db.close();
        aBrokenLoadIsRunAgain();
    }

    /**
     * A catalogue the server sends with a duplicate row breaks the load: the start ends in the
     * error; once the server sends it right, the next open loads every table.
     */
    private void aBrokenLoadIsRunAgain() throws Exception {
        JSONArray idiomas = served("idiomas");
        // Appending row 0 again leaves the dataset one row longer with a duplicate. That last row
        // is removed below to restore the data.
        idiomas.put(idiomas.get(0));
        startEndsInTheErrorDialog();
        idiomas.remove(idiomas.length() - 1);
        countries();
        // A table other than idiomas is checked, to show that the rerun loads beyond the dataset
        // that failed.
        assertEquals(served("industrias").length(), new ActiveRecord(context, "industrias").count().intValue());
    }

    @Test
    public void insertReturnsTheRowItAdded() {
        ActiveRecord busquedas = new ActiveRecord(context, "busquedas");
        ContentValues v = new ContentValues();
        v.put("paiid", "140");
        v.put("palabra_clave", "java");
        // The second insert reuses the same ContentValues with only palabra_clave changed. A
        // single returned Hashtable holding android shows that insert returns only the new row,
        // not the whole table.
        busquedas.insert(v);
        v.put("palabra_clave", "android");
        Vector<?> rows = busquedas.insert(v);
        assertEquals(1, rows.size());
        assertEquals("android", ((Hashtable<?, ?>) rows.get(0)).get("palabra_clave"));
    }
}
