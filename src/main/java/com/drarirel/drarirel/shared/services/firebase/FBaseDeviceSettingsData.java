/*
 * Gathers the service settings now in effect on this device into one object whose public fields
 * are ready to store under the device's name. convertLocalSettings fills every field from the
 * value's owner. Most come from SharedPrefUtils. The Bluetooth failure handling, connection
 * priority and dosage interval values come from DrarirelBtProcTracker. The header fields come from
 * the stored login, the build's manufacturer and model, and the clock.
 */
package com.drarirel.drarirel.shared.services.firebase;

import android.content.Context;

import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.services.ServiceSettingsUtil;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.TimeZone;

/**
 * Service settings of one device as stored under device_settings/<device name>. Public field names
 * become the stored keys, and a read maps them back by name, so the names must not change.
 */
public class FBaseDeviceSettingsData {
    public String   AUTHOR;
    /**
     * The unformatted name, e.g. "samsung SM-G930F", rather than the all-caps form used for
     * property file names, so it keeps the case and spacing the system reports.
     */
    public String   DEVICE_NAME;
    /**
     * Always written in UTC, so copies made on devices in different time zones carry comparable
     * times.
     */
    public String   DATE_MODIFIED;
    /**
     * For example, a local version of 3 is stored as 4.
     */
    public int      SERVICE_CFG_VERSION;

    public boolean  SERVICE_BASED_BT_MANAGER;
    public boolean  BG_SERVICE_PRIORITY_HIGH;
    public boolean  FOREGROUND_SERVICES;
    public boolean  PERSISTENT_SERVICES;
    /**
     * These three come from DrarirelBtProcTracker, which holds the service settings that
     * ServiceSettingsData supplies defaults for; all three default to true.
     */
    public boolean  IGNORE_SCAN_FAILURE;
    public boolean  IGNORE_CONNECTION_FAILURE;
    public boolean  IGNORE_DEVICE_IDLE;
    public long     BG_SERVICE_INTERVAL;
    public boolean  BT_SCANNING_ALWAYS_HIGH;
    public int      DOSIMETER_READ_INTERVAL_INDEX;
    public boolean  BT_CONNECTION_FORCE_HIGH_PRIORITY;

    public boolean  LISTEN_TO_NOTIFICATIONS;
    public float    LOCATION_ACCURACY_DIFF_LIMIT;
    public int      LOCATION_PAUSE;
    public int      LOCATION_ACTIVE;
    public boolean  ENABLE_NOTIFICATION_DOSIMETER_DC;
    public boolean  ENABLE_NOTIFICATION_NO_HOURLY_RECORD;
    public long     USER_SESSION_LONG_WAIT;

    public String   SOCKET_ENDPOINT;
    public String   SOCKET_DEFAULT_SECRET;
    public boolean  SOCKET_REFRESH_API_KEY;
    public boolean  SOCKET_RECONNECT;
    public int      SOCKET_RECONNECT_LIMIT;
    public boolean  SHOW_RESET_DOSE_TOGGLE;
    public int      ENDPOINT_INDEX;
    public long     TIME_SYNC_INTERVAL;
    /**
     * The base intervals, in milliseconds, that DrarirelSocketService waits between posts:
     * background by default 180000, foreground by default 4000.
     */
    public long     SOCKET_DOSAGE_INTERVAL_BG;
    public long     SOCKET_DOSAGE_INTERVAL_FG;
    /**
     * Growth factor for the wait after a failed post; the socket service multiplies the current
     * wait by one plus this value, capped at the background interval.
     */
    public double   DOSAGE_INTERVAL_ADJUST_RATE;
    public boolean  SWITCH_NOW_SCREEN_PROTOCOLS;
    /**
     * When false, the socket service stops the next time its send loop runs.
     */
    public boolean  REALTIME_DATA;

