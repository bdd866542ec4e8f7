/*
 * Drains a queue of dosimeter pairing updates kept in shared preferences, sending the head to the
 * server one at a time from a background Timer and then refreshing the account's dosimeter list in
 * the local database. A tick every 5 seconds, starting 90 seconds after creation, calls
 * sendUpdates, which pushes the head through PushDosimeterDataTask. Any response removes that head
 * and starts the account sync, whose callback saves the list and clears the busy flag. The
 * volatile sending flag is shared by the timer thread, the callbacks and the task, and it keeps at
 * most one push-and-sync chain running. When the queue is empty the timer is cancelled and the
 * service stops itself.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.PairDosimeterRequestBody;
import com.drarirel.drarirel.api.PairDosimeterResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.asynctasks.AccountDosimeterTask;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DrarirelBtDosimeterDataUpdateService extends JobIntentService {

    private static final String TAG = DrarirelBtDosimeterDataUpdateService.class.getSimpleName();
    /**
     * JobIntentService needs the same job id on every enqueue for this class.
     */
    public static final int JOB_ID = 8001;

    private DrarirelLogger dLogger;
    private Timer timer;
    /**
     * Set when sendUpdates claims the slot. It is cleared by either failure callback, the sync
     * response, a missing API, a failed task start, or stopService. It is volatile because the
     * timer thread reads it while the callbacks write it.
     */
    private volatile boolean sending;
    /**
     * Starts at 0, so the first tick always passes the 5-second gate.
     */
    private long lastCheck;

    /**
     * A successful push does not clear sending. The flag stays set through the follow-up account
     * sync, so timer ticks skip until that sync ends.
     */
    private Callback<PairDosimeterResponse> pairDosimeterCb = new Callback<PairDosimeterResponse>() {
        @Override
        public void onResponse(Call<PairDosimeterResponse> call, Response<PairDosimeterResponse> response) {
            writeLog (TAG,"pairDosimeterCb success");
            printResultAsString (response);

            Context ctx = getApplicationContext();
            List<PairDosimeterRequestBody> updates = SharedPrefUtils.getDosimeterUpdates(ctx);
            // Runs for any HTTP response, so the head is dropped whatever status came back. The
            // size check keeps remove(0) from throwing on an empty list.
            if (updates.size() > 0) {
                // remove first item and saved updated list
                updates.remove(0);
                SharedPrefUtils.saveDosimeterUpdates (ctx, updates);
            }

            // One account sync follows every pushed update.
            doSyncDosimeters();
        }
        @Override
        public void onFailure(Call<PairDosimeterResponse> call, Throwable t) {
            if (t != null) {
                writeLog( TAG,"pairDosimeterCb failure=" + call.request().url() + " code=" + t.getLocalizedMessage());
            }
            else {
                writeLog( TAG,"pairDosimeterCb failure");
            }
            // The head stays queued, so a later tick retries the same update.
            sending = false;
        }
    };

    private Callback<List<API2AccountDosimeterItem>> syncDosimetersCb = new Callback<List<API2AccountDosimeterItem>>() {
        @Override
        public void onResponse(Call<List<API2AccountDosimeterItem>> call, Response<List<API2AccountDosimeterItem>> response) {
            writeLog (TAG,"syncDosimetersCb success");
            printResultAsString (response);

            Context ctx = getApplicationContext();
            final List<API2AccountDosimeterItem> items = response.body();
            // A null body leaves the stored dosimeters as they were.
            if (items != null) {
                final DrarirelDb db = DrarirelDb.getInstance(ctx);
                // The account's old rows are deleted first, so the saved list replaces them rather
                // than adding to them.
                db.deleteDosimetersForAccount (UserDataUtils.getLoginResponse(ctx).Account);
                db.saveAccountDosimeters (items);

                // An empty list still clears the account's rows, and it is also announced by a
                // local broadcast.
                if (items.size() == 0) {
                    Intent intent = new Intent (DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue());
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast (intent);
                }
            }

            // Ends the chain begun in sendUpdates, so the next tick may send the following queued
            // update.
            sending = false;
        }
        @Override
        public void onFailure(Call<List<API2AccountDosimeterItem>> call, Throwable t) {
            if (t != null) {
                writeLog( TAG,"syncDosimetersCb failure=" + call.request().url() + " code=" + t.getLocalizedMessage());
            }
            else {
                writeLog( TAG,"syncDosimetersCb failure");
            }
            sending = false;
        }
    };

    private TimerTask checkUpdatesTask = new TimerTask() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Example: lastCheck is 0 at first, so currentTime - 0 exceeds 5000 and the first tick
            // runs. After that, a tick only runs once strictly more than 5000 ms have passed since
            // the last run.
            if ((currentTime-lastCheck) > 5000)
            {
                lastCheck = currentTime;
                sendUpdates();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ask the system to restart the service if it gets killed
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dLogger = DrarirelLogger.getInstance (getApplicationContext());
        timer = new Timer();
        // start checking every 5sec, with 90sec delay
        timer.schedule (checkUpdatesTask, 90000, 5000);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DrarirelBtDosimeterDataUpdateService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork (Intent intent) {
    }

    /**
     * Logging never throws to callers: a NullPointerException from the logger is caught, and
     * nothing is written before onCreate sets dLogger.
     */
    private void writeLog (String tag, String message) {
        if (dLogger != null) {
            try {
                dLogger.write (tag, message);
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Logs only the non-null fields. For example, DosimeterId d1 and FwVersion f2 with the others
     * null gives "updateDosimeter = { DosimeterId : d1, FwVersion : f2 }".
     */
    private void printPairDosimeterData (PairDosimeterRequestBody body) {
        if (body != null) {
            StringBuilder sb = new StringBuilder ("");
            String[] keys = new String[] {"DosimeterId", "AccountId", "UserId", "FwVersion"};
            String[] values = new String[] {body.DosimeterId, body.AccountId, body.UserId, body.FwVersion};
            // keys and values are parallel arrays of length 4, so adding a field means extending
            // both arrays and the loop bound.
            for (int i = 0; i < 4; i++) {
                if (values[i] != null) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(keys[i] + " : " + values[i]);
                }
            }
            writeLog (TAG,"updateDosimeter = { " + sb.toString() + " }");
        }
    }

    private void printResultAsString (Response resp) {
        if (resp != null) {
            Gson gson = new Gson();
            // Gson serializes whatever body Retrofit parsed, so a missing body is logged as null.
            String body = gson.toJson(resp.body());
            writeLog(TAG, "url=" + resp.raw().request().url() + " body=" + body);
        }
    }

    /**
     * Runs on the timer thread. A missing context, a running chain or no network each return
     * without touching the queue or the flag.
     */
    private void sendUpdates () {
        Context ctx = getApplicationContext();
        if (ctx == null) {
            return;
        }

        if (sending) {
            writeLog (TAG,"sendUpdates already sending");
            return;
        }

        if (!DeviceInfoUtil.hasNetworkConnection(ctx)) {
            writeLog (TAG,"sendUpdates found no network connection");
            return;
        }

        // The flag is claimed before the queue is read, so a later tick sees it as busy while the
        // task is still starting.
        sending = true;
        List<PairDosimeterRequestBody> updates = SharedPrefUtils.getDosimeterUpdates(ctx);
        writeLog (TAG,"sendUpdates " + updates.size());
        if (updates.size() > 0) {
            try {
                new PushDosimeterDataTask(ctx, updates.get(0), pairDosimeterCb).execute();
            } catch (Exception e) {
                e.printStackTrace();
                // If the task cannot start, the flag is released so the next tick can retry.
                sending = false;
            }
        }
        else {
            // stop executing and check if drarirel-dosimeter-sync service
            // has been run in the last 5min
            String devAddr = SharedPrefUtils.getPreferredDevice (ctx);
            // The last-update lookup runs only when a preferred device address is stored, and its
            // result is logged. Both this branch and the fall-through end in stopService.
            if (devAddr != null && devAddr.length() > 0) {
                long lastUpdate = DrarirelBtProcTracker.getLastDosimeterInfoUpdate(ctx, devAddr);
                long currentTime = AppData.getInstance().getCurrentGmtTime();
                long timeDiff = currentTime - lastUpdate;
                String userReadable = DateUtils.millisToString (lastUpdate, "yyyy-MM-dd'T'HH:mm:ss");
                String timeDescr = DosageUtil.convertDuration (ctx, timeDiff, true);
                writeLog (TAG,"sendUpdates lastUpdate=" + userReadable + ", timeDiff=" + timeDescr);

                // 5 * 60 * 1000 = 300000 ms, five minutes.
                if (timeDiff >= 5 * 60 * 1000)
                {
                    stopService();
                    return;
                }
            }
            stopService();
        }
    }

    private void stopService () {
        writeLog (TAG,"sendUpdates stopping service");
        // Cancelling discards the scheduled ticks, so sendUpdates is not called again in this
        // instance.
        timer.cancel();
        stopSelf ();
        sending = false;
    }

    private void doSyncDosimeters () {
        Context ctx = getApplicationContext();
        // The task receives syncDosimetersCb, whose handlers release the sending flag.
        new AccountDosimeterTask (ctx, syncDosimetersCb).execute();
    }

    /**
     * An inner (non-static) class, so it can log through the service and clear the service's
     * sending flag.
     */
    private class PushDosimeterDataTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private PairDosimeterRequestBody body;
        private Callback<PairDosimeterResponse> pairDosimeterCb;

        public PushDosimeterDataTask(Context context, PairDosimeterRequestBody body, Callback<PairDosimeterResponse> pairDosimeterCb) {
            this.context = context;
            this.body = body;
            this.pairDosimeterCb = pairDosimeterCb;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            printPairDosimeterData(body);

            DrarirelAPI2 api = DrarirelApiWrapper.getInstance(context).getApi2();
            if (api != null) {
                Call<PairDosimeterResponse> call = api.pairDosimeter(body);
                // enqueue returns at once, and the result arrives later in pairDosimeterCb.
                call.enqueue(pairDosimeterCb);
            }
            else {
                // Without an API no callback will fire, so the flag is released here; otherwise
                // every later tick would skip.
                sending = false;
            }
            return null;
        }
    }
}
