/*
 * Reads academic levels from nivelacademico. getNivelAcademico uses strict bounds, so ids 1 and
 * 9999 are excluded, and the rows come in query order. Any error returns an empty Vector.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

import java.util.Hashtable;
import java.util.Vector;

public class Nivelacademico extends ActiveRecord {
	
	public Nivelacademico (Context ctx) { 
		super(ctx, "nivelacademico"); 
	}
	
	public Vector getNivelAcademico() {
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();
		
		try {
			String getNivel = "SELECT * FROM nivelacademico WHERE id > 1 AND id < 9999";
			data = super.query(getNivel,null);
		} catch (Exception e) {
			
		}
		
		return data;
	}
	
}
