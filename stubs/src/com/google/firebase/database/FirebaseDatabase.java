/*
 * Stand-in for FirebaseDatabase of firebase-database (Firebase Realtime Database), which needs
 * Google's servers and a FirebaseApp configured from google-services.json. This one keeps the
 * whole database in memory for the life of the process: a tree of JSON values (Gson) under
 * '/'-separated paths. No FirebaseApp is needed.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final JsonObject root = new JsonObject();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    /**
     * A copy of the value at the path, or null when nothing is stored there.
     */
    synchronized JsonElement read(String[] path) {
        JsonElement node = root;
        for (String key : path) {
            if (!(node instanceof JsonObject)) {
                return null;
            }
            node = ((JsonObject) node).get(key);
        }
        return node == null || node.isJsonNull() ? null : node.deepCopy();
    }

    /**
     * Stores the value at the path, creating the parents on the way; a null value removes the
     * node. A value stored where a parent is needed is replaced by the parent, as in Firebase.
     */
    synchronized void write(String[] path, JsonElement value) {
        if (path.length == 0) {
            for (String key : root.keySet().toArray(new String[0])) {
                root.remove(key);
            }
            if (value instanceof JsonObject) {
                for (String key : ((JsonObject) value).keySet()) {
                    root.add(key, ((JsonObject) value).get(key));
                }
            }
            return;
        }
        JsonObject parent = root;
        for (int i = 0; i < path.length - 1; i++) {
            JsonElement next = parent.get(path[i]);
            if (!(next instanceof JsonObject)) {
                if (value == null) {
                    return;
                }
                next = new JsonObject();
                parent.add(path[i], next);
            }
            parent = (JsonObject) next;
        }
        String key = path[path.length - 1];
        if (value == null || value.isJsonNull()) {
            parent.remove(key);
        } else {
            parent.add(key, value);
        }
    }
}
