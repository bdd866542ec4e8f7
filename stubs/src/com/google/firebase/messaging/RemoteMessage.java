/*
 * Stand-in for RemoteMessage of firebase-messaging (see FirebaseMessagingService): one push
 * message, made from the extras of the intent that delivered it. The "from" extra names the
 * sender; every other string extra is an entry of the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String EXTRA_FROM = "from";

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(EXTRA_FROM);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!EXTRA_FROM.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    /**
     * The data payload; empty, never null, when the message carried none.
     */
    public Map<String, String> getData() {
        return data;
    }
}
