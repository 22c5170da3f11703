package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.jalsatec.users.database.ActiveRecord;
import com.jalsatec.users.database.DataBase;
import com.jalsatec.users.database.models.Generic;
import com.jalsatec.users.restbase.rest;

import org.junit.Test;

import java.lang.reflect.Field;

/** The local catalogue (DataBase, DataBaseInit) as the splash opens it: loaded once, then read from the file. */
public class DataBaseTest extends AppTestBase {
    /** Local table and the server dataset that fills it. */
    private static final String[][] CATALOGUES = {{"paises", "paises"}, {"areas", "areas"}, {"estados", "estados"},
            {"valores", "valores"}, {"ciudades", "ciudades"}, {"nivelacademico", "niveles"}, {"carreras", "carreras"},
            {"universidades", "universidades"}, {"idiomas", "idiomas"}, {"industrias", "industrias"},
            {"hobbies", "hobbies"}, {"sinonimos", "sinonimos"}};

    private int countries() {
        PreConfActivity preConf = follow(StartTest.launch(), PreConfActivity.class);
        return ((Spinner) preConf.findViewById(R.id.spCountry)).getCount() - 1;
    }

    @Test
    public void firstRunLoadsTheCataloguesAndTheNextOpenReadsThemFromTheFile() throws Exception {
        int countries = countries();
        int[] rows = new int[CATALOGUES.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ActiveRecord(context, CATALOGUES[i][0]).count();
            assertEquals(CATALOGUES[i][0], rest.getGeneralData(CATALOGUES[i][1]).length(), rows[i]);
        }
        assertEquals(rest.getGeneralData("paises").length(), countries);
        assertTrue(new Generic(context).getBDOk());

        // A new process with no server to load from: the tables are found filled.
        Field instance = DataBase.class.getDeclaredField("dbInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("jalsatec.server", "http://localhost:1/");
        assertEquals(countries, countries());
        for (int i = 0; i < rows.length; i++)
            assertEquals(CATALOGUES[i][0], rows[i], new ActiveRecord(context, CATALOGUES[i][0]).count().intValue());
    }
}
