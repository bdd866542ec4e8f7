/*
 * Stand-in for FirebaseStorage of firebase-storage (Cloud Storage for Firebase), which needs
 * Google's servers and a FirebaseApp configured from google-services.json. This one keeps the
 * stored files on the device, under files/firebase_storage of the running application, where
 * uploads are copied to and downloads are copied from. No FirebaseApp is needed.
 */
package com.google.firebase.storage;

import com.google.firebase.StandInAppContext;

import java.io.File;

public class FirebaseStorage {

    private static final String STORAGE_DIR = "firebase_storage";

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File fileFor(String path) {
        return new File(new File(StandInAppContext.get().getFilesDir(), STORAGE_DIR), path);
    }
}
