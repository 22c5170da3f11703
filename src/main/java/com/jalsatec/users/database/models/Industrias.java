/*
 * Binds the inherited ActiveRecord operations to the industrias table.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

public class Industrias extends ActiveRecord {
	
	public Industrias (Context ctx) { 
		super(ctx, "industrias"); 
	}
	
}
