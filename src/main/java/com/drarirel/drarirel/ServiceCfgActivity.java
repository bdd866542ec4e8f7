/*
 * Pulls this device's service settings through DrarirelFBaseDataUtil, saves them locally, then
 * refreshes firmware definitions before telling the user the result. Each resume calls pullConfig,
 * whose callback either copies every remote field into SharedPrefUtils and DrarirelBtProcTracker
 * and goes on to the firmware download, or, on cancellation, shows the retry panel. Both finishing
 * paths clear the notification by local broadcast, and the result panels appear only after a
 * five-second delay. Done restarts the whole process at SplashScreen, while No clears the
 * update-needed flag and opens the phone or tablet main activity.
 */
package com.drarirel.drarirel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseDataUtil;
import com.drarirel.drarirel.shared.services.firebase.FBaseDeviceSettingsData;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.FwConfigUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.tablet.TabletMainActivity;

public class ServiceCfgActivity extends FragmentActivity {
    public static final String TAG = ServiceCfgActivity.class.getSimpleName();
    /**
     * String resource ids for the three texts tvMessage cycles through: settings updated, download
     * failed, and the loading text shown while a pull runs.
     */
    private static final int serviceDone = R.string.dialog_message_sync_services_settings_updated;
    private static final int serviceFail = R.string.dialog_message_unable_to_download_settings;
    private static final int servicePull = R.string.loading_getting_service_settings;
    private TextView btnDone;
    private TextView btnYes;
    private TextView btnNo;
    private TextView tvMessage;
    private View root;
    /**
     * Null until onCreate assigns it, which is why writeLog tests it before writing.
     */
    private DrarirelLogger dLogger;

    /**
     * Any completed read, even one that returns a null config, moves on to the firmware download
     * and ends in the success panel; only a cancelled read leads to the retry-or-skip panel.
     */
    private DrarirelFBaseDataUtil.IConfigForDeviceCallback pullServiceCb = new DrarirelFBaseDataUtil.IConfigForDeviceCallback() {
        @Override
        public void onReadConfig(FBaseDeviceSettingsData config) {
            writeLog(TAG, "onReadConfig");
            // A null config leaves every stored setting as it was but does not stop the flow.
            if(config != null) {
                applyRemoteServiceSettings(config);
            }
            updateFirmwareDefinitions();
        }

        @Override
        public void onCancelledReadConfig() {
            writeLog(TAG, "onCancelledReadConfig");
            // The fail panel appears only after the delay, while the notification is cleared at
            // once.
            showFailPanel();
            clearNotification();
        }
    };

    /**
     * Done state: the only button left is Done, which restarts the app.
     */
    private Runnable updateUIDoneRunnable = new Runnable() {
        @Override
        public void run() {
            tvMessage.setText(serviceDone);
            btnDone.setVisibility(View.VISIBLE);
            btnYes.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
        }
    };

