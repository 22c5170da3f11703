/*
 * Reads states for one country from estados, sorted by name. select gets a map with "orderby"
 * naming the sort column and "where" holding the paiid filter. Any exception, including a null
 * paiid, returns an empty Vector.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

import java.util.Hashtable;
import java.util.Vector;

public class Estados extends ActiveRecord {
	
	public Estados (Context ctx) { 
		super(ctx, "estados");
	}
	
	public Vector getEstadosByPais(Integer paiid) {
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();
		
		try {
			
			Hashtable<String,Object> where = new Hashtable<String, Object>();
			where.put("orderby", "estado");
		    
			Hashtable<String,String> internalWhere = new Hashtable<String, String>();
			internalWhere.put("paiid", paiid.toString());
		    where.put("where", internalWhere);
			
			data = super.select(where);
		} catch (Exception e) {

		}
		
		return data;
	}
	
}
