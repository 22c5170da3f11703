/*
 * Specialises ActiveRecord with the fixed name "registro_origen_entero", passing the given Context
 * to its constructor.
 */
package com.jalsatec.users.database.models;

import android.content.Context;

import com.jalsatec.users.database.ActiveRecord;

public class RegistroOrigenEntero extends ActiveRecord {
    public RegistroOrigenEntero(Context context) {
        super(context, "registro_origen_entero");
    }
}
