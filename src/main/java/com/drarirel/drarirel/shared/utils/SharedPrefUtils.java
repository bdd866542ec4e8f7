/*
 * Stores the app's settings, timestamps, counters and upload queues in one SharedPreferences file,
 * returning a fixed default for any key that was never written. Every write goes through a private
 * put helper that opens its own editor and commits it at once. Per-user keys are rebuilt on each
 * call from the login UserDataUtils reports at that moment, so the same getter can give a
 * different value after a login change. The three upload queues are JSON lists that are read
 * whole, changed in memory and written back whole, inside methods synchronized on this class so
 * that concurrent appends through these methods cannot drop each other's entries.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.APIPushAlertRequestBody;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.PairDosimeterRequestBody;
import com.drarirel.drarirel.shared.services.userdata.UserSyncManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Typed access to the app's shared preference file (R.string.shared_pref_key), stored under the
 * SharedPrefKey values. Per-device values use the key plus "_" plus the address; per-user values
 * use the key plus "_" plus the login ID ("0" when nobody is logged in). Lists are kept as JSON.
 * Nothing here writes to DrarirelLogger, because the logger reads its own flags from this class.
 */
public final class SharedPrefUtils {

    // Failed push counter per hourly record, key plus "_" plus dosimeter ID plus "_" plus timestamp
    private static final String KEY_FAILED_PUSH = "FAILED_PUSH";

