/*
 * Handles incoming Firebase Cloud Messaging data messages by reading a COMMAND value from the
 * payload and using SYNC_ALERTS when the payload has none. Each message first gets a delivery
 * record through DrarirelFBaseDataUtil.confirmNotificationDelivery, and the NotifDeliveryCb passed
 * along carries the command and runs handleCommand whether that record reports success or failure.
 * handleCommand then pulls this device's remote settings, uploads debug logs, zeroes a stored sync
 * time or counter, or restarts alert sync. The logger is set in onCreate, and each log call is
 * skipped while it is null.
 */
package com.drarirel.drarirel.shared.services.firebase;

import android.content.Context;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.services.alerts.AlertUtils;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DrarirelFBaseMessagingService extends FirebaseMessagingService  {
    private static final String TAG = DrarirelFBaseMessagingService.class.getSimpleName();

    private DrarirelLogger dLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // init app logger
        dLogger = DrarirelLogger.getInstance(context);
    }

    /**
     * Called when message is received.
     *  The receiver must be a subclass of FirebaseMessagingService.
     *
     * @param remoteMessage - Object representing the message received from FCM.
     *  */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        writeLog(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> dMap = remoteMessage.getData();
        String command = "SYNC_ALERTS"; // Sync alerts by default
        // An empty or missing payload, or one without COMMAND, falls through to the default
        // SYNC_ALERTS path below.
        if (dMap != null && dMap.size() > 0) {
            writeLog(TAG, "Message data payload: " + remoteMessage.getData());
            String cmdVal = dMap.get(DrarirelFBaseMessageDataKey.COMMAND);
            if (cmdVal != null) {
                // Send delivery confirmation
                NotifDeliveryCb deliveryCb = new NotifDeliveryCb();
                deliveryCb.setCommand(cmdVal);
                // The command runs only after the delivery record reports back, through
                // deliveryCb, whether the write succeeded or failed.
                DrarirelFBaseDataUtil.confirmNotificationDelivery(getApplicationContext(), cmdVal, deliveryCb);
                // Returns so that the default confirmation below is not sent a second time for the
                // same message.
                return;
            }
        }

        writeLog(TAG, "Sync alerts");
        // Send delivery confirmation
        NotifDeliveryCb deliveryCb = new NotifDeliveryCb();
        deliveryCb.setCommand(command);
        DrarirelFBaseDataUtil.confirmNotificationDelivery(getApplicationContext(), command, deliveryCb);
    }

    private void writeLog(String tag, String text) {
        if (dLogger != null) {
            dLogger.write(tag, text);
        }
    }

    /**
     * Logs the received settings, including the stored and the new SERVICE_CFG_VERSION, but does
     * not compare them: it always marks a config update as needed and posts an alert with the
     * fixed NOTIFICATION_ID.
     */
    private void applyRemoteServiceSettings(FBaseDeviceSettingsData config) {
        writeLog(TAG, "applyRemoteServiceSettings");
        writeLog(TAG, "AUTHOR="+config.AUTHOR);
        writeLog(TAG, "DEVICE_NAME="+config.DEVICE_NAME);
        writeLog(TAG, "DATE_MODIFIED="+config.DATE_MODIFIED);

        Context ctx = getApplicationContext();
        writeLog(TAG, "current SERVICE_CFG_VERSION="+SharedPrefUtils.getServiceCfgVersion(ctx)+", new SERVICE_CFG_VERSION="+config.SERVICE_CFG_VERSION);
        SharedPrefUtils.setCfgUpdateNeeded(ctx, true);
        AlertUtils.generate(ctx, getString(R.string.app_name), getString(R.string.notification_message_service_settings_update), DrarirelFBaseDataUtil.NOTIFICATION_ID);
    }

    /**
     * Field listener reused for every SYNC_SERVICE_SETTINGS message; a null config, meaning no
     * entry for this device, is only logged.
     */
    private DrarirelFBaseDataUtil.IConfigForDeviceCallback pullServiceCb = new DrarirelFBaseDataUtil.IConfigForDeviceCallback() {
        @Override
        public void onReadConfig(FBaseDeviceSettingsData config) {
            if (config != null) {
                writeLog(TAG, "onReadConfig");
                applyRemoteServiceSettings(config);
            } else {
                writeLog(TAG, "onReadConfig settings null");
            }
        }

        @Override
        public void onCancelledReadConfig() {
            writeLog(TAG, "onCancelledReadConfig");
        }
    };

    /**
     * Results of a debug log upload are only logged.
     */
    private DrarirelFBaseDataUtil.IPushDebugLogsCallback pushDebugLogsCb = new DrarirelFBaseDataUtil.IPushDebugLogsCallback() {
        @Override
        public void onPushDebugLogsOk() {
            writeLog(TAG, "onPushDebugLogsOk");
        }

        @Override
        public void onPushDebugLogsFailed() {
            writeLog(TAG, "onPushDebugLogsFailed");
        }
    };

    /**
     * Both outcomes run the command, so a failed or cancelled delivery record never stops it from
     * running.
     */
    private class NotifDeliveryCb implements DrarirelFBaseDataUtil.INotificationDeliveryCallback {
        /**
         * Stays SYNC_ALERTS if setCommand is never called.
         */
        private String command = DrarirelFBaseMessageDataValues.SYNC_ALERTS;

        public void setCommand(String command) {
            this.command = command;
        }

        @Override
        public void onNotificationDeliveryOk() {
            handleCommand(command);
        }

        @Override
        public void onNotificationDeliveryFailed() {
            handleCommand(command);
        }
    }

    /**
     * Matching ignores case, so sync_time runs SYNC_TIME; a null or unrecognised command falls
     * back to alert sync.
     */
    private void handleCommand(String command) {
        if (command != null) {
            // SYNC_SERVICE_SETTINGS only starts an asynchronous read; the settings are applied
            // later in pullServiceCb.
            if (command.equalsIgnoreCase(DrarirelFBaseMessageDataValues.SYNC_SERVICE_SETTINGS)) {
                writeLog(TAG, "Sync background services settings");
                // Pull online service settings
                DrarirelFBaseDataUtil.getConfigForDevice(getApplicationContext(), pullServiceCb);
            } else if (command.equalsIgnoreCase(DrarirelFBaseMessageDataValues.PUSH_DEBUG_LOGS)) {
                writeLog(TAG, "Push debug logs");
                DrarirelFBaseDataUtil.pushDebugLogs(getApplicationContext(), pushDebugLogsCb);
            } else if (command.equalsIgnoreCase(DrarirelFBaseMessageDataValues.SYNC_TIME)) {
                writeLog(TAG, "Sync local time");
                SharedPrefUtils.setLastGmtSync(getApplicationContext(), 0);
            } else if (command.equalsIgnoreCase(DrarirelFBaseMessageDataValues.RESET_COUNTERS)) {
                writeLog(TAG, "Reset Counters");
                SharedPrefUtils.setSocketReconCounter(getApplicationContext(), 0);
            } else {
                AlertUtils.setLastAlertSync(getApplicationContext(), 0);
                AlertsSyncManager.getInstance(getApplicationContext()).startSync();
            }
        } else {
            // Sync alerts
            AlertUtils.setLastAlertSync(getApplicationContext(), 0);
            AlertsSyncManager.getInstance(getApplicationContext()).startSync();
        }
    }
}
