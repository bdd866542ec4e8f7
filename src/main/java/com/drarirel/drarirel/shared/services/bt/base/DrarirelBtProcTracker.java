/*
 * Keeps Bluetooth processing state in SharedPreferences: per-device timestamps, counters and the
 * last dosimeter reading, keyed by device address, plus global flags, intervals and an adjust
 * rate. Every accessor goes through getSharedPref, so what one logged-in user wrote is not read
 * back after the login changes. Setters write synchronously with commit, and several per-address
 * setters also record the change through DrarirelLogger. Getters return either a fixed constant or
 * a ServiceSettings default when the context, the preferences or the key is missing. Most
 * per-device keys are a key constant, an underscore and the address; last activity uses the bare
 * address as its key.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.ServiceSettings;
import com.drarirel.drarirel.shared.services.ServiceSettingsData;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Has no instance state; every value lives in the per-user preference file, so callers on
 * different threads and components share the same stored values.
 */
public final class DrarirelBtProcTracker {

    private static final String TAG = DrarirelBtProcTracker.class.getSimpleName();

    private static final String KEY_LAST_HOURLY_RECORD =
            "cc39be79531cc0513cff153b2f2cf36d";

    private static final String KEY_HIGH_PRIORITY =
            "03d276df69d0830b3002e93238d4eb89";

    /**
     * Per-device keys built from this constant take the form of the constant, an underscore and
     * the address, as with the other address-scoped keys below.
     */
    private static final String KEY_FAILED_CONNECTION =
            "FAILED_CONNECTIONS";

    private static final String KEY_IGNORE_SCAN_FAILURE =
            "263507e676b2619b661fb0b7729fe5ad";

    private static final String KEY_IGNORE_DEVICE_IDLE =
            "b80395cac94b84fa246350c96fadce97";

    private static final String KEY_IGNORE_CONNECTION_FAILURE =
            "0b27f7a9bc3668cc6408c53905e32423";

    private static final String KEY_LAST_DOSIMETER_INFO_UPDATE =
            "57db0901a448b49d97258b08a6bf6b16";

    private static final String KEY_LAST_DOSAGE_RECORD =
            "2d760888e2d2dfbbae29019c2ee6e396";

    private static final String KEY_SOCKET_DOSAGE_INTERVAL_FG =
            "d3c68f6a92a44c2a7ff0ddab710c077a";

    private static final String KEY_SOCKET_DOSAGE_INTERVAL_BG =
            "2d624e90d6a2bfe8135fa8abc5481813";

    private static final String KEY_LAST_DOSIMETER_DATA =
            "ef9d519fa8111953ae5e447c737a4270";

    private static final String KEY_DOSAGE_INTERVAL_ADJUST_RATE =
            "69b29819174529594dad6aa02632bfa2";
    private static final String KEY_SWITCH_NOW_SCREEN_PROTOCOLS =
            "a9f5ebc770b4ceb02cebd3339f8087eb";

    private static final String KEY_TIME_DOSIMETER_INVALID =
            "106d8bbe74d74ce78d11320dcb43b136";

    private static final String KEY_DOSIMETER_POWER_RESOLVE_COUNTER =
            "b328dfed3c22ffc07e42c7392dd15347";


    /**
     * Logging is skipped when no DrarirelLogger instance is available, so a missing logger never
     * stops a read or write.
     */
    private static final void writeLog(final Context context, final String classId, final String msg) {
        DrarirelLogger drarirelLogger = DrarirelLogger.getInstance(context);
        if (drarirelLogger != null) {
            drarirelLogger.write(classId, msg);
        }
    }

    // Preferences are kept per logged-in user ("0" when nobody is logged in)
    private static final SharedPreferences getSharedPref(final Context context) {
        LoginResponse loginInfo = UserDataUtils.getLoginResponse(context);
        // Context.getSharedPreferences caches one instance per file name in the process, so
        // calling this helper on every access reuses the same object for a given user.
        return context.getSharedPreferences(
               "b76a473847a217c97313e923484291a0_" + (loginInfo != null ? loginInfo.ID : "0"), Context.MODE_PRIVATE);
    }

