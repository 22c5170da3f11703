/*
 * Binds the inherited ActiveRecord operations to the hobbies table.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

public class Hobbies extends ActiveRecord {
	
	public Hobbies (Context ctx) { 
		super(ctx,"hobbies");
	}
	
}
