/*
 * Decides where firmware definitions come from and builds the lists of them for the dosimeter and
 * the cradle. getFwConfigDirectory creates and returns a firmware folder under the app's folder on
 * external storage, or an empty string when storage permission is missing or a folder cannot be
 * made; the other helpers treat that empty string as no external config. When that folder holds a
 * settings.properties whose version is at least 129, definitions come from its comma-separated
 * lists, and only directories present on disk are kept. Otherwise they come from string arrays in
 * the app resources and are marked as assets. Each directory lookup may create folders and writes
 * a log line.
 */
package com.drarirel.drarirel.shared.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class FwConfigUtils {

    private static final String TAG = "FwConfigUtils";
    /**
     * Logging is skipped when the context is null or no logger instance is returned, so the
     * helpers can log before validating their context.
     */
    private static final void writeLog(Context context, String className, String msg) {

        if (context == null) {
            return;
        }

        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null) {
            logger.write(className, msg);
        }
    }


    /**
     * On API 21 and above the result is the runtime grant of WRITE_EXTERNAL_STORAGE; below that it
     * is true, and a null context gives false.
     */
    private static final boolean hasStoragePermission(Context context) {

        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        } else {
            return true;
        }
    }


    /**
     * Returns an absolute path of the form <external storage>/<app_name>/firmware, creating
     * missing folders with mkdirs; each failure logs an empty value and returns an empty string
     * rather than null, so callers test the length.
     */
    public static final String getFwConfigDirectory(Context context) {

        if (!hasStoragePermission(context)) {
            writeLog(context, TAG, "getFwConfigDirectory=");
            return "";
        }

        File masterFolder = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
        if (!masterFolder.exists()) {
            masterFolder.mkdirs();
        }

        // Re-checking existence catches a failed mkdirs, whose return value is not inspected.
        if (!masterFolder.exists()) {
            writeLog(context, TAG, "getFwConfigDirectory=");
            return "";
        }

        File fwFolder = new File(masterFolder.getAbsolutePath() + "/firmware");
        if (!fwFolder.exists()) {
            fwFolder.mkdirs();
        }

        if (!fwFolder.exists()) {
            writeLog(context, TAG, "getFwConfigDirectory=");
            return "";
        }

        writeLog(context, TAG, "getFwConfigDirectory=" + fwFolder.getAbsolutePath());

        return fwFolder.getAbsolutePath();
    }


    /**
     * True only when the firmware folder exists, contains settings.properties, and its version
     * property parses to 129 or more; a missing version defaults to 0, so version=130 qualifies
     * while version=128, a missing version or version=abc falls back to assets.
     */
    private static final boolean hasExternalFwDefinition(Context context) {

        String fwDirectory = getFwConfigDirectory(context);
        if (fwDirectory.length() <= 0) {
            return false;
        }

        File f = new File(fwDirectory + "/settings.properties");
        if (!f.exists()) {
            return false;
        }

        Properties props = loadConfig(context);
        int version;
        try {
            version = Integer.parseInt(props.getProperty("version", "0"));
        } catch (NumberFormatException e) {
            return false;
        }

        return (version >= 129);
    }


    /**
     * fileName is resolved relative to the firmware folder, so an entry fw1 checks <firmware>/fw1.
     */
    private static final boolean fwFileExists(Context context, String fileName) {

        String fwDirectory = getFwConfigDirectory(context);
        if (fwDirectory.length() <= 0) {
            return false;
        }

        File file = new File(fwDirectory + "/" + fileName);
        return (file.exists());
    }


    /**
     * Returns a Properties object in every case, empty when there is no firmware folder, no
     * settings file, or reading fails; read errors are only printed.
     */
    private static final Properties loadConfig(Context context) {

        Properties props = new Properties();

        String fwDirectory = getFwConfigDirectory(context);
        if (fwDirectory.length() <= 0) {
            return props;
        }

        File propFile = new File(fwDirectory + "/settings.properties");
        if (propFile.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(propFile);
                props.load(fis);
                fis.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return props;
    }



    /**
     * Splits on commas and strips every double quote, so a value written as "1.0","1.1" yields 1.0
     * and 1.1; whitespace is not trimmed, and String.split drops trailing empty entries, so a,b,
     * yields two elements. A null props, missing key or empty value yields an empty array.
     */
    private static final String[] getStringArrayFromCfg(Properties props, String key) {

        String[] values = new String[0];

        if (props == null) {
            return values;
        }

        String prop = props.getProperty(key);
        if (prop == null || prop.length() <= 0) {
            return values;
        }

        String[] sArray = prop.split(",");
        values = new String[sArray.length];

        for (int i = 0; i < sArray.length; i++) {
            values[i] = sArray[i].replaceAll("\"", "");
        }

        return values;
    }



    /**
     * Because external firmware is allowed we have to check if it is available
     * before trying to load from assets.
     */
    public static final List<FwDefinition> getDosimeterFwDefinitions(Context context) {

        List<FwDefinition> fwDefs = new ArrayList<>();

        if (context == null) {
            return fwDefs;
        }

        boolean hasExternalDefinition = hasExternalFwDefinition(context);
        writeLog(context, TAG, "hasExternalFwDefinition=" + hasExternalDefinition);

        String[] directories;
        String[] fwVersions;

        if (hasExternalDefinition) {

            //load it from disk
            Properties props = loadConfig(context);
            String fwDirectory = getFwConfigDirectory(context);

            directories = getStringArrayFromCfg(props, "fw_directories");
            fwVersions = getStringArrayFromCfg(props, "fw_versions");

            // Entries are paired by index and stop at the shorter list, so three directories with
            // two versions give two definitions; a pair is kept only if its directory exists
            // inside the firmware folder.
            for (int i = 0; i < Math.min(directories.length, fwVersions.length); i++) {
                FwDefinition fwDef = new FwDefinition(context, true);
                fwDef.setFwVersion(fwVersions[i]);
                fwDef.setFwDirectory(fwDirectory + "/" + directories[i]);
                fwDef.setAsset(false);
                if (fwFileExists(context, directories[i])) {
                    fwDefs.add(fwDef);
                }
            }


        } else {

            //load it from assets
            Resources resources = context.getResources();
            // In the resource branch the directory is used unchanged as an asset path, and
            // fw_versions must have at least as many entries as fw_directories because it is
            // indexed by the directory count.
            directories = resources.getStringArray(R.array.fw_directories);
            fwVersions = resources.getStringArray(R.array.fw_versions);

            for (int i = 0; i < directories.length; i++) {
                FwDefinition fwDef = new FwDefinition(context, true);
                fwDef.setFwVersion(fwVersions[i]);
                fwDef.setFwDirectory(directories[i]);
                fwDef.setAsset(true);
                fwDefs.add(fwDef);
            }

        }

        return fwDefs;
    }


    /**
     * Because external firmware is allowed we have to check if it is available
     * before trying to load from assets.
     */
    public static final List<FwDefinition> getCradleFwDefinitions(Context context) {

        // Mirrors the dosimeter lookup with the fw_cradle_* keys and arrays and false as the
        // FwDefinition flag; there is no null-context check here, so the resource branch needs a
        // non-null context.
        List<FwDefinition> fwDefs = new ArrayList<>();

        boolean hasExternalDefinition = hasExternalFwDefinition(context);
        writeLog(context, TAG, "hasExternalFwDefinition=" + hasExternalDefinition);

        String[] directories;
        String[] fwVersions;

        if (hasExternalDefinition) {

            //load it from disk
            Properties props = loadConfig(context);
            String fwDirectory = getFwConfigDirectory(context);

            directories = getStringArrayFromCfg(props, "fw_cradle_directories");
            fwVersions = getStringArrayFromCfg(props, "fw_cradle_versions");

            for (int i = 0; i < Math.min(directories.length, fwVersions.length); i++) {
                FwDefinition fwDef = new FwDefinition(context, false);
                fwDef.setFwVersion(fwVersions[i]);
                fwDef.setFwDirectory(fwDirectory + "/" + directories[i]);
                fwDef.setAsset(false);
                if (fwFileExists(context, directories[i])) {
                    fwDefs.add(fwDef);
                }
            }


        } else {

            Resources resources = context.getResources();
            directories = resources.getStringArray((R.array.fw_cradle_directories));
            fwVersions = resources.getStringArray(R.array.fw_cradle_versions);

            for (int i = 0; i < directories.length; i++) {
                FwDefinition fwDef = new FwDefinition(context, false);
                fwDef.setFwVersion(fwVersions[i]);
                fwDef.setFwDirectory(directories[i]);
                fwDef.setAsset(true);
                fwDefs.add(fwDef);
            }

        }

        return fwDefs;
    }




    /**
     * Builds both lists and logs the version, directory and asset flag of each; each build
     * re-resolves the firmware folder, which may create it and adds further log lines.
     */
    public static final void checkFwCfgs(Context context) {

        writeLog(context, TAG, "checkFwCfgs");

        List<FwDefinition> dosimeterFwDefs = getDosimeterFwDefinitions(context);
        for (FwDefinition def : dosimeterFwDefs) {
            writeLog(context, TAG, "Dosimeter fwDefinition " + def.getFwVersion() + ", " + def.getFwDirectory() + ", " + def.isAsset());
        }

        List<FwDefinition> cradleFwDefs = getCradleFwDefinitions(context);
        for (FwDefinition def : cradleFwDefs) {
            writeLog(context, TAG, "Cradle fwDefinition " + def.getFwVersion() + ", " + def.getFwDirectory() + ", " + def.isAsset());
        }
    }
}