    /**
     * Fail state: Yes retries the pull and No skips into the main screen.
     */
    private Runnable updateUIFailRunnable = new Runnable() {
        @Override
        public void run() {
            tvMessage.setText(serviceFail);
            btnDone.setVisibility(View.GONE);
            btnYes.setVisibility(View.VISIBLE);
            btnNo.setVisibility(View.VISIBLE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dLogger = DrarirelLogger.getInstance(this);

        setContentView(R.layout.activity_service_cfg);
        root = findViewById(R.id.root);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        // All three buttons start hidden; onResume starts the first pull, and only the delayed
        // runnables make buttons visible.
        tvMessage.setText(servicePull);
        btnDone = (TextView) findViewById(R.id.btnDone);
        btnDone.setVisibility(View.GONE);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartApp();
            }
        });
        btnYes = (TextView) findViewById(R.id.btnYes);
        btnYes.setVisibility(View.GONE);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pullConfig();
            }
        });
        // No gives up on this update: it clears the update-needed flag and opens the main screen
        // without restarting the process.
        btnNo = (TextView) findViewById(R.id.btnNo);
        btnNo.setVisibility(View.GONE);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reset the update flag
                SharedPrefUtils.setCfgUpdateNeeded(getApplicationContext(), false);
                startMain();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs a fresh pull on every resume, including the first one after onCreate, so coming
        // back to this screen repeats the download.
        pullConfig();
    }

    private void writeLog(String tag, String msg) {
        if(dLogger != null) {
            dLogger.write(tag, msg);
        }
    }

    private void clearNotification() {

        // The action string has to match the one a receiver registers for; LocalBroadcastManager
        // keeps the broadcast inside this app's process.
        Intent ii = new Intent("BROADCAST_CLEAR_SERVICE_CFG_NOTIFICATION");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        if (localBroadcastManager != null) {
            writeLog(TAG, "clearNotification");
            localBroadcastManager.sendBroadcast(ii);
        } else {
            writeLog(TAG, "clearNotification localBroadcastManager is null");
        }
    }

    private void pullConfig() {
        // Puts the screen back into the loading state before the asynchronous request, so a retry
        // from Yes hides the fail buttons right away.
        tvMessage.setText(servicePull);
        btnDone.setVisibility(View.GONE);
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);
        DrarirelFBaseDataUtil.getConfigForDevice(getApplicationContext(), pullServiceCb);
    }

    /**
     * Request code 123456 with FLAG_CANCEL_CURRENT replaces any pending intent left over from an
     * earlier restart that used the same code.
     */
    private void restartApp() {
        // schedule the splash screen shortly after the process exits
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456,
                new Intent(this, SplashScreen.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time, 100 ms ahead. The alarm is held by the system, so it still
        // fires after System.exit below ends this process and relaunches at SplashScreen.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Force kill of app
        System.exit(0);
    }

    private void startMain() {
        Intent i;
        if(getResources().getBoolean(R.bool.is_tablet)) {
            i = new Intent(this, TabletMainActivity.class);
        } else {
            i = new Intent(this, PhoneMainActivity.class);
        }
        // Reads the root view's size after layout and passes it to the main activity as extras.
        int w = root.getMeasuredWidth();
        int h = root.getMeasuredHeight();
        i.putExtra(BaseDrarirelActivity.EXTRA_WIDTH,w);
        i.putExtra(BaseDrarirelActivity.EXTRA_HEIGHT,h);
        startActivity(i);
        // finish removes this activity, so Back from the main screen does not return here.
        finish();
    }

    private void showSuccessPanel() {
        // A Handler made with no arguments uses the calling thread's looper. The 5000 ms delay
        // keeps the loading text up for five seconds after the result before any button appears.
        Handler mHandler = new Handler();
        mHandler.postDelayed(updateUIDoneRunnable, 5000);
    }

    private void showFailPanel() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(updateUIFailRunnable, 5000);
    }

    private void applyRemoteServiceSettings(FBaseDeviceSettingsData remoteSettings) {
        writeLog(TAG, "applyRemoteServiceSettings");
        writeLog(TAG, "AUTHOR=" + remoteSettings.AUTHOR);
        writeLog(TAG, "DEVICE_NAME=" + remoteSettings.DEVICE_NAME);
        writeLog(TAG, "DATE_MODIFIED=" + remoteSettings.DATE_MODIFIED);

        Context ctx = getApplicationContext();
        // Logs the stored and the incoming version before anything is overwritten.
        writeLog(TAG, "current SERVICE_CFG_VERSION="
                + SharedPrefUtils.getServiceCfgVersion(ctx)
                + ", new SERVICE_CFG_VERSION="
                + remoteSettings.SERVICE_CFG_VERSION);

        SharedPrefUtils.setServiceBasedBtManager(ctx, remoteSettings.SERVICE_BASED_BT_MANAGER);
        SharedPrefUtils.setBgServiceHighPriority(ctx, remoteSettings.BG_SERVICE_PRIORITY_HIGH);
        SharedPrefUtils.setServicesForeground(ctx, remoteSettings.FOREGROUND_SERVICES);
        SharedPrefUtils.setPersistentServices(ctx, remoteSettings.PERSISTENT_SERVICES);
        DrarirelBtProcTracker.setIgnoreScanFailure(ctx, remoteSettings.IGNORE_SCAN_FAILURE);
        DrarirelBtProcTracker.setIgnoreConnectionFailure(ctx, remoteSettings.IGNORE_CONNECTION_FAILURE);
        DrarirelBtProcTracker.setIgnoreDeviceIdle(ctx, remoteSettings.IGNORE_DEVICE_IDLE);
        SharedPrefUtils.setBgServiceInterval(ctx, remoteSettings.BG_SERVICE_INTERVAL);
        SharedPrefUtils.setBtScanningAlwaysHigh(ctx, remoteSettings.BT_SCANNING_ALWAYS_HIGH);
        SharedPrefUtils.setDosimeterReadInterval(ctx, remoteSettings.DOSIMETER_READ_INTERVAL_INDEX);
        DrarirelBtProcTracker.setHighPriorityConnection(ctx, remoteSettings.BT_CONNECTION_FORCE_HIGH_PRIORITY);
        SharedPrefUtils.setShouldListenToNotifications(ctx, remoteSettings.LISTEN_TO_NOTIFICATIONS);
        SharedPrefUtils.setLocationAccuracyDiffLimit(ctx, remoteSettings.LOCATION_ACCURACY_DIFF_LIMIT);
        SharedPrefUtils.setLocationPause(ctx, remoteSettings.LOCATION_PAUSE);
        SharedPrefUtils.setLocationActive(ctx, remoteSettings.LOCATION_ACTIVE);
        SharedPrefUtils.setEnableDosimeterDcNotification(ctx, remoteSettings.ENABLE_NOTIFICATION_DOSIMETER_DC);
        SharedPrefUtils.setEnableNoHourlyRecordNotification(ctx, remoteSettings.ENABLE_NOTIFICATION_NO_HOURLY_RECORD);
        SharedPrefUtils.setUserSessionWaitLong(ctx, remoteSettings.USER_SESSION_LONG_WAIT);
        SharedPrefUtils.setSocketEndpoint(ctx, remoteSettings.SOCKET_ENDPOINT);
        SharedPrefUtils.setSocketDefaultSecret(ctx, remoteSettings.SOCKET_DEFAULT_SECRET);
        SharedPrefUtils.setSocketShouldRefreshApiKey(ctx,remoteSettings.SOCKET_REFRESH_API_KEY);
        SharedPrefUtils.setSocketShouldReconnect(ctx, remoteSettings.SOCKET_RECONNECT);
        SharedPrefUtils.setSocketReconnectLimit(ctx, remoteSettings.SOCKET_RECONNECT_LIMIT);
        // Counting restarts from zero against the reconnect limit that was just written above.
        SharedPrefUtils.setSocketReconCounter(ctx, 0); // reset the reconnect counter
        SharedPrefUtils.setShowResetDoseToggle(ctx, remoteSettings.SHOW_RESET_DOSE_TOGGLE);
        SharedPrefUtils.setEndpointIndex(ctx, remoteSettings.ENDPOINT_INDEX);
        SharedPrefUtils.setTimeSyncInterval(ctx, remoteSettings.TIME_SYNC_INTERVAL);
        DrarirelBtProcTracker.setBgDosageInterval(ctx, remoteSettings.SOCKET_DOSAGE_INTERVAL_BG);
        DrarirelBtProcTracker.setFgDosageInterval(ctx, remoteSettings.SOCKET_DOSAGE_INTERVAL_FG);
        DrarirelBtProcTracker.setDosageIntervalAdjustRate(ctx, remoteSettings.DOSAGE_INTERVAL_ADJUST_RATE);
        DrarirelBtProcTracker.switchNowScreenProtocols(ctx, remoteSettings.SWITCH_NOW_SCREEN_PROTOCOLS);
        SharedPrefUtils.setUseRealtimeData(ctx, remoteSettings.REALTIME_DATA);
        // Written last, so the stored version changes only after every other remote value in this
        // method has been saved.
        SharedPrefUtils.setServiceCfgVersion(ctx, remoteSettings.SERVICE_CFG_VERSION);
    }

    private void updateFirmwareDefinitions() {
        // Success and failure are handled the same way: firmware configs are checked and the
        // update is finished either way, so a failed download never shows the fail panel.
        DrarirelFBaseDataUtil.downloadFwConfigs(getApplicationContext(), new DrarirelFBaseDataUtil.IDownloadFwConfigCallback() {
            @Override
            public void onDownloadFwConfigOk() {
                FwConfigUtils.checkFwCfgs(getApplicationContext());
                finishUpdate();
            }

            @Override
            public void onDownloadFwConfigFailed() {
                FwConfigUtils.checkFwCfgs(getApplicationContext());
                finishUpdate();
            }
        });
    }

    /**
     * Common end of every pull that was not cancelled.
     */
    private void finishUpdate() {
        // clear the update flag
        SharedPrefUtils.setCfgUpdateNeeded(this, false);
        showSuccessPanel();
        clearNotification();
    }
}
