/*
 * Binds the inherited ActiveRecord operations to the valores table.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

public class Valores extends ActiveRecord {
	
	public Valores (Context ctx) { 
	  super(ctx,"valores");
	}
	
}
