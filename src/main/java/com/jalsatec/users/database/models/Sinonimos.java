/*
 * Reads synonym titles for one area from sinonimos, sorted by titulo. select gets a map with
 * "orderby" and a "where" map holding areid. Any exception, including a null areid, yields an
 * empty Vector.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

import java.util.Hashtable;
import java.util.Vector;

public class Sinonimos extends ActiveRecord {
	
	public Sinonimos (Context ctx) { 
		  super(ctx,"sinonimos");
	}
	
	public Vector getSinonimosByArea(Integer areid) {
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();
		
		try {
			Hashtable<String,Object> where = new Hashtable<String, Object>();
			where.put("orderby", "titulo");
		    
			Hashtable<String,String> internalWhere = new Hashtable<String, String>();
			internalWhere.put("areid", areid.toString());
		    where.put("where", internalWhere);
			
			data = super.select(where);
		} catch (Exception e) {

		}
		
		return data;
	}
	
}
