/*
 * Runs a repeating loop that pulls alerts page by page from the API, saves them to the local
 * database, raises a notification for a fresh unread alert and reschedules itself. startSync leads
 * to getAlerts, which compares the time since the last sync with the configured interval. The
 * fetch enqueues a Retrofit call; its callback either saves the page, which bumps currentPage and
 * loops back to getAlerts, clears the alert cache, or ends the cycle in waitAndSync. waitAndSync
 * clears isActive, broadcasts the end and posts syncStarter 30000 ms later on a private
 * HandlerThread. Creating the singleton starts the first cycle.
 */
package com.drarirel.drarirel.shared.services.alerts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.APIGetAlertsResponseItem;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.asynctasks.ClearAlertsCacheTask;
import com.drarirel.drarirel.shared.fragments.models.AlertData;
import com.drarirel.drarirel.shared.services.AlertsManagerBroadcast;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertsSyncManager {

    /**
     * Passed to AlertUtils.generate, so each new alert replaces the previous notification.
     */
    public static final int NOTIFICATION_ID = 5001;

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile AlertsSyncManager instance = null;

    private static final String TAG = "AlertsSyncManager";

    /**
     * Application context, so the long-lived singleton holds no activity.
     */
    private Context context;

    /**
     * 1-based page sent to the API: reset to 1 by startSync and incremented after each page that
     * inserted rows.
     */
    private int currentPage;
    /**
     * Blocks overlapping cycles in startSync; set at cycle start and cleared only in waitAndSync.
     */
    private boolean isActive;
    private HandlerThread handlerThread;
    private Handler handler;
    private AppData appData;
    private DrarirelLogger dLogger;
    /**
     * In-memory id of the last alert checked for notification; starts at 0 and is lost when the
     * process ends.
     */
    private long lastAlertId;


    /*
     * METHODS
     */
    /* INIT */
    public static AlertsSyncManager getInstance(Context context) {
        // Returns null when no instance exists yet and context is null.
        if (instance == null && context != null) {
            synchronized (AlertsSyncManager.class) {
                // Rechecked under the lock so two threads racing past the outer check create only
                // one instance.
                if (instance == null) {
                    instance = new AlertsSyncManager(context);
                }
            }
        }

        return instance;
    }


    private AlertsSyncManager(Context context) {
        this.context = context.getApplicationContext();
        dLogger = DrarirelLogger.getInstance(context);
        appData = AppData.getInstance();

        // A dedicated looper thread, so the delayed runnables below run off the main thread.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        writeLog(TAG, "init");
        // The first getInstance call with a context therefore starts syncing right away.
        startSync();
    }
    /* /INIT */


    private void writeLog(String tag, String text) {
        if (dLogger != null)
            dLogger.write(tag, text);
    }


    private long getWaitTime() {
        long waitTime = SharedPrefUtils.getAlertsSyncInterval(context);
        writeLog(TAG, "getWaitTime=" + waitTime);
        return waitTime;
    }


    private Runnable syncStarter = new Runnable() {
        @Override
        public void run() {
            startSync();

            try {
                // Drops any still-queued copies of this runnable so repeated posts don't trigger
                // extra cycles.
                handler.removeCallbacks(this);
            } catch (NullPointerException npex) {
                npex.printStackTrace();
            }
        }
    };


    private void waitAndSync() {
        writeLog(TAG, "waitAndSync");
        // Cleared before the delayed post so the later startSync passes its guard.
        isActive = false;

        broadcastEndSync();

        handler.postDelayed(syncStarter, 30000); // try to sync after a minimum of 30 seconds
    }


    public void startSync() {
        if (!isActive) {
            isActive = true;
            // Each cycle pages from the start.
            currentPage = 1;

            broadcastStartSync();
            getAlerts();
        }
    }


    private void getAlerts() {
        long currentTime = appData.getCurrentGmtTime();
        long lastSync = AlertUtils.getLastAlertSync(context);
        long waitTime = getWaitTime();
        // abs counts a clock that moved backward as elapsed time too.
        long timeDiff = Math.abs(currentTime - lastSync);

        writeLog(TAG, "getAlerts" +
                "\ncurrentTime=" + currentTime +
                "\nlastSync=" + lastSync +
                "\nwaitInterval=" + waitTime +
                "\ntimeDiff=" + timeDiff);

        // With an interval of 600000 and a last sync 400000 ago, 400000 < 600000, so the fetch
        // waits and the check repeats 30000 ms later.
        if (timeDiff >= waitTime) {
            new GetAlertsTask().execute();
        } else
            waitAndSync();
    }


    private class GetAlertsTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // if not logged in, wait and try again later
            LoginResponse currentUser = UserDataUtils.getLoginResponse(context);

            if (currentUser == null) {
                writeLog(TAG, "Not logged in..");
                waitAndSync();
            } else {
                DrarirelApiWrapper drarirelApiWrapper = DrarirelApiWrapper.getInstance(context);

                Call<List<APIGetAlertsResponseItem>> alertsCall = drarirelApiWrapper.getApi2().getAlerts(currentUser.ID, Integer.toString(currentPage));
                // enqueue returns at once; the result arrives in alertsCallback.
                alertsCall.enqueue(alertsCallback);
            }

            return null;
        }
    }


    private Callback<List<APIGetAlertsResponseItem>> alertsCallback = new Callback<List<APIGetAlertsResponseItem>>() {
        @Override
        public void onResponse(Call<List<APIGetAlertsResponseItem>> call, Response<List<APIGetAlertsResponseItem>> response) {
            writeLog(TAG, "success=" + response.raw().request().url());

            // A non-2xx response ends the cycle without recording a sync time.
            if (response.isSuccessful()) {
                List<APIGetAlertsResponseItem> apiGetAlertsResponseItems = response.body();
                LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

                if (loginResponse != null) {

                    // A non-empty page hands control to SaveReadingsTask, which continues or ends
                    // the cycle itself.
                    if (apiGetAlertsResponseItems.size() > 0) {
                        new SaveReadingsTask(apiGetAlertsResponseItems).execute();

                        return; // we exit here since there is still data to save
                    } else {
                        // An empty page means paging is done, so the sync time is recorded before
                        // waiting.
                        AlertUtils.setLastAlertSync(context, appData.getCurrentGmtTime());

                        // An empty first page means the server has no alerts, so the local cache
                        // is cleared; AlertsCacheCleaner then calls waitAndSync.
                        if (apiGetAlertsResponseItems.size() == 0 && currentPage == 1)
                            new AlertsCacheCleaner(context).execute();
                        else
                            waitAndSync();
                    }
                } else {
                    writeLog(TAG, "Not logged in..");
                    waitAndSync();
                }
            } else {
                waitAndSync();
            }
        }

        @Override
        public void onFailure(Call<List<APIGetAlertsResponseItem>> call, Throwable t) {
            // Retries through getAlerts directly, keeping currentPage and isActive, so the same
            // page is asked again after the interval check.
            handler.postDelayed(alertSyncRestarter, 30000); // 30 seconds
        }
    };


    /**
     * runnable for restarting sync in 30 seconds
     */
    private Runnable alertSyncRestarter = new Runnable() {
        @Override
        public void run() {
            getAlerts();
        }
    };


    private class SaveReadingsTask extends AsyncTask<Void, Void, Void> {
        private List<APIGetAlertsResponseItem> apiGetAlertsResponseItems;

        public SaveReadingsTask(List<APIGetAlertsResponseItem> apiGetAlertsResponseItems) {
            this.apiGetAlertsResponseItems = apiGetAlertsResponseItems;
        }


        protected Void doInBackground(Void... params) {
            DrarirelDb db = DrarirelDb.getInstance(context);
            writeLog(TAG, "apiGetAlertsResponseItems=" + apiGetAlertsResponseItems.size());
            // Returns the number of rows inserted for this page.
            long rowsInserted = db.saveAlerts(appData, apiGetAlertsResponseItems, currentPage);

            if (rowsInserted > 0)
                for (APIGetAlertsResponseItem apiGetAlertsResponseItem : apiGetAlertsResponseItems)
                    writeLog(TAG, "id=" + apiGetAlertsResponseItem.ID + ", subject=" + apiGetAlertsResponseItem.Subject + ", content=" + apiGetAlertsResponseItem.Content + ", page=" + currentPage);

            // notify about the newest alert on the first page
            if (currentPage == 1)
                checkLast();

            writeLog(TAG, "rowsInserted=" + rowsInserted);

            // Page 1 inserting 5 rows leads to page 2; page 2 inserting 0 records the sync time
            // and waits.
            if (rowsInserted > 0) {
                Intent intent = new Intent(AlertsManagerBroadcast.ROWS_INSERTED.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // prepare for next page
                currentPage++;
                // The interval check passes again because lastSync is only updated once paging
                // ends.
                getAlerts();
            } else {
                AlertUtils.setLastAlertSync(context, appData.getCurrentGmtTime());
                waitAndSync();
            }

            return null;
        }
    }


    /**
     * Chains waitAndSync after the cache clear completes.
     */
    private class AlertsCacheCleaner extends ClearAlertsCacheTask {
        public AlertsCacheCleaner(Context context) {
            super(context);
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            waitAndSync();
        }
    }


    private void checkLast() {
        writeLog(TAG, "checkLast");
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        if (loginResponse != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), context.MODE_PRIVATE);
            String userID = loginResponse.ID;
            String sharedPrefLstDsplKey = SharedPrefKey.LAST_ALERT_DISPLAY + "_" + userID;
            // 0 when nothing has been shown for this user yet.
            long lastDisplay = sharedPref.getLong(sharedPrefLstDsplKey, 0);
            // Queried with the user ID, the last display time and 1; only the first result is
            // used.
            List<AlertData> dbAlerts = DrarirelDb.getInstance(context).getAlerts(userID, lastDisplay, 1);

            writeLog(TAG, "alerts=" + dbAlerts.size());
            long currentTime = appData.getCurrentGmtTime();

            if (dbAlerts.size() > 0) {
                AlertData dbAlert = dbAlerts.get(0);

                // Alerts already read never notify.
                if (!dbAlert.is_read()) {
                    long timeDiff = Math.abs(currentTime - dbAlert.getDate());
                    writeLog(TAG, "alert ID:" + dbAlert.getAlert_id() + ", date=" + dbAlert.getDate() + ", currentTime=" + currentTime + ", timeDiff=" + timeDiff);

                    // lastAlertId is updated even when the alert is too old, so that alert never
                    // notifies later.
                    if(dbAlert.getAlert_id() != lastAlertId) {
                        lastAlertId = dbAlert.getAlert_id();

                        // An alert dated 10000 before now notifies; one dated 45000 before now
                        // does not.
                        if (timeDiff <= 30000) {
                            Intent intent = new Intent(AlertsManagerBroadcast.NEW_ALERT.getValue());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            AlertUtils.generate(context, dbAlert.getSubject(), dbAlert.getContent(), NOTIFICATION_ID);
                        }
                    }
                }
            }

            // write down the last display date. we dont care whether it
            //   was previously read or not
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            // The next checkLast passes this time to the database query.
            sharedPrefEditor.putLong(sharedPrefLstDsplKey, currentTime);
            sharedPrefEditor.commit();
        }
    }


    private void broadcastStartSync() {
        writeLog(TAG, "broadcastStartSync");
        // Sent once per cycle; page loops and failure retries do not repeat it.
        Intent intent = new Intent(AlertsManagerBroadcast.START_SYNC.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    private void broadcastEndSync() {
        writeLog(TAG, "broadcastEndSync");
        // Sent from waitAndSync, which ends every cycle.
        Intent intent = new Intent(AlertsManagerBroadcast.END_SYNC.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
