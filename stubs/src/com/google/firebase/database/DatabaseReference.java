/*
 * Stand-in for DatabaseReference of firebase-database (see FirebaseDatabase). A path into the
 * in-memory tree. Values are written as Gson JSON trees; listeners hear back on the main thread,
 * as with Firebase.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private static final Gson GSON = new Gson();

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        if (path != null) {
            for (String key : path.split("/")) {
                if (key.length() > 0) {
                    keys.add(key);
                }
            }
        }
        return keys.toArray(new String[0]);
    }

    /**
     * The path may hold several '/'-separated keys.
     */
    public DatabaseReference child(String pathString) {
        String[] sub = split(pathString);
        String[] full = new String[path.length + sub.length];
        System.arraycopy(path, 0, full, 0, path.length);
        System.arraycopy(sub, 0, full, path.length, sub.length);
        return new DatabaseReference(database, full);
    }

    /**
     * Stores the object's public fields (or the value itself for strings, numbers, booleans, maps
     * and lists) at this path, replacing what was there. Null removes the node.
     */
    public void setValue(Object value) {
        database.write(path, value == null ? null : GSON.toJsonTree(value));
    }

    /**
     * The listener gets, once, on the main thread, what is stored here at the time of delivery,
     * so a write issued right after this call is already seen.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(database.read(path)));
            }
        });
    }
}
