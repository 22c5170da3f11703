/*
 * Reads cities for one state from ciudades, sorted by name. select receives a map whose "orderby"
 * key names the sort column and whose "where" key holds column-value pairs. Any exception,
 * including a null estid, yields an empty Vector.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

import java.util.Hashtable;
import java.util.Vector;

public class Ciudades extends ActiveRecord {
	
	public Ciudades (Context ctx) { 
		super(ctx, "ciudades"); 
	}
	
	public Vector getCiudadesByEstado(Integer estid) {
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();
		
		try {
			Hashtable<String,Object> where = new Hashtable<String, Object>();
			where.put("orderby", "ciudad");
		    
			Hashtable<String,String> internalWhere = new Hashtable<String, String>();
			internalWhere.put("estid", estid.toString());
		    where.put("where", internalWhere);
			
			data = super.select(where);
		} catch (Exception e) {
			
		}
		
		return data;
	}
	
}
