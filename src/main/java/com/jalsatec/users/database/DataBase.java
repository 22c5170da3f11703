/*
 * Keeps one process-wide SQLiteOpenHelper for the "DBTalentos" database, which ActiveRecord
 * obtains through getInstance. When the file does not exist, onCreate runs every DataBaseInit
 * CREATE statement and then the load calls that fill the tables, with Busquedas created but not
 * loaded. When a stored version is older than DATABASE_VERSION, onUpgrade replays the per-version
 * steps in ascending order. Any SQLiteException is rethrown so the helper does not record the new
 * version.
 */
package com.jalsatec.users.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {

    private static String DATABASE_NAME = "DBTalentos";
    /**
     * Raising this value makes the helper call onUpgrade with the stored version. Each new version
     * needs its own case there.
     */
    private static int DATABASE_VERSION = 3;
    private static DataBase dbInstance;

    public static DataBase getInstance(Context context) {
        if( dbInstance == null ){
            // Stores the application context so the singleton outlives any Activity that first
            // asked for it.
            dbInstance = new DataBase(context.getApplicationContext());
        }
        return dbInstance;
    }

    private DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION );
    }


    /**
     * Creates every table before any load call, because the loads insert into those tables.
     */
    @Override
    public void onCreate (SQLiteDatabase db) {

        try
        {


            db.execSQL(DataBaseInit.sqlCreatePaises);
            db.execSQL(DataBaseInit.sqlCreateAreas);
            db.execSQL(DataBaseInit.sqlCreateBusquedas);
            db.execSQL(DataBaseInit.sqlCreateEstados);
            db.execSQL(DataBaseInit.sqlCreateValores);
            db.execSQL(DataBaseInit.sqlCreateCiudades);
            db.execSQL(DataBaseInit.sqlCreateNivelacademico);
            db.execSQL(DataBaseInit.sqlCreateCarreras);
            db.execSQL(DataBaseInit.sqlCreateUniversidades);
            db.execSQL(DataBaseInit.sqlCreateIdiomas);
            db.execSQL(DataBaseInit.sqlCreateIndustrias);
            db.execSQL(DataBaseInit.sqlCreateHobbies);
            db.execSQL(DataBaseInit.sqlCreateSinonimos);

            DataBaseInit.loadPaises( db );
            DataBaseInit.loadAreas( db );
            DataBaseInit.loadEstados( db );
            DataBaseInit.loadValores( db );
            DataBaseInit.loadCiudades( db );
            DataBaseInit.loadNivelacademico( db );
            DataBaseInit.loadCarreras( db );
            DataBaseInit.loadUniversidades( db );
            DataBaseInit.loadIdiomas( db );
            DataBaseInit.loadIndustrias( db );
            DataBaseInit.loadHobbies( db );
            DataBaseInit.loadSinonimos( db );

        }
        catch (SQLiteException e)
        {
            // Rethrown, so the helper rolls the creation back and records no version; the next open
            // creates the database again.
            e.printStackTrace();
            throw e;
        }


    }


    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {


        // Applies each version step in order. For example, a database at version 1 opened with
        // version 3 runs case 2 then case 3, and one at version 2 runs only case 3.
        for(int i=oldVersion+1;i<=newVersion;i++){
            switch(i){

                case 2:


                    try
                    {
                        // Rebuilds Busquedas by creating a new table, copying the rows into it,
                        // dropping the old one and renaming the new one into place. Dropping
                        // before the copy would lose the rows.
                        db.execSQL(DataBaseInit.sqlCreateBusquedas2);
                        db.execSQL(DataBaseInit.sqlInsertBInB2);
                        db.execSQL(DataBaseInit.sqlDropBusquedas);
                        db.execSQL(DataBaseInit.sqlRenameBusquedas2);
                    }
                    catch (SQLiteException e) {
                        e.printStackTrace();
                        // Rethrown, so the helper rolls the upgrade back and keeps oldVersion; the
                        // next open runs the steps again.
                        throw e;
                    }


                    break;

                case 3:

                    try
                    {
                        // Creates and fills the tables from Valores through Sinonimos in the same
                        // create-then-load order that onCreate uses.
                        db.execSQL(DataBaseInit.sqlCreateValores);
                        DataBaseInit.loadValores( db );
                        db.execSQL(DataBaseInit.sqlCreateCiudades);
                        DataBaseInit.loadCiudades( db );
                        db.execSQL(DataBaseInit.sqlCreateNivelacademico);
                        DataBaseInit.loadNivelacademico( db );
                        db.execSQL(DataBaseInit.sqlCreateCarreras);
                        DataBaseInit.loadCarreras( db );
                        db.execSQL(DataBaseInit.sqlCreateUniversidades);
                        DataBaseInit.loadUniversidades( db );
                        db.execSQL(DataBaseInit.sqlCreateIdiomas);
                        DataBaseInit.loadIdiomas( db );
                        db.execSQL(DataBaseInit.sqlCreateIndustrias);
                        DataBaseInit.loadIndustrias( db );
                        db.execSQL(DataBaseInit.sqlCreateHobbies);
                        DataBaseInit.loadHobbies( db );
                        db.execSQL(DataBaseInit.sqlCreateSinonimos);
                        DataBaseInit.loadSinonimos( db );

                    }
                    catch (SQLiteException e)
                    {
                        e.printStackTrace();
                        throw e;
                    }



                    break;

            }

        }
    }

}