    /**
     * Starts from a freshly built ServiceSettingsData and swaps in the ServiceSettings data only
     * when that singleton exists; callers read fields straight from the result.
     */
    private static final ServiceSettingsData getDeviceDefaults(final Context context) {
        ServiceSettingsData def =  new ServiceSettingsData();
        ServiceSettings serviceSettings = ServiceSettings.getInstance(context);
        if (serviceSettings != null) {
            def = serviceSettings.getData();
        }
        return def;
    }

    /**
     * Unlike the other per-device values, this one is stored under the address itself with no key
     * prefix. A null context or address returns before anything is written or logged.
     */
    public static final void setLastActivity(final Context context, final String address, final long lastEvent) {
        if (context == null)
            return;

        if (address == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(address, lastEvent);
                // commit writes to disk on the calling thread and its boolean result is ignored,
                // here and in every other setter in this class.
                editor.commit();
            }
        }

        // Logged even when the preferences or editor were null and nothing was written.
        writeLog(context, TAG,
                "setLastActivity address=" + address +
                ", time=" + Long.toString(lastEvent));
    }

    /**
     * Falls back to the current GMT time from AppData both on null input and when nothing is
     * stored. For example, a device never recorded reads as active just now, so the time elapsed
     * since its last activity comes out near zero.
     */
    public static final long getLastActivity(final Context context, final String address) {
        final AppData appData = AppData.getInstance();
        long result = appData.getCurrentGmtTime();

        if (context == null)
            return result;

        if (address == null)
            return result;

        SharedPreferences preferences = getSharedPref(context);
        if (preferences != null) {
            // getCurrentGmtTime is read a second time for the default, so the fallback can be
            // slightly later than the value taken above.
            result = preferences.getLong(address, appData.getCurrentGmtTime());
        }

        writeLog(context, TAG,
                "getLastActivity address=" + address +
                ", time=" + Long.toString(result));

        return result;
    }

    public static final void setLastHourlyRecordTime(final Context context, final String address, final long lastHourlyRecordTime) {
        if (context == null)
            return;

        if (address == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(KEY_LAST_HOURLY_RECORD + "_" + address, lastHourlyRecordTime);
                editor.commit();
            }

        }
        writeLog(context, TAG,
                "setLastHourlyRecordTime address=" + address +
                        ", time=" + Long.toString(lastHourlyRecordTime));
    }

    /**
     * Returns 0 when the input is null or nothing is stored, so callers see 0 as never recorded
     * rather than as now.
     */
    public static final long getLastHourlyRecordTime(final Context context, final String address) {
        long result = 0;

        if (context == null)
            return result;

        if (address == null)
            return result;

        SharedPreferences preferences = getSharedPref(context);
        if (preferences != null) {
            result = preferences.getLong(KEY_LAST_HOURLY_RECORD + "_" + address, 0);
        }
        writeLog(context, TAG,
                "getLastHourlyRecordTime address=" + address +
                        ", time=" + Long.toString(result));

        return result;
    }

    /**
     * The count is replaced, not added to; an increment needs a getFailedConnections call followed
     * by this one, and the pair is not atomic.
     */
    public static final void setFailedConnections(final Context context, final String address, final int count) {
        if (context == null)
            return;

        if (address == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt(KEY_FAILED_CONNECTION + "_" + address, count);
                editor.commit();
            }
        }

        writeLog(context, TAG,
                "setFailedConnections address=" + address +
                        ", count=" + count);
    }



    /**
     * Returns 0 for null input or an address that has no stored count.
     */
    public static final int getFailedConnections(final Context context, final String address) {
        int result = 0;
        if (context == null)
            return result;

        if (address == null)
            return result;

        SharedPreferences preferences = getSharedPref(context);
        if (preferences != null) {
            result = preferences.getInt(KEY_FAILED_CONNECTION + "_" + address, 0);
        }

        writeLog(context, TAG,
                "getFailedConnections address=" + address +
                        ", count=" + result);

        return result;
    }

    /**
     * A single global flag rather than a per-address value, and unlike the per-device setters it
     * writes no log entry.
     */
    public static final void setHighPriorityConnection (final Context context, final boolean highPriority) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(KEY_HIGH_PRIORITY, highPriority);
        editor.commit();
    }

    /**
     * Reads false when nothing is stored or the context or preferences are missing.
     */
    public static final boolean isHighPriorityConnection (final Context context) {
        if (context == null)
            return false;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return false;
        }

        return pref.getBoolean(KEY_HIGH_PRIORITY, false);
    }

    public static final void setIgnoreScanFailure (final Context context, final boolean ignoreScanFailure) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(KEY_IGNORE_SCAN_FAILURE, ignoreScanFailure);
        editor.commit();
    }

    /**
     * Returns true on a null context or missing preferences, even when the ServiceSettings default
     * is false. Otherwise the stored flag wins, and the device default applies only while none has
     * been saved.
     */
    public static final boolean shouldIgnoreScanFailure(final Context context) {
        if (context == null)
            return true;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return true;
        }

        ServiceSettingsData def = getDeviceDefaults(context);
        return pref.getBoolean(KEY_IGNORE_SCAN_FAILURE, def.IGNORE_SCAN_FAILURE);
    }

    public static final void setIgnoreConnectionFailure (final Context context, final boolean ignoreConnFailure) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(KEY_IGNORE_CONNECTION_FAILURE, ignoreConnFailure);
        editor.commit();
    }

    /**
     * Same fallback order as shouldIgnoreScanFailure: true when the context or preferences are
     * missing, then the stored flag, then IGNORE_CONNECTION_FAILURE from the device defaults.
     */
    public static final boolean shouldIgnoreConnectionFailure(final Context context) {
        if (context == null)
            return true;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return true;
        }

        ServiceSettingsData def = getDeviceDefaults(context);
        return pref.getBoolean(KEY_IGNORE_CONNECTION_FAILURE, def.IGNORE_CONNECTION_FAILURE);
    }


    public static final void setIgnoreDeviceIdle (final Context context, final boolean ignoreDeviceIdle) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(KEY_IGNORE_DEVICE_IDLE, ignoreDeviceIdle);
        editor.commit();
    }

    /**
     * Same fallback order: true without a context or preferences, then the stored flag, then
     * IGNORE_DEVICE_IDLE from the device defaults.
     */
    public static final boolean shouldIgnoreDeviceIdle(final Context context) {
        if (context == null)
            return true;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return true;
        }

        ServiceSettingsData def = getDeviceDefaults(context);
        return pref.getBoolean(KEY_IGNORE_DEVICE_IDLE, def.IGNORE_DEVICE_IDLE);
    }

    public static final void setLastDosimeterInfoUpdate(final Context context, final String address, final long time) {
        if (context == null)
            return;

        if (address == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(KEY_LAST_DOSIMETER_INFO_UPDATE + "_" + address, time);
                editor.commit();
            }
        }
        // The log shows the time formatted with DateUtils rather than as raw milliseconds.
        writeLog(context, TAG,
                "setLastDosimeterInfoUpdate address=" + address +
                        ", time=" + DateUtils.millisToString(time, "yyyy/MM/dd HH:mm:ss"));
    }

    /**
     * Defaults to 0 for null input or a missing key, and logs that 0 through DateUtils formatting
     * as well.
     */
    public static final long getLastDosimeterInfoUpdate(final Context context, final String address) {
        long result = 0;

        if (context == null)
            return result;

        if (address == null)
            return result;

        SharedPreferences preferences = getSharedPref(context);
        if (preferences != null) {
            result = preferences.getLong(KEY_LAST_DOSIMETER_INFO_UPDATE + "_" + address, 0);
        }

        writeLog(context, TAG,
                "getLastDosimeterInfoUpdate address=" + address +
                        ", time=" + DateUtils.millisToString(result, "yyyy/MM/dd HH:mm:ss"));

        return result;
    }

    /**
     * Logs only after a successful editor call, inside the block, unlike the setters above that
     * log whatever happens.
     */
    public static final void setLastDosageRecordTime(final Context context, final String address, final long lastDosageRecordTime) {
        if (context == null)
            return;

        if (address == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(KEY_LAST_DOSAGE_RECORD + "_" + address, lastDosageRecordTime);
                editor.commit();
                writeLog(context, TAG,
                        "setLastDosageRecordTime address=" + address +
                                ", time=" + DateUtils.millisToString(lastDosageRecordTime, "yyyy/MM/dd HH:mm:ss"));
            }
        }
    }

    /**
     * The current GMT time is returned only when the context, address or preferences are null.
     * Once the preferences exist, a missing key yields 0, so a device with no dosage record
     * returns 0 rather than now.
     */
    public static final long getLastDosageRecordTime(final Context context, final String address) {
        long result = AppData.getInstance().getCurrentGmtTime();

        if (context != null && address != null) {
            SharedPreferences preferences = getSharedPref(context);
            if (preferences != null) {
                result = preferences.getLong(KEY_LAST_DOSAGE_RECORD + "_" + address, 0);
            }
        }

        // Logs on every path, including a null context, which is passed unchanged to writeLog.
        writeLog(context, TAG,
                "getLastDosageRecordTime address=" + address +
                        ", time=" + DateUtils.millisToString(result, "yyyy/MM/dd HH:mm:ss"));

        return result;
    }

    public static final void setFgDosageInterval(final Context context, final long interval) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putLong(KEY_SOCKET_DOSAGE_INTERVAL_FG, interval);
        editor.commit();
    }

    /**
     * The fixed 4000 returned without a context or preferences is independent of
     * SOCKET_DOSAGE_INTERVAL_FG, which applies only when preferences exist but hold no value.
     */
    public static final long getFgDosageInterval(final Context context) {
        if (context == null)
            return 4000L;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return 4000L;
        }

        ServiceSettingsData def = getDeviceDefaults(context);
        return pref.getLong(KEY_SOCKET_DOSAGE_INTERVAL_FG, def.SOCKET_DOSAGE_INTERVAL_FG);
    }

    public static final void setBgDosageInterval(final Context context, final long interval) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putLong(KEY_SOCKET_DOSAGE_INTERVAL_BG, interval);
        editor.commit();
    }

    /**
     * Same pattern as the foreground interval, with a fixed fallback of 180000 and
     * SOCKET_DOSAGE_INTERVAL_BG as the device default.
     */
    public static final long getBgDosageInterval(final Context context) {
        if (context == null)
            return 180000L;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return 180000L;
        }

        ServiceSettingsData def = getDeviceDefaults(context);
        return pref.getLong(KEY_SOCKET_DOSAGE_INTERVAL_BG, def.SOCKET_DOSAGE_INTERVAL_BG);
    }

    /**
     * The address is not null-checked; Java string concatenation turns a null address into the
     * text null, so it maps to its own entry. The data is stored as Gson JSON, and a null object
     * becomes the JSON text null.
     */
    public static final void setLastDosimeterData(final Context context, final String address, final LocalDosimeterData dosimeterData) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putString(KEY_LAST_DOSIMETER_DATA + "_" + address, new Gson().toJson(dosimeterData));
        editor.commit();
    }

    /**
     * Removing the entry makes getLastDosimeterData return null for that address afterwards.
     */
    public static final void clearLastDosimeterData(final Context context, final String address) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.remove(KEY_LAST_DOSIMETER_DATA + "_" + address);
        editor.commit();
    }


    /**
     * A missing entry reads as an empty string and yields null. A stored JSON null is non-empty
     * text, goes through fromJson and also yields null, so a saved null reads back as null.
     */
    public static final LocalDosimeterData getLastDosimeterData(final Context context, final String address) {
        LocalDosimeterData result = null;

        if (context == null)
            return result;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return result;
        }

        String storedJson = pref.getString(KEY_LAST_DOSIMETER_DATA + "_" + address, "");
        if (storedJson.length() > 0) {
            // The TypeToken names a non-generic class here, so it resolves to the same type as
            // LocalDosimeterData.class.
            Type dosimeterListType = new TypeToken<LocalDosimeterData>() {}.getType();
            LocalDosimeterData dosimeterData = new Gson().fromJson(storedJson, dosimeterListType);
            result = dosimeterData;
        }

        return result;
    }

    public static final void setDosageIntervalAdjustRate(final Context context, final double interval) {
        if (context == null)
            return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        // Doubles are stored as their raw long bits
        editor.putLong(KEY_DOSAGE_INTERVAL_ADJUST_RATE, Double.doubleToRawLongBits(interval));
        editor.commit();
    }

    public static final double getDosageIntervalAdjustRate(final Context context) {
        if (context == null)
            return 2.50;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return 2.50;
        }

        ServiceSettingsData def = getDeviceDefaults(context);
        // The default is encoded with doubleToLongBits while the setter uses doubleToRawLongBits;
        // both decode through longBitsToDouble and differ only for NaN payloads. For example, 2.5
        // encodes to the bits 0x4004000000000000 and decodes back to 2.5. Without a context or
        // preferences the fixed 2.50 is returned.
        return Double.longBitsToDouble(pref.getLong(KEY_DOSAGE_INTERVAL_ADJUST_RATE, Double.doubleToLongBits(def.DOSAGE_INTERVAL_ADJUST_RATE)));
    }

    /**
     * Stores the flag despite the verb-like name; shouldSwitchNowScreenProtocols reads it back.
     */
    public static final void switchNowScreenProtocols(final Context context, final boolean enabled) {
        if (context == null) return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(KEY_SWITCH_NOW_SCREEN_PROTOCOLS, enabled);
        editor.commit();
    }

    /**
     * Defaults to true in every fallback case, and no ServiceSettings default is consulted.
     */
    public static final boolean shouldSwitchNowScreenProtocols(final Context context) {
        if (context == null) return true;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return true;
        }

        return pref.getBoolean(KEY_SWITCH_NOW_SCREEN_PROTOCOLS, true);
    }

    /**
     * Stores the timestamp without logging; clearTimeDosimeterPowerInvalid removes it again.
     */
    public static final void setTimeDosimeterPowerInvalid(final Context context, final String address, final long timeMs) {
        if (context == null) return;

        if (address == null) return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(KEY_TIME_DOSIMETER_INVALID + "_" + address, timeMs);
                editor.commit();
            }
        }
    }

    public static final long getTimeDosimeterPowerInvalid(final Context context, final String address) {
        long result = 0;

        if (context == null) return result;

        if (address == null) return result;

        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return result;
        }

        // A missing key defaults to System.currentTimeMillis, the device clock, not AppData's GMT
        // time. An address never marked invalid therefore reads as invalid since now, while null
        // input returns 0.
        result = pref.getLong(KEY_TIME_DOSIMETER_INVALID + "_" + address, System.currentTimeMillis());

        return result;
    }

    /**
     * After removal the getter falls back to the current time again, not to 0.
     */
    public static final void clearTimeDosimeterPowerInvalid(final Context context, final String address) {
        if (context == null) return;

        if (address == null) return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.remove(KEY_TIME_DOSIMETER_INVALID + "_" + address);
                editor.commit();
            }
        }
    }

    public static final void setDosimeterPowerResolveCounter(final Context context, final String address, final int counter) {
        if (context == null) return;
        if (address == null) return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt(KEY_DOSIMETER_POWER_RESOLVE_COUNTER + "_" + address, counter);
                editor.commit();
            }
        }
    }

    /**
     * Returns 0 for null input or a missing key, which is the same as the state after
     * clearDosimeterPowerResolveCounter.
     */
    public static final int getDosimeterPowerResolveCounter(final Context context, final String address) {
        int result = 0;
        if (context == null) return result;
        if (address == null) return result;
        final SharedPreferences pref = getSharedPref(context);
        if (pref == null) {
            return result;
        }
        result = pref.getInt(KEY_DOSIMETER_POWER_RESOLVE_COUNTER + "_" + address, 0);
        return result;
    }

    public static final void clearDosimeterPowerResolveCounter(final Context context, final String address) {
        if (context == null) return;

        if (address == null) return;

        final SharedPreferences pref = getSharedPref(context);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.remove(KEY_DOSIMETER_POWER_RESOLVE_COUNTER + "_" + address);
                editor.commit();
            }
        }
    }

}
