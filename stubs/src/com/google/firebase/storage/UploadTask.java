/*
 * Stand-in for UploadTask of firebase-storage (see FirebaseStorage and StorageTask): the copy of
 * one file into storage.
 */
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    /**
     * Handed to the success listeners once the file is stored.
     */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
