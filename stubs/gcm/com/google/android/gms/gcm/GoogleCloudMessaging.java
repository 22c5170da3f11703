package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client class, which no registry here serves. Only the
 * members the app calls: register gives this install one registration id (kept in its own
 * preferences), getMessageType reads the type of an incoming c2dm RECEIVE intent.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        SharedPreferences sp = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = sp.getString("regid", null);
        if (id == null) {
            id = "stand-in-" + UUID.randomUUID();
            sp.edit().putString("regid", id).commit();
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
