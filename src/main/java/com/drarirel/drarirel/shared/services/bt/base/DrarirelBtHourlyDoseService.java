/*
 * Uploads hourly dose records queued in shared preferences, one per timer tick, and keeps a second
 * "stash" list for records the server answers with "0". A Timer starts at once and fires every 5
 * seconds; sendDosages pushes the queue head through PushHourlyDoseTask, and pushHourlyDoseCb
 * decides what happens to it. A "true" result removes the head, "0" moves it to the stash with its
 * failure count raised, and anything else leaves it queued for retry. When the queue empties after
 * a success, the stash is copied back for another round. When the queue is empty and the tracked
 * last hourly record is at least five minutes old, the timer is cancelled and the service stops.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.API2PushHourlyDoseResponse;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.shared.fragments.asynctasks.PushHourlyDoseTask;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DrarirelBtHourlyDoseService extends JobIntentService {

    private static final String TAG = DrarirelBtHourlyDoseService.class.getSimpleName();
    public static final int JOB_ID = 8003;

    private DrarirelLogger dLogger;
    private Timer timer;
    /**
     * Set in sendDosages and cleared by every callback path, by a failed task start and by the
     * empty-queue branch. It is volatile because the timer thread reads it.
     */
    private volatile boolean sending;
    private long lastCheck;

    private Callback<API2PushHourlyDoseResponse> pushHourlyDoseCb = new Callback<API2PushHourlyDoseResponse>() {
        @Override
        public void onResponse(Call<API2PushHourlyDoseResponse> call, Response<API2PushHourlyDoseResponse> response) {
            // Defaults to "false", so a missing body or field counts as neither "true" nor "0" and
            // the head stays queued.
            String success = "false";
            API2PushHourlyDoseResponse body = response.body();
            if (body != null) {
                if (body.success != null) {
                    success = body.success;
                }
            }

            writeLog (TAG,"pushHourlyDoseCb success=" + success);
            boolean proceed = success.equalsIgnoreCase("true");
            boolean switchPosition = false;
            // Example: success "0" gives proceed false, so prepareNextDosage only logs, then
            // switchPositions moves the head to the stash. With "true", the head is removed and
            // switchPositions is skipped.
            prepareNextDosage (proceed);
            if (!proceed && success.equalsIgnoreCase("0")) {
                switchPosition = true;
            }

            if (switchPosition) {
                switchPositions();
            }

            sending = false;
        }
        @Override
        public void onFailure(Call<API2PushHourlyDoseResponse> call, Throwable t) {
            if (t != null) {
                writeLog( TAG,"pushHourlyDoseCb failure=" + call.request().url() + " code=" + t.getLocalizedMessage());
            }
            else {
                writeLog( TAG,"pushHourlyDoseCb failure");
            }
            // Called with false, so it only logs; the head stays in front and is retried on a
            // later tick.
            prepareNextDosage (false);
            sending = false;
        }
    };

    private TimerTask checkDosagesTask = new TimerTask() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // lastCheck starts at 0, so the first tick passes. Each later run needs strictly more
            // than 5000 ms since the previous one.
            if ((currentTime-lastCheck) > 5000)
            {
                lastCheck = currentTime;
                sendDosages();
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
        // start checking every 5sec
        timer.schedule (checkDosagesTask, 0, 5000);
    }

    @Override
    public void onDestroy () {
        writeLog (TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DrarirelBtHourlyDoseService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork (Intent intent) {
    }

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

    private void sendDosages () {
        Context ctx = getApplicationContext();
        if (ctx == null) {
            return;
        }

        if (sending) {
            writeLog (TAG,"sendDosages is already sending");
            return;
        }

        if (!DeviceInfoUtil.hasNetworkConnection(ctx)) {
            writeLog (TAG,"sendDosages found no network connection");
            return;
        }

        sending = true;
        List<HourlyRecordRequestBody> dosages = SharedPrefUtils.getHourlyDosages(getApplicationContext());
        writeLog (TAG,"sendDosages " + dosages.size());
        // Only the head is pushed on each tick.
        if (dosages.size() > 0) {
            try {
                new PushHourlyDoseTask (ctx, dosages.get(0), pushHourlyDoseCb).execute();
            } catch (Exception e) {
                e.printStackTrace();
                sending = false;
            }
        }
        else {
            // check if we ran last push at least 5min ago
            long lastPush = DrarirelBtProcTracker.getLastHourlyRecordTime (ctx, SharedPrefUtils.getPreferredDevice(ctx));
            long currentTime = AppData.getInstance().getCurrentGmtTime();
            // Example: a last record 2 minutes ago gives 120000 ms, below 300000, so ticking
            // continues. At 6 minutes (360000 ms) the timer is cancelled and the service stops.
            long timeDiff = currentTime - lastPush;
            String userReadable = DateUtils.millisToString (lastPush, "yyyy-MM-dd'T'HH:mm:ss");
            String timeDescr = DosageUtil.convertDuration (ctx, timeDiff, true);
            writeLog (TAG,"sendDosages lastPush=" + userReadable + ", timeDiff=" + timeDescr);

            // reset is already being sent flag
            sending = false;
            if (timeDiff >= 5 * 60 * 1000) {
                writeLog (TAG,"sendDosages stopping service");
                timer.cancel();
                stopSelf ();
            }
        }
    }

    /**
     * Called with true after a successful push. If the queue is empty once the head is removed, the
     * stash is moved back into the queue and the stash is emptied.
     */
    private void prepareNextDosage (boolean removeLast) {
        writeLog (TAG,"prepareNextDosage removeLast=" + removeLast);
        if (!removeLast) {
            return;
        }

        Context ctx = getApplicationContext();
        List<HourlyRecordRequestBody> values = SharedPrefUtils.getHourlyDosages(ctx);
        if (values.size() > 0) {
            values.remove(0);
            SharedPrefUtils.saveHourlyDosages(ctx, values);
        }
        // This check runs after the removal, and also when the queue was already empty. Example:
        // queue [A], stash [B, C]; after A succeeds, the queue becomes [B, C] and the stash [].
        if (values.size() == 0) {
            // no dosages left; restore stashed dosages
            values = SharedPrefUtils.getHourlyDosagesStash(ctx);
            if (values.size() > 0) {
                // restore dosages for retry
                SharedPrefUtils.saveHourlyDosages(ctx, values);
                // reset list of dosage stash
                SharedPrefUtils.saveHourlyDosageStash(ctx, new ArrayList<>());
            }
        }
    }

    /**
     * Takes the head out of the queue. The count is read before it is raised: at count 5 the
     * record is stashed and rises to 6, and the next "0" result drops it and clears its count.
     */
    private void switchPositions () {
        writeLog(TAG, "switchPositions");
        Context ctx = getApplicationContext();
        List<HourlyRecordRequestBody> values = SharedPrefUtils.getHourlyDosages(ctx);
        List<HourlyRecordRequestBody> stash = SharedPrefUtils.getHourlyDosagesStash(ctx);
        if (values.size() > 0) {
            HourlyRecordRequestBody record = values.remove(0);
            SharedPrefUtils.saveHourlyDosages(ctx, values);
            int failedPush = SharedPrefUtils.countFailedPushForDose(ctx, record);
            writeLog(TAG, "switchPositions failedPush=" + failedPush);

            // if failing more than 5 times, drop the record
            if (failedPush <= 5) {
                // keep at most 48 stashed records;
                // otherwise remove oldest record
                if (stash.size() == 48) {
                    // Removing the oldest entry at exactly 48 keeps the stash at 48 after the add
                    // below.
                    stash.remove(0);
                }
                stash.add(record);
                // increase failed push on dose
                SharedPrefUtils.incFailedPushForDose(ctx, record);
                // keep stack of failed pushed records
                SharedPrefUtils.saveHourlyDosageStash(ctx, stash);
            }
            else {
                // done with this record; prepare for the next one
                SharedPrefUtils.clearFailedPushForDose (ctx, record);
            }
        }
    }
}
