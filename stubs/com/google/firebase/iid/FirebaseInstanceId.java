/*
 * Stand-in for Firebase Instance ID (a push service): the push token, made on the device (a random
 * UUID) and kept in the app's SharedPreferences "firebase_iid" until deleteInstanceId().
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String TOKEN = "token";

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
    }

    /**
     * The running application's instance; like the real one it takes no context, so it finds the
     * application through ActivityThread.
     */
    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(TOKEN, token).apply();
            }
            return token;
        }
    }

    public void deleteInstanceId() throws IOException {
        prefs.edit().remove(TOKEN).apply();
    }
}
