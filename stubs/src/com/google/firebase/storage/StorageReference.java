/*
 * Stand-in for StorageReference of firebase-storage (see FirebaseStorage). A '/'-separated path
 * to one stored file or folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.StandInAppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * The path may hold several '/'-separated names; empty names are dropped.
     */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (name.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(name);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    /**
     * Copies the content behind the uri (file or content uri) into storage at this path, in the
     * background. Success or failure reaches the task's listeners on the main thread.
     */
    public UploadTask putFile(final Uri uri) {
        final File target = storage.fileFor(path);
        UploadTask task = new UploadTask();
        task.run(new StorageTask.Work<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot run() throws Exception {
                InputStream in = StandInAppContext.get().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new FileNotFoundException("cannot read " + uri);
                }
                File parent = target.getParentFile();
                if (!parent.exists() && !parent.mkdirs()) {
                    in.close();
                    throw new IOException("cannot create " + parent);
                }
                copy(in, new FileOutputStream(target));
                return new UploadTask.TaskSnapshot();
            }
        });
        return task;
    }

    /**
     * Copies the file stored at this path into the destination, in the background. Fails when
     * nothing is stored at this path.
     */
    public FileDownloadTask getFile(final File destinationFile) {
        final File source = storage.fileFor(path);
        FileDownloadTask task = new FileDownloadTask();
        task.run(new StorageTask.Work<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot run() throws Exception {
                if (!source.isFile()) {
                    throw new FileNotFoundException("Object does not exist at location " + path);
                }
                copy(new FileInputStream(source), new FileOutputStream(destinationFile));
                return new FileDownloadTask.TaskSnapshot();
            }
        });
        return task;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
