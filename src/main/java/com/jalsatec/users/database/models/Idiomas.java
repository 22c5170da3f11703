/*
 * Binds the inherited ActiveRecord operations to the idiomas table.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

public class Idiomas extends ActiveRecord {
	
	public Idiomas (Context ctx) { 
		super(ctx, "idiomas"); 
	}
	
}
