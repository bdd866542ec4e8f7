package com.drarirel.drarirel.shared.services.firebase;

/**
 * Called on the main thread before and after PrepareDebugFilesTask builds the debug archive.
 */
public interface IPrepareDebugFilesTaskCallback {
    void onStartCompression();
    void onEndCompression(String archivePath);
}
