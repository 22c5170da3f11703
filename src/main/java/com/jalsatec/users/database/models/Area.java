/*
 * Binds the inherited ActiveRecord operations to the areas table.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

public class Area extends ActiveRecord {
	
	public Area (Context ctx) { 
		  super(ctx,"areas");
	}
	
}
