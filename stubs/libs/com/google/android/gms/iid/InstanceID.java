// Stand-in for com.google.android.gms.iid.InstanceID (Google Cloud Messaging instance IDs, not served by any
// registry). Only what RegisterDeviceIntentService calls: getInstance(Context) and getToken(senderId, scope).
// The token belongs to this install: it is made once per sender and scope from random bytes and kept in the
// app's SharedPreferences, so it stays the same until the app's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid.stand-in";
    private static final String KEY_ID = "instance_id";

    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    /**
     * Returns this install's token for the sender and scope, made on first use.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = getId() + ":" + randomString(105);
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    private String getId() {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomString(8);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
