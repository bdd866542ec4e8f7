package com.drarirel.drarirel.shared.services;

import android.content.Context;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Process-wide service setting defaults for this device. They start from ServiceSettingsData and
 * are overridden by the bundled property files ServiceSettingsUtil finds, in their order, so a
 * model file wins over a manufacturer file, which wins over the default file.
 */
public final class ServiceSettings {

    private static final String TAG = ServiceSettings.class.getSimpleName();

    private static ServiceSettings instance;

    private final ServiceSettingsData data;

    /**
     * Null only without a context. The files are read once, on the first call with a context.
     */
    public static synchronized ServiceSettings getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ServiceSettings(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private ServiceSettings(Context context) {
        data = new ServiceSettingsData();

        List<String> files = ServiceSettingsUtil.getPropertyFilesForDevice(context);
        for (String file : files) {
            Properties props = new Properties();
            try {
                InputStream is = context.getAssets().open(ServiceSettingsUtil.SETTINGS_ASSET_DIR + "/" + file);
                props.load(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            writeLog(context, "applying " + file);
            apply(props);
        }
    }

    /**
     * Keys missing from props keep their current value. A value that does not parse as a number
     * throws NumberFormatException.
     */
    private void apply(Properties props) {
        data.IGNORE_SCAN_FAILURE = getBoolean(props, "IGNORE_SCAN_FAILURE", data.IGNORE_SCAN_FAILURE);
        data.IGNORE_CONNECTION_FAILURE = getBoolean(props, "IGNORE_CONNECTION_FAILURE", data.IGNORE_CONNECTION_FAILURE);
        data.IGNORE_DEVICE_IDLE = getBoolean(props, "IGNORE_DEVICE_IDLE", data.IGNORE_DEVICE_IDLE);

        String value = props.getProperty("SOCKET_DOSAGE_INTERVAL_FG");
        if (value != null) {
            data.SOCKET_DOSAGE_INTERVAL_FG = Long.parseLong(value.trim());
        }

        value = props.getProperty("SOCKET_DOSAGE_INTERVAL_BG");
        if (value != null) {
            data.SOCKET_DOSAGE_INTERVAL_BG = Long.parseLong(value.trim());
        }

        value = props.getProperty("DOSAGE_INTERVAL_ADJUST_RATE");
        if (value != null) {
            data.DOSAGE_INTERVAL_ADJUST_RATE = Double.parseDouble(value.trim());
        }
    }

    private static boolean getBoolean(Properties props, String key, boolean def) {
        String value = props.getProperty(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : def;
    }

    public ServiceSettingsData getData() {
        return data;
    }

    private static void writeLog(Context context, String msg) {
        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null) {
            logger.write(TAG, msg);
        }
    }
}
