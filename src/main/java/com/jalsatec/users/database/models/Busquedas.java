/*
 * Keeps a short search history in busquedas and reads it back with display names. insert builds a
 * row from request keys, stamps it with the current time, then deletes one row when more than five
 * remain. getLatestSearches joins the history to paises, areas and estados, newest first. Both
 * methods swallow their errors.
 */
package com.jalsatec.users.database.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.jalsatec.users.User;
import com.jalsatec.users.database.ActiveRecord;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Busquedas extends ActiveRecord {
	String paiid;
	String areid;
	String estid;
	String palabra_clave;
	
	public Busquedas (Context ctx) { 
		super(ctx, "busquedas");
	}
	
	/**
	 * Inserts a search on the search history
	 */
	public void insert(Hashtable<String, String> data) {
		try {
			if (!data.isEmpty()) {
		        
			    // The trim step deletes result.get(0), so it depends on this ordering putting the
			    // oldest search first.
			    Hashtable<String,String> where = new Hashtable<String, String>(); 
			    where.put("orderby", "fecha_insercion");
			    
			    // Values to insert
			    ContentValues insertValues = new ContentValues();

			    if (data.containsKey("pais")) {
			    	insertValues.put("paiid", data.get("pais")); 
			    } else {
			    	// With no country key, the user's current User.Pais is stored.
			    	insertValues.put("paiid", User.Pais.toString());
			    }
			    
			    if (data.containsKey("palabra_clave")) {
			    	insertValues.put("palabra_clave",data.get("palabra_clave"));
			    } else {
			    	insertValues.putNull("palabra_clave");
			    }
			    			    
		        // A missing area or estado leaves that column at its default '0'.
		        if (data.containsKey("area")) {
		        	insertValues.put("areid",data.get("area"));
		        }

		        if (data.containsKey("estado")) {
		        	insertValues.put("estid", data.get("estado"));
		        }			    
		            
		        // The timestamp is also the primary key, so two inserts in the same millisecond
		        // collide.
		        insertValues.put("fecha_insercion",new Long(new Date().getTime()).toString());

		        super.insert(insertValues);
		        Vector<Hashtable<String, String> > result = super.select(where);
		        
		        // Only the latest searches are kept: the oldest one is removed
		        if (result.size() > 5) {
		        	// One row goes per insert: after a sixth distinct search the count is 6, the
		        	// first row is deleted, and 5 remain.
		        	Hashtable<String, String> element = result.get(0);
			        Hashtable<String, String> deleteWhere = new Hashtable<String, String>();
			        deleteWhere.put("fecha_insercion", element.get("fecha_insercion").toString());
		        	super.delete(deleteWhere);
		        }
		        
			}   	
		} catch (SQLException e) {
	        e.printStackTrace();
		}
	}

	public Vector getLatestSearches() {
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();

		try {
			// ifnull yields 'T' when nothing matches, for example when areid is the default '0'
			// and no area has that id.
			String busquedas = "SELECT b.*, ifnull(p.pais, 'T') as pais, ifnull(a.area, 'T') as area, " +
					"ifnull(e.estado, 'T') as estado " +
					" FROM busquedas AS b LEFT OUTER JOIN paises AS p ON b.paiid = p.paiid " +
					"LEFT OUTER JOIN areas AS a ON b.areid = a.areid " +
					"LEFT OUTER JOIN estados AS e ON b.estid = e.estid ORDER BY b.fecha_insercion DESC";
			data = super.query(busquedas,null);			
		} catch (Exception e) {
			
		}
		
		return data;
	}
}
