package com.drarirel.drarirel.shared.services;

import android.content.Context;
import android.os.Build;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Names this device's service configuration and finds the bundled property files that apply to
 * it. Files live in the assets folder SETTINGS_ASSET_DIR and are applied in the listed order:
 * default.properties, then <MANUFACTURER>.properties, then <CFG NAME ALL CAPS>.properties.
 */
public final class ServiceSettingsUtil {

    private static final String TAG = "ServiceSettingsUtil";

    public static final String SETTINGS_ASSET_DIR = "service_settings";
    private static final String DEFAULT_FILE = "default";
    private static final String FILE_SUFFIX = ".properties";

    private static final void writeLog(Context context, String msg) {
        if (context == null) {
            return;
        }

        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null) {
            logger.write(TAG, msg);
        }
    }

    /**
     * Manufacturer and model as the system reports them, e.g. "samsung SM-G930F". A model that
     * already starts with the manufacturer is used alone, e.g. "Google Pixel 3".
     */
    public static final String getUnformattedCfgName(Context context) {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String model = Build.MODEL != null ? Build.MODEL.trim() : "";

        String name;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            name = model;
        } else {
            name = manufacturer + " " + model;
        }

        writeLog(context, "getUnformattedCfgName=" + name);
        return name;
    }

    /**
     * The unformatted name in capitals with every run of characters other than letters and digits
     * turned into one "_", e.g. "samsung SM-G930F" gives "SAMSUNG_SM_G930F". The result is safe as
     * a database key and a file name.
     */
    public static final String getCfgNameAllCaps(Context context) {
        return formatName(getUnformattedCfgName(context));
    }

    private static final String formatName(String name) {
        return name.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_");
    }

    /**
     * The bundled property files for this device, general first. Only files present in the assets
     * are listed; the list is empty when there are none or the assets cannot be read.
     */
    public static final List<String> getPropertyFilesForDevice(Context context) {
        List<String> files = new ArrayList<>();

        if (context == null) {
            return files;
        }

        List<String> available;
        try {
            String[] assets = context.getAssets().list(SETTINGS_ASSET_DIR);
            available = assets != null ? Arrays.asList(assets) : new ArrayList<String>();
        } catch (IOException e) {
            e.printStackTrace();
            available = new ArrayList<>();
        }

        String manufacturer = formatName(Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "");
        String[] candidates = {
                DEFAULT_FILE + FILE_SUFFIX,
                manufacturer + FILE_SUFFIX,
                getCfgNameAllCaps(context) + FILE_SUFFIX
        };

        for (String candidate : candidates) {
            if (available.contains(candidate) && !files.contains(candidate)) {
                files.add(candidate);
            }
        }

        writeLog(context, "getPropertyFilesForDevice=" + files);
        return files;
    }
}
