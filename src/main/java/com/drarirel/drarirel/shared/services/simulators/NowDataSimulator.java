/*
 * Periodically makes up readings for the connected dosimeter held in AppData and announces each
 * update with a local UPDATE_DATA broadcast, so listeners refresh as if real device data had
 * arrived. getInstance lazily creates one shared instance. start schedules a timer task that first
 * fires after one second and then every five seconds, and stop cancels that timer. Calling start
 * again while it runs does nothing, because the non-null timer field guards creation.
 */
package com.drarirel.drarirel.shared.services.simulators;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.shared.fragments.models.DrarirelReadingTrend;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulate data coming from DRARIREL to be displayed on the "Now" dashboard
 */
public class NowDataSimulator extends BaseDataSimulator {

    private static final String TAG = "NowDataSimulator";

    private Context context;
    private AppData appData;

    private Timer timer;
    private TimerTask timerTask;

    // Singleton instance
    private static volatile NowDataSimulator instance;

    /**
     * Obtain singleton instance
     */
    public static final NowDataSimulator getInstance(Context context){
        if (instance == null){
            synchronized (NowDataSimulator.class) {
                // A null context leaves the instance uncreated, so getInstance returns null until
                // it is called with a context.
                if (instance == null && context != null)
                    instance = new NowDataSimulator(context);
            }
        }
        return instance;
    }

    /**
     * Constructor
     */
    private NowDataSimulator(Context context){
        this.context = context;
        this.appData = AppData.getInstance();
    }

    /**
     * Start simulation
     */
    public void start() {

        if (timer == null) {

            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    if (timer == null) { // Check if timer has already been cancelled
                        timerTask.cancel();
                        return;
                    }

                    // Generate random data based on the format of DRARIREL LE
                    LocalDosimeterData localDosimeterData = appData.getConnectedDosimeter();
                    localDosimeterData.setCcd(randomDouble(0, 100));
                    localDosimeterData.setCdr(randomDouble(0, 60));
                    localDosimeterData.setConnected(true);
                    // Since randomInt is inclusive, 0 or 1 each come up, giving an even chance of
                    // charging.
                    localDosimeterData.setCharging(randomInt(0, 1) > 0);
                    // Produces trend values 0, 1 or 2 for DrarirelReadingTrend.fromValue.
                    localDosimeterData.setTrend(DrarirelReadingTrend.fromValue(randomInt(0, 2)));
                    // Subtracts a random 0 to 1440 hours, 0 to 50 minutes and 0 to 60 seconds, all
                    // in milliseconds, from now, so the value is always a past timestamp.
                    localDosimeterData.setTimeFromLastChange(
                            System.currentTimeMillis()
                                    - (randomInt(0, 24 * 60) * 60 * 60 * 1000L)
                                    - (randomInt(0, 50) * 60 * 1000L)
                                    - (randomInt(0, 60) * 1000L));

                    appData.setConnectedDosimeter(localDosimeterData);

                    Intent i = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                }
            };

            timer.schedule(timerTask, 1000, 5000);
        }
    }

    /**
     * Stop simulation
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // Nulling the field lets a later start build a new Timer, because a cancelled Timer
            // rejects new schedules; the running task also checks it at its next run.
            timer = null;
        }
    }
}
