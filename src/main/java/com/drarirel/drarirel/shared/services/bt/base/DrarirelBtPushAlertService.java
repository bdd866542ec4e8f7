/*
 * Drains a queue of alert bodies kept in shared preferences, pushing the head entry to the server
 * one at a time. A Timer started in onCreate calls sendAlerts every 5000 ms. When no push is in
 * flight and there is a network connection, sendAlerts hands the first entry to SendAlertTask,
 * which enqueues the Retrofit call. The callback drops the head on an HTTP success or shows it as
 * a local notification on failure. Each path clears the volatile sending flag that keeps ticks
 * from overlapping. Once the queue is empty and the last push is at least five minutes old, the
 * timer is cancelled and the service stops itself.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.API2PushAlertResponse;
import com.drarirel.drarirel.api.APIPushAlertRequestBody;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.services.alerts.AlertUtils;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DrarirelBtPushAlertService extends JobIntentService {

    private static final String TAG = DrarirelBtPushAlertService.class.getSimpleName();

    /**
     * Passed to JobIntentService.enqueueWork, which needs one fixed id per service class.
     */
    public static final int JOB_ID = 8002;

    private DrarirelLogger dLogger;
    /**
     * Set by the timer thread and cleared from the AsyncTask thread, the Retrofit callback or the
     * timer thread, so it is volatile; while true, ticks skip sending.
     */
    private volatile boolean sending;

    private Timer timer;

    /**
     * Also clears sending on every outcome, so the timer can start the next push.
     */
    private Callback<API2PushAlertResponse> pushAlertCb = new Callback<API2PushAlertResponse>() {
        @Override
        public void onResponse(Call<API2PushAlertResponse> call, Response<API2PushAlertResponse> response) {
            // The body can be null, for example on a non-2xx response, so the status is logged as
            // null.
            API2PushAlertResponse rsp = response.body();
            String status = rsp != null ? rsp.getResponseContent() : null;
            writeLog(TAG, "pushHourlyDoseCb success=" + status);

            //remove top entry on success
            if (response.isSuccessful()) {
                // Only a 2xx response removes the entry; any other response keeps it, with no
                // notification, and it is retried on a later tick after the 30 s gap.
                clearTop();
            }
            sending = false;
        }

        @Override
        public void onFailure(Call<API2PushAlertResponse> call, Throwable throwable) {
            if (throwable != null) {
                writeLog(TAG, "pushAlertCb failure=" + call.request().url() + " code=" + throwable.getLocalizedMessage());

            } else {
                writeLog(TAG, "pushAlertCb failure");
            }

            //Show a local notification for the alert that could not be pushed
            List<APIPushAlertRequestBody> pushAlerts = SharedPrefUtils.getPushAlerts(getApplicationContext());
            // Re-reads the stored queue and shows its current head, which is normally the body
            // that failed to send.
            if (pushAlerts.size() > 0) {
                generateAlert(pushAlerts.get(0).Title, pushAlerts.get(0).Message);
            }
            sending = false;
        }
    };

    /**
     * A TimerTask can be scheduled only once, so each service instance schedules this task a
     * single time, in onCreate.
     */
    private TimerTask pushAlertsTask = new TimerTask() {
        @Override
        public void run() {
            sendAlerts();
        }
    };


    public DrarirelBtPushAlertService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dLogger = DrarirelLogger.getInstance(getApplicationContext());
        timer = new Timer();
        // Zero delay, so the first tick runs at once; after that it runs every 5000 ms on the
        // Timer's own thread.
        timer.schedule(pushAlertsTask, 0, 5000);
    }

    @Override
    public void onDestroy() {

        writeLog(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Enqueued intents carry no work; sending is driven entirely by the timer started in onCreate.
     */
    @Override
    protected void onHandleWork(Intent intent) { }


    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DrarirelBtPushAlertService.class, JOB_ID, work);
    }

    /**
     * Does nothing until onCreate has set dLogger, and a NullPointerException from the logger is
     * only printed.
     */
    private void writeLog(String tag, String msg) {
        if (dLogger != null) {
            try {
                dLogger.write(tag, msg);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // Does not call super, so intents delivered through startService are not handed to the
        // work queue; START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Runs on each timer tick: it returns early if a push is in flight or there is no network,
     * peeks at the queue head, and sends it or checks the idle timeout.
     */
    private void sendAlerts() {
        Context cxt = getApplicationContext();
        if (cxt != null) {
            if (!sending) {
                if (DeviceInfoUtil.hasNetworkConnection(cxt)) {
                    // Set before the queue is read, so a tick that lands during the send sees the
                    // flag and backs off.
                    sending = true;

                    List<APIPushAlertRequestBody> pushAlerts = SharedPrefUtils.getPushAlerts(getApplicationContext());
                    writeLog(TAG, "sendAlerts " + pushAlerts.size());

                    if (pushAlerts.size() > 0) {
                        // Peeks without removing, so the entry survives a failure or a skipped
                        // send.
                        APIPushAlertRequestBody alertRequestBody = pushAlerts.get(0);

                        try {
                            new SendAlertTask(alertRequestBody).execute();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Resets the flag if the task could not be started; otherwise every
                            // later tick would skip for the life of the service.
                            sending = false;
                        }

                    } else {
                        sending = false;
                        long lastPush = SharedPrefUtils.getTimeLastPushAlert(cxt);
                        long now = System.currentTimeMillis();
                        // Example: a last push 240000 ms ago is under 300000, so the timer keeps
                        // running, and stopping waits until the gap reaches 300000.
                        long timeDiff = now - lastPush;
                        writeLog(TAG, "sendAlerts lastPush=" + DateUtils.millisToString(lastPush, "yyyy-MM-dd'T'HH:mm:ss") + ", timeDiff=" + DosageUtil.convertDuration(cxt, timeDiff, true));

                        //if time since lastPush is more than 5 minutes, kill the service
                        if (timeDiff >= 300000L) {
                            writeLog(TAG, "sendAlerts stopping service");
                            // Cancelled before stopSelf so no further tick calls sendAlerts on a
                            // stopped service.
                            timer.cancel();

                            stopSelf();
                        }
                    }

                } else {
                    writeLog(TAG, "sendDosages found no nework connection");
                }

            } else {
                writeLog(TAG, "sendDosages is already sending");
            }
        }
    }

    /**
     * Sends one queued alert off the timer thread. The entry stays stored until the callback removes
     * it with clearTop after a successful push.
     */
    private class SendAlertTask extends AsyncTask<Void, Void, Void> {
        private APIPushAlertRequestBody pushAlert;

        /**
         * Holds the body that was at the head when the tick ran.
         */
        public SendAlertTask(APIPushAlertRequestBody pushAlert) {
            this.pushAlert = pushAlert;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context cxt = getApplicationContext();
            // Without a login response there is no user ID to send with, so the method falls
            // through and clears sending.
            LoginResponse rsp = UserDataUtils.getLoginResponse(cxt);

            if (rsp != null) {
                long lastNotif = SharedPrefUtils.getTimeLastPushAlert(cxt);
                long currentTime = AppData.getInstance().getCurrentGmtTime();
                // Math.abs turns a stored time that is ahead of the current time into a positive
                // gap. Example: a last push 10000 ms ago gives 10000, which is under 30000, so
                // nothing is sent and the next 5 s tick tries again.
                long timeDiff = Math.abs(currentTime - lastNotif);
                boolean alertNotifPosted = SharedPrefUtils.isNotificationPosted(cxt, AlertsSyncManager.NOTIFICATION_ID);

                writeLog(TAG, "SendAlertTask timeDiff=" + DosageUtil.convertDuration(cxt, timeDiff, true) + ", notifPosted=" + alertNotifPosted);

                // Sends only if at least 30000 ms (30 s) have passed since the last push and
                // notification 5001 is not showing. Otherwise the head entry is kept for a later
                // tick. The time is stored before the call, so a failed call also restarts the 30 s
                // gap.
                if (timeDiff >= 30000L && !alertNotifPosted) {
                    SharedPrefUtils.setTimeLastPushAlert(cxt, AppData.getInstance().getCurrentGmtTime());

                    //hit API
                    DrarirelApiWrapper.getInstance(cxt).getApi2()
                            .pushAlert(rsp.ID, pushAlert)
                            .enqueue(pushAlertCb);

                    // Returns without clearing sending, because the Retrofit callback clears it
                    // once the call finishes.
                    return null;

                }
            }
            // Reached when there is no login or the gap or notification check blocked the send, so
            // the next tick can retry.
            sending = false;

            return null;
        }
    }

    /**
     * Posts under the same notification id that SendAlertTask checks before pushing.
     */
    private void generateAlert(String title, String msg) {
        Context cxt = getApplicationContext();

        if (cxt != null) {
            AlertUtils.generate(
                    cxt,
                    title,
                    msg,
                    AlertsSyncManager.NOTIFICATION_ID
            );
        }
    }

    /**
     * Removes whatever is first in the stored queue when the callback runs, not a specific body;
     * an empty queue is left as it is.
     */
    private void clearTop() {
        Context cxt = getApplicationContext();
        List<APIPushAlertRequestBody> pushAlerts = SharedPrefUtils.getPushAlerts(cxt);

        if (pushAlerts.size() > 0) {
            pushAlerts.remove(0);
            SharedPrefUtils.savePushAlerts(cxt, pushAlerts);
        }
    }
}
