/*
 * Stand-in for FirebaseInstanceId of firebase-iid, which gets its token from Google's servers
 * through a FirebaseApp configured from google-services.json. This one makes a random token the
 * first time it is asked and keeps it in the application's shared preferences, so the token stays
 * the same for the life of the install. No FirebaseApp is needed.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.StandInAppContext;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * An instance id and a secret part joined by ':', both URL-safe base64.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = StandInAppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = randomText(8) + ":" + randomText(105);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String randomText(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
