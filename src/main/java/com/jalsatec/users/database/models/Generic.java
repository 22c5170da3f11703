/*
 * Checks whether the local lookup database is ready. The constructor requires at least NUM_TABLES
 * tables in sqlite_master, then at least one row in each TABLES_WITH_DATA table; the outcome is
 * kept in BDOk and read through getBDOk.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;
import com.jalsatec.users.database.DataBaseInit;

import java.util.Hashtable;
import java.util.Vector;

public class Generic extends ActiveRecord {
	boolean BDOk = false;
	public Generic (Context ctx) { 
		super(ctx);
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();
		try {
		    data = super.query("SELECT count(name) as tablas FROM sqlite_master WHERE type = 'table'",null);
		    if (data.size()>0) {
		    	Hashtable<String, String> element = data.get(0);			    	
		    	// With four tables against NUM_TABLES 6, BDOk stays false and no row counts run.
		    	if ((Integer.valueOf(element.get("tablas").toString())).intValue() < DataBaseInit.NUM_TABLES) {
		    		this.BDOk = false;
		    	} else { 
		    		/* Se verifica para cada tabla, que tenga registros almacenados */
		    		for (int i=0; i < DataBaseInit.TABLES_WITH_DATA.length; i++) {
		    			data = super.query("SELECT count(*) AS cant FROM " + DataBaseInit.TABLES_WITH_DATA[i] + ";",null);
				    	// The first empty table ends the check; if ciudades has no rows, BDOk is
				    	// false.
				    	if (data.size()==0 || Integer.valueOf(data.get(0).get("cant")).intValue() == 0) {
				    		this.BDOk = false;
				    		return;
				    	}
		    		}
		    		this.BDOk = true;  		
		    	}
		    } else {
		    	this.BDOk = false;
		    }
		} catch (Exception e) {
			// Any query or parse failure also counts as not ready.
			this.BDOk = false;
		}
	}

	public boolean getBDOk() { 
		/* returna si la BD se accedió correctamente y tiene el número de tablas correcto */
		return this.BDOk;
	}
}
