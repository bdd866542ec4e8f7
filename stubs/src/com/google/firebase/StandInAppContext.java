/*
 * Part of the local stand-in for Firebase (firebase-database, firebase-storage, firebase-iid,
 * firebase-messaging), which needs Google's servers and a FirebaseApp set up from
 * google-services.json, neither of which exists here. The stand-in's getInstance() methods take no
 * context, so they find the running application through the framework's current ActivityThread.
 */
package com.google.firebase;

import android.content.Context;

public final class StandInAppContext {

    private StandInAppContext() {
    }

    /**
     * The application of this process; an IllegalStateException when none is running yet.
     */
    public static Context get() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context", e);
        }
        throw new IllegalStateException("no application context");
    }
}
