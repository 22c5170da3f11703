/*
 * Holds the SQL that creates the local SQLite lookup tables and static loaders that fill them from
 * the server. Each load method asks rest.getGeneralData for one named data set, walks the returned
 * JSONArray and inserts each object into the matching table with a parameterized execSQL, so that
 * table must already exist. A JSONException or customException is printed and swallowed: rows
 * inserted before the failure stay, and the caller gets no signal. The busquedas2 strings define a
 * second table with the same columns as busquedas, a copy into it and a rename to busquedas.
 */
package com.jalsatec.users.database;

import android.database.sqlite.SQLiteDatabase;

import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.customException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseInit {
	//En esta variable esta la cantidad de tablas actual, hay que modificar esta cuando se agregan tablas...
	final public static int NUM_TABLES = 6;
	/**
	 * Generic requires each of these tables to hold at least one row before it reports the
	 * database ready. The names are concatenated into a SELECT, so each must be an existing table.
	 */
	final public static String [] TABLES_WITH_DATA ={"paises","areas","estados","valores", "ciudades"};
	public static String sqlCreateUniversidades = 
		"CREATE TABLE universidades (unid INTEGER primary key, universidad TEXT, paiid INTEGER)";
	public static String sqlCreateIdiomas = 
		"CREATE TABLE idiomas (idiid INTEGER primary key, idioma TEXT)";
	public static String sqlCreateIndustrias = 
		"CREATE TABLE industrias (indid INTEGER primary key, industria TEXT)";
	public static String sqlCreateHobbies = 
		"CREATE TABLE hobbies (hobid INTEGER primary key, hobby TEXT)";
	public static String sqlCreateSinonimos =
		"CREATE TABLE sinonimos (id INTEGER, titulo TEXT, areid INTEGER, PRIMARY KEY (id, titulo, areid))";	
	public static String sqlCreateCarreras = 
		"CREATE TABLE carreras (carid INTEGER primary key, carrera TEXT)";
	public static String sqlCreateNivelacademico = 
		"CREATE TABLE nivelacademico (id INTEGER primary key, nivel TEXT)";
	/**
	 * fecha_insercion is the INTEGER PRIMARY KEY, so each row needs a distinct value; Busquedas
	 * stores the current time in milliseconds there. ON CONFLICT REPLACE means repeating the same
	 * country, area, state and keyword replaces the old row, so a repeated search moves to the
	 * newest time instead of adding a row. SQLite treats NULLs as distinct in UNIQUE, so rows with
	 * a null palabra_clave never replace each other. Omitted areid and estid become '0'.
	 */
	public static String sqlCreateBusquedas =
		"CREATE TABLE busquedas (paiid TEXT, areid TEXT DEFAULT '0'," +
      " estid TEXT DEFAULT '0', palabra_clave TEXT, fecha_insercion INTEGER PRIMARY KEY," +
      " UNIQUE (paiid, areid, estid, palabra_clave) ON CONFLICT REPLACE)";
	public static String sqlDropBusquedas =
		"DROP TABLE busquedas;";
	/**
	 * Same columns in the same order as busquedas, which the SELECT * copy relies on because it
	 * maps columns by position.
	 */
	public static String sqlCreateBusquedas2 =
		"CREATE TABLE busquedas2 (paiid TEXT, areid TEXT DEFAULT '0'," +
      " estid TEXT DEFAULT '0', palabra_clave TEXT, fecha_insercion INTEGER PRIMARY KEY," +
      " UNIQUE (paiid, areid, estid, palabra_clave) ON CONFLICT REPLACE)";
	public static String sqlInsertBInB2 =
		"INSERT INTO busquedas2 SELECT * FROM busquedas;";
	/**
	 * SQLite rejects a rename onto an existing table name, so busquedas has to be dropped before
	 * this runs.
	 */
	public static String sqlRenameBusquedas2 =
		"ALTER TABLE busquedas2 RENAME TO busquedas;";
	public static String sqlCreatePaises = 
		"CREATE TABLE paises (paiid INTEGER primary key, pais TEXT,iso3166 TEXT)";
	public static String sqlCreateAreas = 
		"CREATE TABLE areas (areid INTEGER primary key, area TEXT)";
	public static String sqlCreateEstados = 
		"CREATE TABLE estados (estid INTEGER primary key, estado TEXT, paiid INTEGER)";
	public static String sqlCreateCiudades = 
		"CREATE TABLE ciudades (ciuid INTEGER primary key, ciudad TEXT, estid INTEGER)";
	/**
	 * The key is (patron, nombre), so one nombre can appear under several patron values; a
	 * repeated pair is rejected with an exception that loadValores does not catch.
	 */
	public static String sqlCreateValores = 
		"CREATE TABLE valores (patron TEXT, valor TEXT, nombre TEXT, nombre_display TEXT, PRIMARY KEY (patron, nombre));";

	
	public static void loadPaises (SQLiteDatabase bd) {
		JSONArray paises;
		try {
			paises = rest.getGeneralData("paises");
			// Each row's values are read before its insert, so a missing key stops the loop
			// cleanly. For example, with three objects where the second lacks iso3166, only the
			// first row is stored.
			for (int i=0; i < paises.length(); i++) {
				JSONObject pais = paises.getJSONObject(i);
				// Bound parameters keep quotes inside names from breaking the statement.
				bd.execSQL("INSERT INTO paises(paiid, pais, iso3166) VALUES(?,?,?)", new Object[] { 
						pais.getInt("paiid"), pais.getString("pais"), 
						pais.getString("iso3166") });
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadAreas (SQLiteDatabase bd) {
		JSONArray areas;
		try {
			areas = rest.getGeneralData("areas");
			for (int i=0; i < areas.length(); i++) {
				JSONObject area = areas.getJSONObject(i);
				bd.execSQL("INSERT INTO areas(areid, area) VALUES(?,?)", new Object[] { 
						area.getInt("areid"), 
						area.getString("area") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}		
	}

	public static void loadEstados (SQLiteDatabase bd) {
		JSONArray estados;
		try {
			estados = rest.getGeneralData("estados");
			for (int i=0; i < estados.length(); i++) {
				JSONObject estado = estados.getJSONObject(i);
				// The schema declares no foreign key, so estados can be loaded before paises
				// without an error.
				bd.execSQL("INSERT INTO estados (estid, estado, paiid) VALUES(?,?,?)", new Object[] {
						estado.getInt("estid"),
						estado.getString("estado"), 
						estado.getInt("paiid") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}		
	}
	
	public static void loadValores (SQLiteDatabase bd) {
		JSONArray valores;
		try {
			valores = rest.getGeneralData("valores");
			for (int i=0; i < valores.length(); i++) {
				JSONObject valor = valores.getJSONObject(i);
				bd.execSQL("INSERT INTO valores(patron, valor, nombre, nombre_display) " +
						"VALUES(?,?,?,?)", new Object[] { valor.getString("patron"),
						valor.getString("valor"),
						valor.getString("nombre"),
						valor.getString("nombre_display") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}	
    }
	
	public static void loadCiudades (SQLiteDatabase bd) {
		JSONArray ciudades;
		try {
			ciudades = rest.getGeneralData("ciudades");
			for (int i=0; i < ciudades.length(); i++) {
				JSONObject ciudad = ciudades.getJSONObject(i);
				// estid links each city to a state; Paises.hasCities counts cities through this
				// column.
				bd.execSQL("INSERT INTO ciudades (ciuid, ciudad, estid) VALUES(?,?,?)", new Object[] { 
						ciudad.getInt("ciuid"),
						ciudad.getString("ciudad"), 
						ciudad.getInt("estid") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}		
	}
	
	public static void loadNivelacademico (SQLiteDatabase bd) {
		JSONArray niveles;
		try {
			// The server data set is named "niveles" while the table is nivelacademico; each
			// object must carry id and nivel.
			niveles = rest.getGeneralData("niveles");
			for (int i=0; i < niveles.length(); i++) {
				JSONObject nivel = niveles.getJSONObject(i);
				bd.execSQL("INSERT INTO nivelacademico (id, nivel) VALUES(?,?)", new Object[] { 
						nivel.getInt("id"),
						nivel.getString("nivel") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}		
	}

	public static void loadCarreras (SQLiteDatabase bd) {
		JSONArray carreras;
		try {
			carreras = rest.getGeneralData("carreras");
			for (int i=0; i < carreras.length(); i++) {
				JSONObject carrera = carreras.getJSONObject(i);
				bd.execSQL("INSERT INTO carreras (carid, carrera) VALUES(?,?)", new Object[] { 
						carrera.getInt("carid"), 
						carrera.getString("carrera") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}

	public static void loadUniversidades (SQLiteDatabase bd) {
		JSONArray universidades;
		try {
			universidades = rest.getGeneralData("universidades");
			for (int i=0; i < universidades.length(); i++) {
				JSONObject universidad = universidades.getJSONObject(i);
				// paiid ties each university to a country; Universidades filters on it.
				bd.execSQL("INSERT INTO universidades (unid, universidad, paiid) VALUES(?,?,?)", new Object[] { 
						universidad.getInt("unid"), 
						universidad.getString("universidad"), 
						universidad.getInt("paiid") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadIdiomas (SQLiteDatabase bd) {
		JSONArray idiomas;
		try {
			idiomas = rest.getGeneralData("idiomas");
			for (int i=0; i < idiomas.length(); i++) {
				JSONObject idioma = idiomas.getJSONObject(i);
				bd.execSQL("INSERT INTO idiomas (idiid, idioma) VALUES(?,?)", new Object[] { 
						idioma.getInt("idiid"), 
						idioma.getString("idioma") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}

	public static void loadIndustrias (SQLiteDatabase bd) {
		JSONArray industrias;
		try {
			industrias = rest.getGeneralData("industrias");
			for (int i=0; i < industrias.length(); i++) {
				JSONObject industria = industrias.getJSONObject(i);
				bd.execSQL("INSERT INTO industrias (indid, industria) VALUES(?,?)", new Object[] { 
						industria.getInt("indid"), 
						industria.getString("industria") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadHobbies (SQLiteDatabase bd) {
		JSONArray hobbies;
		try {
			hobbies = rest.getGeneralData("hobbies");
			for (int i=0; i < hobbies.length(); i++) {
				JSONObject hobbie = hobbies.getJSONObject(i);
				bd.execSQL("INSERT INTO hobbies (hobid, hobby) VALUES(?,?)", new Object[] { 
						hobbie.getInt("hobid"), 
						hobbie.getString("hobby") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadSinonimos (SQLiteDatabase bd) {
		JSONArray sinonimos;
		try {
			sinonimos = rest.getGeneralData("sinonimos");
			for (int i=0; i < sinonimos.length(); i++) {
				JSONObject sinonimo = sinonimos.getJSONObject(i);
				bd.execSQL("INSERT INTO sinonimos (id, titulo, areid) VALUES(?,?,?)", new Object[] { 
						sinonimo.getInt("id"), 
						sinonimo.getString("titulo"), 
						sinonimo.getInt("areid") });			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (customException e) {
			e.printStackTrace();
		}
	}
}
