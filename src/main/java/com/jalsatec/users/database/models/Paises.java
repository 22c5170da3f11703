package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

import java.util.Hashtable;
import java.util.Vector;

public class Paises extends ActiveRecord {
	
	public Paises (Context ctx) { 
		  super(ctx, "paises");
	}
	
	/**
	 * Method to detect if the country has stored cities.
	 * 
	 * @param paiid
	 * @return boolean
	 */
	public boolean hasCities (int paiid) {
		Vector<Hashtable<String, String>> data = new Vector<Hashtable<String, String>>();
		boolean returnt = false;
		
		try {
			// Counts cities through the states of the country; any error makes the method return
			// false.
			String checkCities = "SELECT COUNT(*) AS ciudades FROM ciudades c, estados e, " +
					"paises p WHERE p.paiid = e.paiid and c.estid = e.estid and p.paiid = " + paiid;
			
			data = super.query(checkCities,null);
			Hashtable<String, String> element = data.get(0);
			
			if (!element.get("ciudades").toString().equals("0")) {
				returnt = true;
			}			
		} catch (Exception e) {	
			
		}
		
		return returnt;
	}
}