    /**
     * Takes the settings now in effect on this device. The version is one above the local one, so
     * a device that pulls this copy sees a newer version, and the pushing device adopts it when the
     * push reports back. AUTHOR is the logged-in email, or "N/A" without a stored login.
     */
    public static FBaseDeviceSettingsData convertLocalSettings(Context context) {
        FBaseDeviceSettingsData data = new FBaseDeviceSettingsData();

        LoginResponse userInfo = UserDataUtils.getLoginResponse(context);
        // With a stored login whose Email is null, AUTHOR is null rather than "N/A".
        data.AUTHOR         = userInfo != null ? userInfo.Email : "N/A";
        data.DEVICE_NAME    = ServiceSettingsUtil.getUnformattedCfgName(context);
        // Uses the same clock reading as the version bump, so the timestamp reflects when this
        // snapshot was taken, not when the settings last changed.
        data.DATE_MODIFIED  = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss");
        data.SERVICE_CFG_VERSION = SharedPrefUtils.getServiceCfgVersion(context) + 1;

        data.SERVICE_BASED_BT_MANAGER   = SharedPrefUtils.isServiceBasedBtManager(context);
        data.BG_SERVICE_PRIORITY_HIGH   = SharedPrefUtils.isBgServiceHighPriority(context);
        data.FOREGROUND_SERVICES        = SharedPrefUtils.getServicesForeground(context);
        data.PERSISTENT_SERVICES        = SharedPrefUtils.isPersistentServices(context);
        // Read through DrarirelBtProcTracker rather than SharedPrefUtils, so the values reflect
        // the settings that tracker keeps, not only stored preferences.
        data.IGNORE_SCAN_FAILURE        = DrarirelBtProcTracker.shouldIgnoreScanFailure(context);
        data.IGNORE_CONNECTION_FAILURE  = DrarirelBtProcTracker.shouldIgnoreConnectionFailure(context);
        data.IGNORE_DEVICE_IDLE         = DrarirelBtProcTracker.shouldIgnoreDeviceIdle(context);
        data.BG_SERVICE_INTERVAL        = SharedPrefUtils.getBgServiceInterval(context);
        data.BT_SCANNING_ALWAYS_HIGH    = SharedPrefUtils.isBtScanningAlwaysHigh(context);
        data.DOSIMETER_READ_INTERVAL_INDEX = SharedPrefUtils.getDosimeterReadInterval(context);
        data.BT_CONNECTION_FORCE_HIGH_PRIORITY = DrarirelBtProcTracker.isHighPriorityConnection(context);

        data.LISTEN_TO_NOTIFICATIONS    = SharedPrefUtils.shouldListenToNotifications(context);
        data.LOCATION_ACCURACY_DIFF_LIMIT = SharedPrefUtils.getLocationAccuracyDiffLimit(context);
        data.LOCATION_PAUSE             = SharedPrefUtils.getLocationPause(context);
        data.LOCATION_ACTIVE            = SharedPrefUtils.getLocationActive(context);
        data.ENABLE_NOTIFICATION_DOSIMETER_DC = SharedPrefUtils.shouldEnableDosimeterDcNotification(context);
        data.ENABLE_NOTIFICATION_NO_HOURLY_RECORD = SharedPrefUtils.shouldEnableNoHourlyRecordNotification(context);
        data.USER_SESSION_LONG_WAIT     = SharedPrefUtils.getUserSessionWaitLong(context);

        data.SOCKET_ENDPOINT            = SharedPrefUtils.getSocketEndpoint(context);
        data.SOCKET_DEFAULT_SECRET      = SharedPrefUtils.getSocketDefaultSecret(context);
        data.SOCKET_REFRESH_API_KEY     = SharedPrefUtils.socketShouldRefreshApiKey(context);
        data.SOCKET_RECONNECT           = SharedPrefUtils.socketShouldReconnect(context);
        data.SOCKET_RECONNECT_LIMIT     = SharedPrefUtils.getSocketReconnectLimit(context);
        data.SHOW_RESET_DOSE_TOGGLE     = SharedPrefUtils.showResetDoseToggle(context);
        data.ENDPOINT_INDEX             = SharedPrefUtils.getEndpointIndex(context);
        data.TIME_SYNC_INTERVAL         = SharedPrefUtils.getTimeSyncInterval(context);
        // Taken from the same source the socket service reads on each send, so the snapshot
        // matches the intervals actually used.
        data.SOCKET_DOSAGE_INTERVAL_BG  = DrarirelBtProcTracker.getBgDosageInterval(context);
        data.SOCKET_DOSAGE_INTERVAL_FG  = DrarirelBtProcTracker.getFgDosageInterval(context);
        data.DOSAGE_INTERVAL_ADJUST_RATE = DrarirelBtProcTracker.getDosageIntervalAdjustRate(context);
        data.SWITCH_NOW_SCREEN_PROTOCOLS = DrarirelBtProcTracker.shouldSwitchNowScreenProtocols(context);
        data.REALTIME_DATA              = SharedPrefUtils.useRealtimeData(context);

        return data;
    }
}