    /**
     * Looked up by name on each call, and every accessor here goes through it, so all values share
     * one file. MODE_PRIVATE keeps the file readable by this app only.
     */
    private static final SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
    }

    // Same suffix rule as AlertUtils: the login ID, or "0" with no login
    private static final String userKey(final Context context, final SharedPrefKey key) {
        // The login is read on every call, not cached. Values written while logged out land under
        // the "0" suffix and are not seen once a user logs in. Example: with login ID 42 the key
        // is the enum value followed by "_42".
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        return key.getValue() + "_" + (loginResponse != null ? loginResponse.ID : "0");
    }

    private static final String addressKey(final SharedPrefKey key, final String address) {
        // The address is appended exactly as given, so two spellings of one address (upper and
        // lower case, say) make two separate keys. Keys made here are never removed by this class.
        return key.getValue() + "_" + address;
    }

    /**
     * commit writes synchronously and returns only once the file is written, so a value set here
     * is there for the next read, even from another process start. The boolean it returns is not
     * passed on to callers.
     */
    private static final void putBoolean(final Context context, final String key, final boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    private static final void putInt(final Context context, final String key, final int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    private static final void putLong(final Context context, final String key, final long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    private static final void putFloat(final Context context, final String key, final float value) {
        getPrefs(context).edit().putFloat(key, value).commit();
    }

    private static final void putString(final Context context, final String key, final String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * A missing value gives an empty list, never null.
     */
    private static final <T> List<T> getList(final Context context, final String key, final Type type) {
        // Passing null as the default lets a key that was never written be told apart from a
        // stored list.
        String json = getPrefs(context).getString(key, null);
        List<T> list = null;
        if (json != null) {
            // Gson turns the stored text "null" into null, and that happens when a null list was
            // saved, because toJson(null) gives "null".
            list = new Gson().fromJson(json, type);
        }
        // Both the never-written and the null cases end up here as a new empty ArrayList, which
        // callers can append to at once.
        return list != null ? list : new ArrayList<T>();
    }

    private static final void saveList(final Context context, final String key, final List<?> list) {
        // The whole list is written as one JSON string and replaces what was there. Nothing is
        // merged with the stored list.
        putString(context, key, new Gson().toJson(list));
    }

    // ---- login

    public static final boolean isLoggedIn(final Context context) {
        // Only delegates; login state is kept by UserDataUtils, not in a key of this class.
        return UserDataUtils.isLoggedIn(context);
    }

    /**
     * The stored (encrypted) username, or null.
     */
    public static final String getUsername(final Context context) {
        return getPrefs(context).getString(SharedPrefKey.USERNAME.getValue(), null);
    }

    /**
     * The stored (encrypted) password, or null.
     */
    public static final String getPassword(final Context context) {
        return getPrefs(context).getString(SharedPrefKey.PASSWORD.getValue(), null);
    }

    public static final List<String> getCookies(final Context context) {
        // The anonymous TypeToken subclass keeps the generic type List<String>, which erasure
        // would otherwise lose, so Gson builds the elements as strings.
        return getList(context, SharedPrefKey.COOKIES.getValue(), new TypeToken<List<String>>() {}.getType());
    }

    public static final void setCookies(final Context context, final List<String> cookies) {
        // Replaces the whole stored cookie list; to add a single cookie, read the list, change it
        // and save it.
        saveList(context, SharedPrefKey.COOKIES.getValue(), cookies);
    }

    public static final boolean isUserSessionOnGoing(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.USER_SESSION_ONGOING.getValue(), false);
    }

    public static final void setUserSessionOngoing(final Context context, final boolean ongoing) {
        putBoolean(context, SharedPrefKey.USER_SESSION_ONGOING.getValue(), ongoing);
    }

    public static final long getLastUserSessionUpdate(final Context context) {
        // 0 when never set, so a caller that subtracts this from the current time sees a session
        // that has been stale since the epoch.
        return getPrefs(context).getLong(SharedPrefKey.LAST_USER_SESSION_REFRESH.getValue(), 0);
    }

    public static final void setLastUserSessionUpdate(final Context context, final long time) {
        putLong(context, SharedPrefKey.LAST_USER_SESSION_REFRESH.getValue(), time);
    }

    /**
     * Defaults to UserSyncManager.WAIT_TIME_LONG (15 minutes).
     */
    public static final long getUserSessionWaitLong(final Context context) {
        // The default comes from UserSyncManager, so changing that constant changes the wait for
        // every user who never stored one.
        return getPrefs(context).getLong(SharedPrefKey.USER_SESSION_LONG_WAIT.getValue(), UserSyncManager.WAIT_TIME_LONG);
    }

    public static final void setUserSessionWaitLong(final Context context, final long waitMillis) {
        putLong(context, SharedPrefKey.USER_SESSION_LONG_WAIT.getValue(), waitMillis);
    }

    public static final long getLastTimezoneSync(final Context context) {
        // 0 when no timezone sync has been recorded.
        return getPrefs(context).getLong(SharedPrefKey.LAST_TIMEZONE_SYNC.getValue(), 0);
    }

    public static final void setLastTimezoneSync(final Context context, final long time) {
        putLong(context, SharedPrefKey.LAST_TIMEZONE_SYNC.getValue(), time);
    }

    public static final void setLastGcmSync(final Context context, final long time) {
        // Only a setter exists here; the value is read elsewhere, if at all.
        putLong(context, SharedPrefKey.LAST_GCM_SYNC.getValue(), time);
    }

    // ---- app settings

    public static final String getThemeKey(final Context context) {
        // null when no theme was ever chosen, so callers must supply their own fallback.
        return getPrefs(context).getString(SharedPrefKey.THEME.getValue(), null);
    }

    public static final boolean isSimulateNow(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SIMULATE_NOW.getValue(), false);
    }

    public static final boolean simulateAlert(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SIMULATE_ALERT.getValue(), false);
    }

    public static final void setSimulateAlert(final Context context, final boolean simulate) {
        putBoolean(context, SharedPrefKey.SIMULATE_ALERT.getValue(), simulate);
    }

    public static final boolean remoteLogging(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.REMOTE_LOGGING.getValue(), false);
    }

    public static final boolean showConsole(final Context context) {
        // Reads the same SHOW_CONSOLE key as isShowConsole, so both always agree.
        return isShowConsole(context);
    }

    public static final boolean isShowConsole(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SHOW_CONSOLE.getValue(), false);
    }

    public static final void setShowConsole(final Context context, final boolean show) {
        putBoolean(context, SharedPrefKey.SHOW_CONSOLE.getValue(), show);
    }

    public static final boolean isSaveLogs(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SAVE_LOGS.getValue(), false);
    }

    public static final void setSaveLogs(final Context context, final boolean save) {
        putBoolean(context, SharedPrefKey.SAVE_LOGS.getValue(), save);
    }

    public static final int getMaxDevice(final Context context) {
        // 5 when no limit has been stored.
        return getPrefs(context).getInt(SharedPrefKey.MAX_DEVICE.getValue(), 5);
    }

    public static final void setMaxDevice(final Context context, final int maxDevice) {
        putInt(context, SharedPrefKey.MAX_DEVICE.getValue(), maxDevice);
    }

    public static final boolean showDebugOptions(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SHOW_DEBUG_OPTIONS.getValue(), false);
    }

    public static final void setShowDebugOptions(final Context context, final boolean show) {
        putBoolean(context, SharedPrefKey.SHOW_DEBUG_OPTIONS.getValue(), show);
    }

    public static final boolean latestFwOnly(final Context context) {
        // Defaults to true, unlike most flags here, so it is on until setLatestFwOnly(false) is
        // called.
        return getPrefs(context).getBoolean(SharedPrefKey.LATEST_FW_ONLY.getValue(), true);
    }

    public static final void setLatestFwOnly(final Context context, final boolean latestOnly) {
        putBoolean(context, SharedPrefKey.LATEST_FW_ONLY.getValue(), latestOnly);
    }

    public static final boolean oadFastAlgo(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.OAD_FAST_ALGO.getValue(), false);
    }

    public static final void setOadFastAlgo(final Context context, final boolean fastAlgo) {
        putBoolean(context, SharedPrefKey.OAD_FAST_ALGO.getValue(), fastAlgo);
    }

    /**
     * Stored in seconds (default 3600, one hour) and returned in milliseconds.
     */
    public static final long getAlertsSyncInterval(final Context context) {
        // The int is widened by multiplying with 1000L, so large second counts cannot overflow
        // int. Example: the default 3600 seconds gives 3,600,000 ms.
        return getPrefs(context).getInt(SharedPrefKey.ALERTS_SYNC_INTERVAL.getValue(), 60 * 60) * 1000L;
    }

    public static final void setAlertsSyncInterval(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.ALERTS_SYNC_INTERVAL.getValue(), seconds);
    }

    public static final boolean jwtEndpointOn(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.JWT_ENDPOINT_ON.getValue(), false);
    }

    public static final void setJwtEndpointOn(final Context context, final boolean on) {
        putBoolean(context, SharedPrefKey.JWT_ENDPOINT_ON.getValue(), on);
    }

    /**
     * An int, as BaseDrarirelActivity reads it directly with getInt.
     */
    public static final int getEndpointIndex(final Context context) {
        // 0 when unset, which selects the first endpoint.
        return getPrefs(context).getInt(SharedPrefKey.ENDPOINT_INDEX.getValue(), 0);
    }

    public static final void setEndpointIndex(final Context context, final int index) {
        putInt(context, SharedPrefKey.ENDPOINT_INDEX.getValue(), index);
    }

    public static final void setIsForeground(final Context context, final boolean isForeground) {
        // Only written here; no getter for this flag exists in this class.
        putBoolean(context, SharedPrefKey.IS_FOREGROUND.getValue(), isForeground);
    }

    public static final boolean neverAskLocation(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.NEVER_ASK_LOCATION.getValue(), false);
    }

    public static final void setNeverAskLocation(final Context context, final boolean neverAsk) {
        putBoolean(context, SharedPrefKey.NEVER_ASK_LOCATION.getValue(), neverAsk);
    }

    public static final boolean showHelpNowScreen(final Context context) {
        // Defaults to true, so the help screen shows until setShowHelpNowScreen(false) is stored.
        return getPrefs(context).getBoolean(SharedPrefKey.SHOW_HELP_NOW_SCREEN.getValue(), true);
    }

    public static final void setShowHelpNowScreen(final Context context, final boolean show) {
        putBoolean(context, SharedPrefKey.SHOW_HELP_NOW_SCREEN.getValue(), show);
    }

    public static final boolean showHelpWarningNowScreen(final Context context) {
        // Also defaults to true and is kept separate from the plain help flag, so hiding one
        // screen does not hide the other.
        return getPrefs(context).getBoolean(SharedPrefKey.SHOW_HELP_WARNING_NOW_SCREEN.getValue(), true);
    }

    public static final void setShowHelpWarningNowScreen(final Context context, final boolean show) {
        putBoolean(context, SharedPrefKey.SHOW_HELP_WARNING_NOW_SCREEN.getValue(), show);
    }

    // ---- dosage

    /**
     * Index into the dose unit arrays.
     */
    public static final int getDosageUnit(final Context context) {
        // 0 selects the first unit; the stored index is not checked against the unit arrays here.
        return getPrefs(context).getInt(SharedPrefKey.DOSAGE_UNIT.getValue(), 0);
    }

    public static final void setDosageUnit(final Context context, final int unitIndex) {
        putInt(context, SharedPrefKey.DOSAGE_UNIT.getValue(), unitIndex);
    }

    public static final int getDosageAlertLevelIndex(final Context context) {
        return getPrefs(context).getInt(SharedPrefKey.DOSAGE_ALERT_LEVEL.getValue(), 0);
    }

    public static final void setDosageAlertLevelIndex(final Context context, final int index) {
        putInt(context, SharedPrefKey.DOSAGE_ALERT_LEVEL.getValue(), index);
    }

    public static final int getSimulatedAlertLevel(final Context context) {
        // An index, like the alert level; 0 when unset.
        return getPrefs(context).getInt(SharedPrefKey.SIMULATED_ALERT_LEVEL.getValue(), 0);
    }

    public static final void setSimulatedAlertLevel(final Context context, final int index) {
        putInt(context, SharedPrefKey.SIMULATED_ALERT_LEVEL.getValue(), index);
    }

    public static final boolean showDosageUnitToggle(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SHOW_DOSAGE_UNIT_TOGGLE.getValue(), false);
    }

    public static final void setShowDosageUnitToggle(final Context context, final boolean show) {
        putBoolean(context, SharedPrefKey.SHOW_DOSAGE_UNIT_TOGGLE.getValue(), show);
    }

    public static final boolean showResetDoseToggle(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SHOW_RESET_DOSE_TOGGLE.getValue(), false);
    }

    public static final void setShowResetDoseToggle(final Context context, final boolean show) {
        putBoolean(context, SharedPrefKey.SHOW_RESET_DOSE_TOGGLE.getValue(), show);
    }

    // ---- dosimeters

    /**
     * Address of the preferred dosimeter, stored per user under UserDataUtils.getPreferredDeviceKey.
     * Empty when none is set.
     */
    public static final String getPreferredDevice(final Context context) {
        // The key comes from UserDataUtils, while the serial below uses userKey, so address and
        // serial are stored separately and setting one leaves the other unchanged.
        return getPrefs(context).getString(UserDataUtils.getPreferredDeviceKey(context), "");
    }

    public static final void setPreferredDevice(final Context context, final String address) {
        putString(context, UserDataUtils.getPreferredDeviceKey(context), address);
    }

    /**
     * Serial of the preferred dosimeter, per user like the address. Empty when none is set.
     */
    public static final String getPreferredDosimeterSerial(final Context context) {
        // Example: login ID 42 stores it under the PREFERRED_DEVICE_SERIAL value followed by
        // "_42"; after logout the lookup uses "_0" and gives "" unless something was saved there.
        return getPrefs(context).getString(userKey(context, SharedPrefKey.PREFERRED_DEVICE_SERIAL), "");
    }

    public static final void setPreferredDosimeterSerial(final Context context, final String serial) {
        putString(context, userKey(context, SharedPrefKey.PREFERRED_DEVICE_SERIAL), serial);
    }

    public static final long getDeviceLastReadTime(final Context context, final String address) {
        // 0 when this address was never read, so each new dosimeter starts with no last read time.
        return getPrefs(context).getLong(addressKey(SharedPrefKey.DEVICE_LAST_READ_TIME, address), 0);
    }

    public static final void setDeviceLastReadTime(final Context context, final String address, final long time) {
        putLong(context, addressKey(SharedPrefKey.DEVICE_LAST_READ_TIME, address), time);
    }

    public static final long getDeviceLastStateTime(final Context context, final String address) {
        return getPrefs(context).getLong(addressKey(SharedPrefKey.DEVICE_LAST_STATE_TIME, address), 0);
    }

    public static final void setDeviceLastStateTime(final Context context, final String address, final long time) {
        putLong(context, addressKey(SharedPrefKey.DEVICE_LAST_STATE_TIME, address), time);
    }

    public static final long getPeripheralOadStartTime(final Context context, final String address) {
        // 0 means no OAD start has been recorded for this address.
        return getPrefs(context).getLong(addressKey(SharedPrefKey.PERIPHERAL_OAD_START_TIME, address), 0);
    }

    public static final void setPeripheralOadStartTime(final Context context, final String address, final long time) {
        putLong(context, addressKey(SharedPrefKey.PERIPHERAL_OAD_START_TIME, address), time);
    }

    /**
     * Battery percentage a dosimeter needs before an OAD starts.
     */
    public static final int getMinDosimeterVoltageForOad(final Context context) {
        // 35 when unset.
        return getPrefs(context).getInt(SharedPrefKey.MIN_DOSIMETER_VOLTAGE_FOR_OAD.getValue(), 35);
    }

    public static final void setMinDosimeterVoltageForOad(final Context context, final int percent) {
        putInt(context, SharedPrefKey.MIN_DOSIMETER_VOLTAGE_FOR_OAD.getValue(), percent);
    }

    /**
     * Index into UserDataUtils.getReadIntervals.
     */
    public static final int getDosimeterReadInterval(final Context context) {
        return getPrefs(context).getInt(SharedPrefKey.DOSIMETER_READ_INTERVAL.getValue(), 0);
    }

    public static final void setDosimeterReadInterval(final Context context, final int index) {
        putInt(context, SharedPrefKey.DOSIMETER_READ_INTERVAL.getValue(), index);
    }

    /**
     * The selected read interval in milliseconds (the interval array holds seconds).
     */
    public static final long getDosimeterReadIntervalValue(final Context context) {
        // The array comes from UserDataUtils, so the index stored here must fit its length.
        int[] intervals = UserDataUtils.getReadIntervals(context);
        // An index outside the array throws ArrayIndexOutOfBoundsException. Example: if intervals
        // is {60, 300} and index 1 is stored, the result is 300 * 1000L = 300,000 ms.
        return intervals[getDosimeterReadInterval(context)] * 1000L;
    }

    public static final boolean shouldSimulateDosimeterPowerInvalid(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SIMULATE_INVALID_DOSIMETER_POWER.getValue(), false);
    }

    public static final void setSimulateDosimeterPowerInvalid(final Context context, final boolean simulate) {
        putBoolean(context, SharedPrefKey.SIMULATE_INVALID_DOSIMETER_POWER.getValue(), simulate);
    }

    // ---- bluetooth scanning

    public static final int getEmptyScans(final Context context) {
        // Counting is done by callers calling get and then set; the two calls are not atomic
        // together, so concurrent increments can lose one.
        return getPrefs(context).getInt(SharedPrefKey.EMPTY_SCAN_COUNTER.getValue(), 0);
    }

    public static final void setEmptyScans(final Context context, final int count) {
        putInt(context, SharedPrefKey.EMPTY_SCAN_COUNTER.getValue(), count);
    }

    public static final long getLeDiscoveryStart(final Context context) {
        // 0 when no LE discovery start was recorded.
        return getPrefs(context).getLong(SharedPrefKey.START_LE_DISCOVERY.getValue(), 0);
    }

    public static final void setLeDiscoveryStart(final Context context, final long time) {
        putLong(context, SharedPrefKey.START_LE_DISCOVERY.getValue(), time);
    }

    public static final int getLeDevicesDiscovered(final Context context) {
        return getPrefs(context).getInt(SharedPrefKey.LE_DEVICES_DISCOVERED.getValue(), 0);
    }

    public static final void setLeDevicesDiscovered(final Context context, final int count) {
        putInt(context, SharedPrefKey.LE_DEVICES_DISCOVERED.getValue(), count);
    }

    public static final int getPrevLeResults(final Context context) {
        return getPrefs(context).getInt(SharedPrefKey.PREV_LE_RESULTS.getValue(), 0);
    }

    public static final void setPrevLeResults(final Context context, final int count) {
        putInt(context, SharedPrefKey.PREV_LE_RESULTS.getValue(), count);
    }

    public static final int getUnpairedScanActive(final Context context) {
        // Default 5 when unset.
        return getPrefs(context).getInt(SharedPrefKey.UNPAIRED_SCAN_ACTIVE.getValue(), 5);
    }

    public static final void setUnpairedScanActive(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.UNPAIRED_SCAN_ACTIVE.getValue(), seconds);
    }

    public static final int getUnpairedScanPaused(final Context context) {
        // Default 3 when unset.
        return getPrefs(context).getInt(SharedPrefKey.UNPAIRED_SCAN_PAUSED.getValue(), 3);
    }

    public static final void setUnpairedScanPaused(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.UNPAIRED_SCAN_PAUSED.getValue(), seconds);
    }

    public static final int getPairedScanActive(final Context context) {
        // Default 1 when unset.
        return getPrefs(context).getInt(SharedPrefKey.PAIRED_SCAN_ACTIVE.getValue(), 1);
    }

    public static final void setPairedScanActive(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.PAIRED_SCAN_ACTIVE.getValue(), seconds);
    }

    public static final int getPairedScanPaused(final Context context) {
        // Default 60 when unset, far longer than the paused default for unpaired scans.
        return getPrefs(context).getInt(SharedPrefKey.PAIRED_SCAN_PAUSED.getValue(), 60);
    }

    public static final void setPairedScanPaused(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.PAIRED_SCAN_PAUSED.getValue(), seconds);
    }

    public static final long getLastWakeLock(final Context context) {
        // 0 when no wake lock time was recorded.
        return getPrefs(context).getLong(SharedPrefKey.LAST_WAKE_LOCK.getValue(), 0);
    }

    public static final void setLastWakeLock(final Context context, final long time) {
        putLong(context, SharedPrefKey.LAST_WAKE_LOCK.getValue(), time);
    }

    // ---- location

    /**
     * Seconds.
     */
    public static final int getLocationActive(final Context context) {
        // 120 when unset.
        return getPrefs(context).getInt(SharedPrefKey.LOCATION_ACTIVE.getValue(), 120);
    }

    public static final void setLocationActive(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.LOCATION_ACTIVE.getValue(), seconds);
    }

    /**
     * Seconds.
     */
    public static final int getLocationPause(final Context context) {
        // 30 when unset.
        return getPrefs(context).getInt(SharedPrefKey.LOCATION_PAUSE.getValue(), 30);
    }

    public static final void setLocationPause(final Context context, final int seconds) {
        putInt(context, SharedPrefKey.LOCATION_PAUSE.getValue(), seconds);
    }

    /**
     * Meters of accuracy change that keep a new location.
     */
    public static final float getLocationAccuracyDiffLimit(final Context context) {
        // Stored as a float; 50 when unset.
        return getPrefs(context).getFloat(SharedPrefKey.LOCATION_ACCURACY_DIFF_LIMIT.getValue(), 50f);
    }

    public static final void setLocationAccuracyDiffLimit(final Context context, final float limit) {
        putFloat(context, SharedPrefKey.LOCATION_ACCURACY_DIFF_LIMIT.getValue(), limit);
    }

    public static final boolean isLocationServiceActive(final Context context) {
        // false until a setter records that the service is running.
        return getPrefs(context).getBoolean(SharedPrefKey.IS_LOCATION_SERVICE_ACTIVE.getValue(), false);
    }

    public static final void setLocationServiceActive(final Context context, final boolean active) {
        putBoolean(context, SharedPrefKey.IS_LOCATION_SERVICE_ACTIVE.getValue(), active);
    }

    // ---- background services

    /**
     * Same key and type BaseDrarirelActivity and the debug screens read and write directly.
     */
    public static final boolean isBgServiceHighPriority(final Context context) {
        // Defaults to true, so background services start at high priority until set otherwise.
        return getPrefs(context).getBoolean(SharedPrefKey.BG_SERVICE_PRIORITY_HIGH.getValue(), true);
    }

    public static final void setBgServiceHighPriority(final Context context, final boolean highPriority) {
        putBoolean(context, SharedPrefKey.BG_SERVICE_PRIORITY_HIGH.getValue(), highPriority);
    }

    /**
     * Milliseconds, default 4 minutes, as BaseDrarirelActivity reads it.
     */
    public static final long getBgServiceInterval(final Context context) {
        // Default 4 * 60 * 1000L = 240,000 ms.
        return getPrefs(context).getLong(SharedPrefKey.BG_SERVICE_INTERVAL.getValue(), 4 * 60 * 1000L);
    }

    public static final void setBgServiceInterval(final Context context, final long interval) {
        putLong(context, SharedPrefKey.BG_SERVICE_INTERVAL.getValue(), interval);
    }

    public static final boolean isServiceBasedBtManager(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SERVICE_BASED_BT_MANAGER.getValue(), false);
    }

    public static final void setServiceBasedBtManager(final Context context, final boolean serviceBased) {
        putBoolean(context, SharedPrefKey.SERVICE_BASED_BT_MANAGER.getValue(), serviceBased);
    }

    public static final boolean getServicesForeground(final Context context) {
        // Defaults to true.
        return getPrefs(context).getBoolean(SharedPrefKey.FOREGROUND_SERVICES.getValue(), true);
    }

    public static final void setServicesForeground(final Context context, final boolean foreground) {
        putBoolean(context, SharedPrefKey.FOREGROUND_SERVICES.getValue(), foreground);
    }

    public static final boolean isPersistentServices(final Context context) {
        // Defaults to false.
        return getPrefs(context).getBoolean(SharedPrefKey.PERSISTENT_SERVICES.getValue(), false);
    }

    public static final void setPersistentServices(final Context context, final boolean persistent) {
        putBoolean(context, SharedPrefKey.PERSISTENT_SERVICES.getValue(), persistent);
    }

    public static final boolean isBtScanningAlwaysHigh(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.BT_SCANNING_ALWAYS_HIGH.getValue(), false);
    }

    public static final void setBtScanningAlwaysHigh(final Context context, final boolean alwaysHigh) {
        putBoolean(context, SharedPrefKey.BT_SCANNING_ALWAYS_HIGH.getValue(), alwaysHigh);
    }

    public static final boolean shouldListenToNotifications(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.LISTEN_TO_NOTIFICATIONS.getValue(), false);
    }

    public static final void setShouldListenToNotifications(final Context context, final boolean listen) {
        putBoolean(context, SharedPrefKey.LISTEN_TO_NOTIFICATIONS.getValue(), listen);
    }

    public static final boolean shouldEnableDosimeterDcNotification(final Context context) {
        // Defaults to true, so this notification is enabled until turned off.
        return getPrefs(context).getBoolean(SharedPrefKey.ENABLE_NOTIFICATION_DOSIMETER_DC.getValue(), true);
    }

    public static final void setEnableDosimeterDcNotification(final Context context, final boolean enable) {
        putBoolean(context, SharedPrefKey.ENABLE_NOTIFICATION_DOSIMETER_DC.getValue(), enable);
    }

    public static final boolean shouldEnableNoHourlyRecordNotification(final Context context) {
        // Also defaults to true.
        return getPrefs(context).getBoolean(SharedPrefKey.ENABLE_NOTIFICATION_NO_HOURLY_RECORD.getValue(), true);
    }

    public static final void setEnableNoHourlyRecordNotification(final Context context, final boolean enable) {
        putBoolean(context, SharedPrefKey.ENABLE_NOTIFICATION_NO_HOURLY_RECORD.getValue(), enable);
    }

    /**
     * Last shown time of a notification, per notification ID.
     */
    public static final long getNotificationLastShown(final Context context, final int notificationId) {
        // The ID is appended as a decimal number. Example: ID 7 reads the NOTIFICATION_LAST_SHOWN
        // value followed by "_7", and a never-shown ID gives 0.
        return getPrefs(context).getLong(SharedPrefKey.NOTIFICATION_LAST_SHOWN.getValue() + "_" + notificationId, 0);
    }

    public static final void setNotificationLastShown(final Context context, final int notificationId, final long time) {
        putLong(context, SharedPrefKey.NOTIFICATION_LAST_SHOWN.getValue() + "_" + notificationId, time);
    }

    /**
     * Whether a notification is showing, per notification ID.
     */
    public static final boolean isNotificationPosted(final Context context, final int notificationId) {
        // Same key scheme as the last-shown time, on a separate enum value, so both can be kept
        // for one ID; false when unset.
        return getPrefs(context).getBoolean(SharedPrefKey.NOTIFICATION_POSTED.getValue() + "_" + notificationId, false);
    }

    public static final void setNotificationPosted(final Context context, final int notificationId, final boolean posted) {
        putBoolean(context, SharedPrefKey.NOTIFICATION_POSTED.getValue() + "_" + notificationId, posted);
    }

    // ---- service config

    public static final int getServiceCfgVersion(final Context context) {
        // 0 when no remote config version has been stored yet.
        return getPrefs(context).getInt(SharedPrefKey.SERVICE_CFG_VERSION.getValue(), 0);
    }

    public static final void setServiceCfgVersion(final Context context, final int version) {
        putInt(context, SharedPrefKey.SERVICE_CFG_VERSION.getValue(), version);
    }

    /**
     * Set when new remote service settings are waiting to be applied.
     */
    public static final boolean isCfgUpdateNeeded(final Context context) {
        // false when unset, so no update is pending until a setter records one.
        return getPrefs(context).getBoolean(SharedPrefKey.SERVICE_CFG_UPDATE_NEEDED.getValue(), false);
    }

    public static final void setCfgUpdateNeeded(final Context context, final boolean needed) {
        putBoolean(context, SharedPrefKey.SERVICE_CFG_UPDATE_NEEDED.getValue(), needed);
    }

    // ---- sockets

    public static final String getSocketEndpoint(final Context context) {
        // Empty string, not null, when no endpoint is stored.
        return getPrefs(context).getString(SharedPrefKey.SOCKET_ENDPOINT.getValue(), "");
    }

    public static final void setSocketEndpoint(final Context context, final String endpoint) {
        putString(context, SharedPrefKey.SOCKET_ENDPOINT.getValue(), endpoint);
    }

    public static final String getSocketDefaultSecret(final Context context) {
        // Also empty, not null, when unset.
        return getPrefs(context).getString(SharedPrefKey.SOCKET_DEFAULT_SECRET.getValue(), "");
    }

    public static final void setSocketDefaultSecret(final Context context, final String secret) {
        putString(context, SharedPrefKey.SOCKET_DEFAULT_SECRET.getValue(), secret);
    }

    public static final boolean socketShouldRefreshApiKey(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.SOCKET_REFRESH_API_KEY.getValue(), false);
    }

    public static final void setSocketShouldRefreshApiKey(final Context context, final boolean refresh) {
        putBoolean(context, SharedPrefKey.SOCKET_REFRESH_API_KEY.getValue(), refresh);
    }

    public static final boolean socketShouldReconnect(final Context context) {
        // Defaults to true, so reconnecting is on until set otherwise.
        return getPrefs(context).getBoolean(SharedPrefKey.SOCKET_RECONNECT.getValue(), true);
    }

    public static final void setSocketShouldReconnect(final Context context, final boolean reconnect) {
        putBoolean(context, SharedPrefKey.SOCKET_RECONNECT.getValue(), reconnect);
    }

    public static final int getSocketReconnectLimit(final Context context) {
        // 10 when unset.
        return getPrefs(context).getInt(SharedPrefKey.SOCKET_RECONNECT_LIMIT.getValue(), 10);
    }

    public static final void setSocketReconnectLimit(final Context context, final int limit) {
        putInt(context, SharedPrefKey.SOCKET_RECONNECT_LIMIT.getValue(), limit);
    }

    public static final int getSocketReconCounter(final Context context) {
        // 0 when unset; callers move it with get and set, not atomically.
        return getPrefs(context).getInt(SharedPrefKey.SOCKET_RECON_COUNTER.getValue(), 0);
    }

    public static final void setSocketReconCounter(final Context context, final int count) {
        putInt(context, SharedPrefKey.SOCKET_RECON_COUNTER.getValue(), count);
    }

    public static final boolean useRealtimeData(final Context context) {
        return getPrefs(context).getBoolean(SharedPrefKey.REALTIME_DATA.getValue(), false);
    }

    public static final void setUseRealtimeData(final Context context, final boolean useRealtime) {
        putBoolean(context, SharedPrefKey.REALTIME_DATA.getValue(), useRealtime);
    }

    // ---- time keeping

    /**
     * Per user, the same key DrarirelBtProcessor reads directly (LAST_GMT_SYNC plus "_" plus the
     * login ID).
     */
    public static final long getLastGmtSync(final Context context) {
        // Built with userKey, so it follows the current login and gives 0 for a user with no
        // recorded sync.
        return getPrefs(context).getLong(userKey(context, SharedPrefKey.LAST_GMT_SYNC), 0);
    }

    public static final void setLastGmtSync(final Context context, final long time) {
        putLong(context, userKey(context, SharedPrefKey.LAST_GMT_SYNC), time);
    }

    /**
     * Milliseconds between server time syncs, default one hour.
     */
    public static final long getTimeSyncInterval(final Context context) {
        // Default 60 * 60 * 1000L = 3,600,000 ms.
        return getPrefs(context).getLong(SharedPrefKey.TIME_SYNC_INTERVAL.getValue(), 60 * 60 * 1000L);
    }

    public static final void setTimeSyncInterval(final Context context, final long interval) {
        putLong(context, SharedPrefKey.TIME_SYNC_INTERVAL.getValue(), interval);
    }

    /**
     * The server time anchor, or null when none is stored.
     */
    public static final Date getTimerServerTime(final Context context) {
        SharedPreferences prefs = getPrefs(context);
        String key = SharedPrefKey.TIME_KEEPER_SERVER_TIME.getValue();
        // contains is checked first so that a missing anchor gives null, whereas a stored 0 gives
        // a Date at the epoch.
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
    }

    /**
     * A null date removes the stored anchor.
     */
    public static final void setTimerServerTime(final Context context, final Date serverDate) {
        String key = SharedPrefKey.TIME_KEEPER_SERVER_TIME.getValue();
        if (serverDate == null) {
            // Removing the key, rather than storing 0, is what makes the getter return null
            // afterwards.
            getPrefs(context).edit().remove(key).commit();
        } else {
            // Stored as epoch milliseconds; the elapsed time that goes with it is set separately
            // through setTimerElapsedTime.
            putLong(context, key, serverDate.getTime());
        }
    }

    /**
     * SystemClock.elapsedRealtime() taken with the server time anchor.
     */
    public static final long getTimerElapsedTime(final Context context) {
        // 0 when unset; it goes with the anchor above, and this getter does not check that an
        // anchor is stored.
        return getPrefs(context).getLong(SharedPrefKey.TIME_KEEPER_ELAPSED.getValue(), 0);
    }

    public static final void setTimerElapsedTime(final Context context, final long elapsed) {
        putLong(context, SharedPrefKey.TIME_KEEPER_ELAPSED.getValue(), elapsed);
    }

    // ---- queued uploads

    public static final synchronized List<HourlyRecordRequestBody> getHourlyDosages(final Context context) {
        // synchronized static locks the class object, and every queue method takes the same lock.
        // The returned list is a new copy from JSON, so changing it has no effect until it is
        // saved.
        return getList(context, SharedPrefKey.HOURLY_DOSAGES.getValue(), new TypeToken<List<HourlyRecordRequestBody>>() {}.getType());
    }

    public static final synchronized void saveHourlyDosages(final Context context, final List<HourlyRecordRequestBody> dosages) {
        // Overwrites the whole queue; saving an empty or null list leaves the queue empty.
        saveList(context, SharedPrefKey.HOURLY_DOSAGES.getValue(), dosages);
    }

    /**
     * Appends a record to the end of the hourly dosage queue.
     */
    public static final synchronized void addHourlyRecord(final Context context, final HourlyRecordRequestBody record) {
        // Read, append and save happen under the one class lock, and the nested calls take that
        // lock again (the lock is reentrant), so two concurrent adds both survive.
        List<HourlyRecordRequestBody> dosages = getHourlyDosages(context);
        dosages.add(record);
        saveHourlyDosages(context, dosages);
    }

    public static final synchronized List<HourlyRecordRequestBody> getHourlyDosagesStash(final Context context) {
        // A separate key from the main queue, so records moved here are kept apart from the hourly
        // dosage queue.
        return getList(context, SharedPrefKey.HOURLY_DOSAGE_STASH.getValue(), new TypeToken<List<HourlyRecordRequestBody>>() {}.getType());
    }

    public static final synchronized void saveHourlyDosageStash(final Context context, final List<HourlyRecordRequestBody> stash) {
        saveList(context, SharedPrefKey.HOURLY_DOSAGE_STASH.getValue(), stash);
    }

    private static final String failedPushKey(final HourlyRecordRequestBody record) {
        // Example: DosimeterId 12 and timestamp 1500000000 give "FAILED_PUSH_12_1500000000". Two
        // records with the same ID and timestamp share one counter.
        return KEY_FAILED_PUSH + "_" + record.DosimeterId + "_" + record.timestamp;
    }

    /**
     * How many times pushing this record failed; 0 when never counted.
     */
    public static final int countFailedPushForDose(final Context context, final HourlyRecordRequestBody record) {
        // Not synchronized: this is a single read, and the increment below takes the lock for its
        // read and write.
        return getPrefs(context).getInt(failedPushKey(record), 0);
    }

    public static final synchronized void incFailedPushForDose(final Context context, final HourlyRecordRequestBody record) {
        // Holding the class lock keeps two increments through this method from both reading the
        // same count and saving the same value.
        putInt(context, failedPushKey(record), countFailedPushForDose(context, record) + 1);
    }

    public static final void clearFailedPushForDose(final Context context, final HourlyRecordRequestBody record) {
        // Removing the key brings the count back to the 0 default.
        getPrefs(context).edit().remove(failedPushKey(record)).commit();
    }

    public static final synchronized List<APIPushAlertRequestBody> getPushAlerts(final Context context) {
        // The alert queue is stored under DOSAGE_ALERTS; 'never written' gives an empty list.
        return getList(context, SharedPrefKey.DOSAGE_ALERTS.getValue(), new TypeToken<List<APIPushAlertRequestBody>>() {}.getType());
    }

    public static final synchronized void savePushAlerts(final Context context, final List<APIPushAlertRequestBody> alerts) {
        // Replaces the whole alert queue.
        saveList(context, SharedPrefKey.DOSAGE_ALERTS.getValue(), alerts);
    }

    /**
     * Appends an alert to the end of the push queue.
     */
    public static final synchronized void addPushAlert(final Context context, final APIPushAlertRequestBody alert) {
        // The same locked read, append and save as addHourlyRecord, so the alert queue keeps the
        // order in which alerts were added.
        List<APIPushAlertRequestBody> alerts = getPushAlerts(context);
        alerts.add(alert);
        savePushAlerts(context, alerts);
    }

    public static final long getTimeLastPushAlert(final Context context) {
        // 0 when no alert push time was recorded.
        return getPrefs(context).getLong(SharedPrefKey.TIME_LAST_PUSH_ALERT.getValue(), 0);
    }

    public static final void setTimeLastPushAlert(final Context context, final long time) {
        putLong(context, SharedPrefKey.TIME_LAST_PUSH_ALERT.getValue(), time);
    }

    public static final synchronized List<PairDosimeterRequestBody> getDosimeterUpdates(final Context context) {
        // Elements are rebuilt as PairDosimeterRequestBody from their JSON fields.
        return getList(context, SharedPrefKey.DOSIMETER_UPDATES.getValue(), new TypeToken<List<PairDosimeterRequestBody>>() {}.getType());
    }

    public static final synchronized void saveDosimeterUpdates(final Context context, final List<PairDosimeterRequestBody> updates) {
        // Replaces the whole update queue.
        saveList(context, SharedPrefKey.DOSIMETER_UPDATES.getValue(), updates);
    }

    /**
     * Appends an update to the end of the dosimeter update queue.
     */
    public static final synchronized void addDosimeterUpdate(final Context context, final PairDosimeterRequestBody update) {
        // The same locked read, append and save as the other queues; a null update is stored as a
        // JSON null element.
        List<PairDosimeterRequestBody> updates = getDosimeterUpdates(context);
        updates.add(update);
        saveDosimeterUpdates(context, updates);
    }
}
