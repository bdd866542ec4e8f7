/*
 * Stand-in for FileDownloadTask of firebase-storage (see FirebaseStorage and StorageTask): the
 * copy of one stored file into a local file.
 */
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    /**
     * Handed to the success listeners once the local file holds the stored content.
     */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
