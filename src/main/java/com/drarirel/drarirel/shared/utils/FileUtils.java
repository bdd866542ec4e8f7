package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Utility class for helping with Files and Uris
 */

public class FileUtils {

    public static final Uri getUriFromFile(Context context, File file) {
        // The authority must match a FileProvider declared in the manifest; otherwise
        // getUriForFile throws.
        return FileProvider.getUriForFile(context, "com.drarirel.dosimeapp.provider", file);
    }
}
