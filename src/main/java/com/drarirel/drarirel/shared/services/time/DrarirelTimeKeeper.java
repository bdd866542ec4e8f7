/*
 * Keeps a GMT clock anchored to the server's time by pairing a server timestamp with the
 * SystemClock.elapsedRealtime reading taken when it arrived. getInternalTime adds the time elapsed
 * since then, or uses the device clock when no anchor exists. The anchor is persisted in
 * SharedPrefUtils and restored by the constructor, which drops it once the sync interval has
 * passed. A one-second timer task publishes the current time to AppData and calls syncTime when
 * the interval has passed or no anchor exists. A sync fetches the server time, logging in first
 * when the session is 15 or more minutes old, and isSyncing blocks overlapping syncs until a
 * callback or skip path clears it.
 */
package com.drarirel.drarirel.shared.services.time;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.API2GetCurrentTimeResponse;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.LoginRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.fragments.models.LoginCred;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DrarirelTimeKeeper {

    private static final String TAG = "DrarirelTimeKeeper";

    private static final String TIMEZONE = "GMT";
    private static final long MIN_ALLOWED_TIME_DIFF = 1000 * 20;
    private static final long WAIT_TIME_UNSYNCED = 1000 * 60 * 60 * 6; // 6 hours
    /**
     * Three minutes: an existing anchor is replaced only when the server's time differs from the
     * current clock by at least this much.
     */
    private static final long CRITICAL_TIME_DIFF = 1000 * 60 * 3;

    private static volatile DrarirelTimeKeeper instance;

    private Context context;
    private AppData appData;

    /**
     * Together with elapsedRealTime this forms the anchor; both are written together under the
     * instance lock so getInternalTime never pairs a new date with an old elapsed reading.
     */
    private Date serverDate;
    private long elapsedRealTime;

    private HandlerThread handlerThread;
    private Handler handler;

    private Timer timer;

    /**
     * Set when a sync starts, and cleared on every path that ends one: a skip, a failure or a
     * finished response.
     */
    private boolean isSyncing;


    public static DrarirelTimeKeeper getInstance(Context context) {

        if (instance == null) {
            synchronized (DrarirelTimeKeeper.class) {
                // A null context leaves the instance uncreated, so callers may receive null.
                if (instance == null && context != null)
                    instance = new DrarirelTimeKeeper(context);
            }
        }

        return instance;
    }

    private DrarirelTimeKeeper(Context context) {

        // Holds the application context, which lives as long as the process, instead of the
        // caller's context.
        this.context = context.getApplicationContext();
        appData = AppData.getInstance();
        serverDate = SharedPrefUtils.getTimerServerTime(context);
        elapsedRealTime = SharedPrefUtils.getTimerElapsedTime(context);

        if (serverDate != null) {

            // Measured with the restored anchor, so the gap since the last sync reflects server
            // time where available.
            long timeDiff = Math.abs(getInternalTime() - SharedPrefUtils.getLastGmtSync(context));
            long timeDiffInterval = SharedPrefUtils.getTimeSyncInterval(context);

            writeLog(TAG, "init lastSyncDiff=" + DosageUtil.convertDuration(context, timeDiff, true) + " (" + timeDiff + "), timeSyncInterval=" + timeDiffInterval);

            // If time diff (between last sync and now) is over the time sync interval, mark server time as null to re-sync it ASAP
            if (timeDiff >= timeDiffInterval) {
                // Clearing the stored copy too means a restart before the next sync also begins
                // unsynced.
                SharedPrefUtils.setTimerServerTime(context, null);
                serverDate = null;
                elapsedRealTime = 0;
            }
        }

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        timer = new Timer();
        // Field initializers run before the constructor body, so updateTimeTask already exists
        // here; it first runs at once and then every second.
        timer.schedule(updateTimeTask, 0, 1000);

        writeLog(TAG, "init isServerTimeSynced=" + isServerTimeSynced());
    }

    private void writeLog(String tag, String log) {

        DrarirelLogger dl = DrarirelLogger.getInstance(context);
        if (dl != null) {
            dl.write(tag, log);
        }
    }

    private TimerTask updateTimeTask = new TimerTask() {
        @Override
        public void run() {

            long currentTime = getInternalTime();
            appData.setCurrentGmtTime(currentTime);

            // Either condition triggers a sync, so an unsynced clock retries every second until an
            // anchor is set.
            if (Math.abs(currentTime - SharedPrefUtils.getLastGmtSync(context)) >= SharedPrefUtils.getTimeSyncInterval(context) || !isServerTimeSynced())
                syncTime();
        }
    };

    private void syncTime() {

        // Because requests are asynchronous and ticks come each second, this guard stops a second
        // request from being sent while one is pending.
        if (isSyncing) {
            writeLog(TAG, "syncTime already running");
        }
        else if (DeviceInfoUtil.hasNetworkConnection(context) ) {

            isSyncing = true;

            long currentTime = appData.getCurrentGmtTime();
            long lastUserSessionSync = SharedPrefUtils.getLastUserSessionUpdate(context);
            // For example, 16 minutes since the last session update exceeds 15, so the session is
            // refreshed before the time request.
            long timeDiff = Math.abs(currentTime - lastUserSessionSync);
            long secureServerTime = getInternalTime();
            long serverTimeDiff = Math.abs(secureServerTime - currentTime);

            writeLog(TAG, "syncTime currentTime=" + currentTime
                    + ", lastUserSessionSync=" + lastUserSessionSync
                    + ", timeDiff=" + DosageUtil.convertDuration(context, timeDiff, true)
                    + " isServerTimeSynced=" + isServerTimeSynced()
                    + ", secureServerTime=" + secureServerTime
                    + ", serverTimeDiff=" + DosageUtil.convertDuration(context, serverTimeDiff, true));

            // Update session cookies if 15+ mins had passed since last update
            if (timeDiff >= (1000 * 60 * 15)) {
                // The login callback calls getCurrentServerTime itself on success, so both
                // branches reach the time request.
                updateUserSession();
            }
            else {
                getCurrentServerTime();
            }
        }
        else {
            writeLog(TAG, "syncTime has no network connection");
        }
    }

    private Callback<API2GetCurrentTimeResponse> currentTimeResponseCallback = new Callback<API2GetCurrentTimeResponse>() {

        @Override
        public void onResponse(Call<API2GetCurrentTimeResponse> call, Response<API2GetCurrentTimeResponse> response) {

            if (response.isSuccessful()) {
                API2GetCurrentTimeResponse apiResponse = response.body();
                if (apiResponse != null) {

                    long apiTime = 0;
                    long timeDiff = 0;
                    long secureServerTime = 0;
                    long serverTimeDiff = 0;

                    if (apiResponse.unix_timestamp != null) {

                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE));
                        // The API gives seconds, so 90 becomes 90000 ms; the Calendar's time zone
                        // does not change the epoch milliseconds.
                        c.setTimeInMillis(apiResponse.unix_timestamp * 1000);

                        Date serverDate = c.getTime();
                        apiTime = serverDate.getTime();
                        timeDiff = Math.abs(apiTime - appData.getCurrentGmtTime());

                        secureServerTime = getInternalTime();
                        serverTimeDiff = Math.abs(appData.getCurrentGmtTime() - secureServerTime);

                        // With an anchor already set, a 2 minute gap keeps it and a 4 minute gap
                        // replaces it.
                        if (!isServerTimeSynced() || timeDiff >= CRITICAL_TIME_DIFF) {
                            synchronized (DrarirelTimeKeeper.this) {
                                elapsedRealTime = SystemClock.elapsedRealtime();
                                DrarirelTimeKeeper.this.serverDate = serverDate;
                            }
                            // Persisted so the constructor can restore the anchor after a restart.
                            SharedPrefUtils.setTimerServerTime(context, serverDate);
                            SharedPrefUtils.setTimerElapsedTime(context, elapsedRealTime);
                        }

                        writeLog(TAG, "Sync success serverGmtTime=" + appData.getCurrentGmtTime()
                                + ", apiTime=" + apiTime + ", apiTimeDiff=" + DosageUtil.convertDuration(context, timeDiff, true)
                                + ", secureServerTime=" + getInternalTime()
                                + ", timeDiff=" + DosageUtil.convertDuration(context, serverTimeDiff, true));

                        appData.setCurrentGmtTime(secureServerTime);
                    }
                    else {
                        writeLog(TAG, "Sync success but serverGmtTime is null");
                    }

                    // Runs for any successful response with a body, even without a timestamp,
                    // which resets the interval countdown; unsuccessful responses skip it, so a
                    // later tick retries.
                    SharedPrefUtils.setLastGmtSync(context, appData.getCurrentGmtTime());
                }
            }

            // Reached on every response, including unsuccessful ones, so a failed HTTP status
            // never blocks later syncs.
            isSyncing = false;
        }

        @Override
        public void onFailure(Call<API2GetCurrentTimeResponse> call, Throwable t) {
            writeLog(TAG, "failure serverGmtTime=" + appData.getCurrentGmtTime());
            isSyncing = false;
        }
    };

    private void getCurrentServerTime() {

        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        // Needs a stored login with an ID and at least one cookie; otherwise it ends the sync
        // here.
        if (loginResponse != null && loginResponse.ID != null && SharedPrefUtils.getCookies(context).size() > 0) {
            writeLog(TAG, "getCurrentServerTime");
            DrarirelApiWrapper.getInstance(context.getApplicationContext()).getApi2().getCurrentTime().enqueue(currentTimeResponseCallback);
        }
        else {
            writeLog(TAG, "getCurrentServerTime skipped since user is not logged in");
            isSyncing = false;
        }
    }


    private Callback<LoginResponse> loginResponseCb = new Callback<LoginResponse>() {

        @Override
        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

            LoginResponse loginResponse = response.body();

            if (loginResponse != null) {
                writeLog(TAG, "loginResponseCb success loginResponse.ID=" + loginResponse.ID);

                // An ID of null falls through and clears isSyncing without fetching the time.
                if (loginResponse.ID != null) {
                    appData.setLoginResponse(loginResponse);
                    // Recording the session time makes syncTime skip a re-login for the next 15
                    // minutes.
                    SharedPrefUtils.setLastUserSessionUpdate(context, System.currentTimeMillis());
                    getCurrentServerTime();
                    return;
                }
            }
            else {
                writeLog(TAG, "loginResponseCb success loginResponse is null" );
            }

            isSyncing = false;
        }

        @Override
        public void onFailure(Call<LoginResponse> call, Throwable t) {
            writeLog(TAG, "loginResponseCb failure");
            isSyncing = false;
        }
    };

    private void updateUserSession() {

        if (UserDataUtils.isLoggedIn(context)) {

            // Re-login is attempted only with at least three stored cookies and no other session
            // update in progress.
            if (SharedPrefUtils.getCookies(context).size() >= 3) {

                if (!SharedPrefUtils.isUserSessionOnGoing(context)) {
                    LoginCred loginCred = UserDataUtils.getLoginCredentials(context);

                    if (loginCred != null) {
                        writeLog(TAG, "updateUserSession first");
                        DrarirelApiWrapper.getInstance(context.getApplicationContext()).getApi2()
                                .login(new LoginRequestBody(loginCred.getUsername(), loginCred.getPassword()))
                                .enqueue(loginResponseCb);
                        // Returns with isSyncing still set, leaving loginResponseCb to clear it.
                        return;
                    }
                }
                else {
                    writeLog(TAG, "updateUserSession suspended since session is already updating..");
                }
            }
            else {
                writeLog(TAG, "updateUserSession suspended cookies are empty..");
            }
        }

        // Every path that sends no login request ends here and clears isSyncing.
        isSyncing = false;
        writeLog(TAG, "updateUserSession skipped since user is not logged in");
    }

    private boolean isServerTimeSynced() {
        return serverDate != null;
    }

    public synchronized long getInternalTime() {
        // With an anchor at server time T taken at elapsedRealtime 50000, a reading of 53500
        // yields T plus 3500 ms.
        return (serverDate == null) ? Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE)).getTime().getTime()
                : serverDate.getTime() + (SystemClock.elapsedRealtime() - elapsedRealTime);
    }
}
