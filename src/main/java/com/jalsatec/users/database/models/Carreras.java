package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

/**
 * Model bound to the carreras table; all queries come from ActiveRecord.
 */
public class Carreras extends ActiveRecord {
	
	public Carreras (Context ctx) { 
		super(ctx, "carreras"); 
	}
}
