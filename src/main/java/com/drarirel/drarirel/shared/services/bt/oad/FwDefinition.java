/*
 * Looks up the newest firmware version and its directory in string-array resources, choosing the
 * dosimeter or cradle lists by a flag, and keeps them in plain fields with getters and setters.
 * Both fields stay null when the context or its resources are null, or when either array is empty.
 * isAsset starts true in every case.
 */
package com.drarirel.drarirel.shared.services.bt.oad;

import android.content.Context;
import android.content.res.Resources;

import com.drarirel.drarirel.R;

public class FwDefinition {
    private String fwVersion;
    private String fwDirectory;
    private boolean isAsset;

    // Picks the last listed firmware version and directory for the dosimeter or the cradle
    public FwDefinition(Context context, boolean drarirel) {
        // Set before any null checks, so isAsset is true even when no version or directory is
        // found.
        isAsset = true;

        if (context != null) {
            Resources resources = context.getResources();

            if (resources != null) {
                String[] versions;
                String[] directories;

                // A false flag selects the cradle arrays and a true flag selects the dosimeter
                // arrays.
                if (!drarirel) {
                    versions = resources.getStringArray(R.array.fw_cradle_versions);
                    directories = resources.getStringArray(R.array.fw_cradle_directories);
                } else {
                    versions = resources.getStringArray(R.array.fw_versions);
                    directories = resources.getStringArray(R.array.fw_directories);
                }

                if (versions != null && directories != null) {
                    if ((versions.length > 0)
                            && (directories.length > 0)) {
                        // Each array's last entry is taken on its own, so the lengths need not
                        // match: with 3 versions and 2 directories, versions[2] pairs with
                        // directories[1].
                        fwVersion = versions[versions.length - 1];
                        fwDirectory = directories[directories.length - 1];
                    }

                }

            }

        }

    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getFwDirectory() {
        return fwDirectory;
    }

    public void setFwDirectory(String fwDirectory) {
        this.fwDirectory = fwDirectory;
    }

    public boolean isAsset() {
        return isAsset;
    }

    /**
     * Besides the constructor, only this setter changes isAsset.
     */
    public void setAsset(boolean asset) {
        isAsset = asset;
    }
}
