package com.drarirel.drarirel.shared.services.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.DrarirelSocketAPI;
import com.drarirel.drarirel.api.NowScreenData;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Realtime data: while enabled and a user is logged in, posts the connected dosimeter's now-screen
 * values to the socket endpoint, every foreground or background dosage interval depending on
 * whether the app is showing. A failed post counts as a reconnect: the interval grows by the
 * dosage interval adjust rate (up to the background interval) and, once reconnecting is off or
 * the reconnect limit is reached, the service stops. A successful post restores the base interval.
 */
public class DrarirelSocketService extends Service {

    private static final String TAG = DrarirelSocketService.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private DrarirelSocketAPI api;
    private String apiEndpoint;
    private boolean running;
    private boolean sending;
    /**
     * Delay added by failed posts on top of the base interval; 0 after a successful post.
     */
    private long backoff;

    private void writeLog(String tag, String message) {
        DrarirelLogger logger = DrarirelLogger.getInstance(getApplicationContext());
        if (logger != null) {
            logger.write(tag, message);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Repeated starts while already running only log; the running loop keeps its schedule.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        writeLog(TAG, "onStartCommand running=" + running);

        if (!running) {
            running = true;
            handler.post(sendRunnable);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        writeLog(TAG, "onDestroy");
        running = false;
        handler.removeCallbacks(sendRunnable);
        super.onDestroy();
    }

    private long getBaseInterval(Context context) {
        return AppData.getInstance().isForeground()
                ? DrarirelBtProcTracker.getFgDosageInterval(context)
                : DrarirelBtProcTracker.getBgDosageInterval(context);
    }

    private void scheduleNext() {
        if (!running) {
            return;
        }

        long interval = getBaseInterval(getApplicationContext()) + backoff;
        handler.postDelayed(sendRunnable, interval);
    }

    private void stop(String reason) {
        writeLog(TAG, "stop " + reason);
        running = false;
        handler.removeCallbacks(sendRunnable);
        stopSelf();
    }

    /**
     * The API is rebuilt whenever the stored endpoint changes. Retrofit needs a base URL ending in
     * "/", which is added when missing.
     */
    private DrarirelSocketAPI getApi(String endpoint) {
        if (api == null || !endpoint.equals(apiEndpoint)) {
            String baseUrl = endpoint.endsWith("/") ? endpoint : endpoint + "/";
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            api = retrofit.create(DrarirelSocketAPI.class);
            apiEndpoint = endpoint;
        }
        return api;
    }

    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = getApplicationContext();

            if (!SharedPrefUtils.useRealtimeData(context)) {
                stop("realtime data disabled");
                return;
            }

            if (!UserDataUtils.hasUserLogged(context)) {
                stop("no user logged in");
                return;
            }

            // The previous post has not answered yet; try again next interval.
            if (sending) {
                scheduleNext();
                return;
            }

            NowScreenData data = DosageUtil.getSocketNowScreenData(context);
            String endpoint = SharedPrefUtils.getSocketEndpoint(context);

            // Without a connected dosimeter the fields stay null and there is nothing to post.
            if (data.DoseRate == null || endpoint == null || endpoint.length() == 0) {
                scheduleNext();
                return;
            }

            try {
                sending = true;
                getApi(endpoint).postNowData(data).enqueue(postCallback);
            } catch (IllegalArgumentException e) {
                // An endpoint that is not a valid URL is reported like a failed post.
                sending = false;
                writeLog(TAG, "invalid endpoint=" + endpoint);
                onPostFailed(context);
            }
        }
    };

    private final Callback<String> postCallback = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            sending = false;

            if (response.isSuccessful()) {
                writeLog(TAG, "postNowData ok code=" + response.code());
                backoff = 0;
                SharedPrefUtils.setSocketReconCounter(getApplicationContext(), 0);
                scheduleNext();
            } else {
                writeLog(TAG, "postNowData failed code=" + response.code());
                onPostFailed(getApplicationContext());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            sending = false;
            writeLog(TAG, "postNowData failure=" + (t != null ? t.getMessage() : "null"));
            onPostFailed(getApplicationContext());
        }
    };

    /**
     * Counts the reconnect, then either stops or waits longer before the next post. For example,
     * a 4000 ms interval with rate 2.5 waits 14000 ms, then 49000 ms, never more than the
     * background interval.
     */
    private void onPostFailed(Context context) {
        int counter = SharedPrefUtils.getSocketReconCounter(context) + 1;
        SharedPrefUtils.setSocketReconCounter(context, counter);

        if (!SharedPrefUtils.socketShouldReconnect(context)
                || counter >= SharedPrefUtils.getSocketReconnectLimit(context)) {
            stop("reconnect counter=" + counter);
            return;
        }

        long base = getBaseInterval(context);
        long current = base + backoff;
        long next = (long) (current * (1.0 + DrarirelBtProcTracker.getDosageIntervalAdjustRate(context)));
        long max = Math.max(base, DrarirelBtProcTracker.getBgDosageInterval(context));
        backoff = Math.min(next, max) - base;

        writeLog(TAG, "reconnect counter=" + counter + ", next in " + (base + backoff) + " ms");
        scheduleNext();
    }
}
