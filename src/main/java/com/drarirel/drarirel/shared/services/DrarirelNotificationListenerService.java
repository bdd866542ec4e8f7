package com.drarirel.drarirel.shared.services;

import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

/**
 * Watches this app's own notifications, so the services know whether an alert notification is
 * still showing (SharedPrefUtils.isNotificationPosted) and when it was last shown
 * (SharedPrefUtils.getNotificationLastShown). Postings are recorded only while listening to
 * notifications is enabled; removals are always recorded so no notification stays marked posted.
 * The system delivers events only after the user grants notification access.
 */
public class DrarirelNotificationListenerService extends NotificationListenerService {

    private static final String TAG = DrarirelNotificationListenerService.class.getSimpleName();

    private void writeLog(String tag, String message) {
        DrarirelLogger logger = DrarirelLogger.getInstance(this.getApplicationContext());
        if (logger != null) {
            logger.write(tag, message);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        writeLog(TAG, "onStartCommand");
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!isOwnNotification(sbn)) {
            return;
        }

        Context context = getApplicationContext();
        boolean listening = SharedPrefUtils.shouldListenToNotifications(context);
        writeLog(TAG, "onNotificationPosted id=" + sbn.getId() + ", listening=" + listening);

        if (listening) {
            SharedPrefUtils.setNotificationPosted(context, sbn.getId(), true);
            SharedPrefUtils.setNotificationLastShown(context, sbn.getId(), System.currentTimeMillis());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (!isOwnNotification(sbn)) {
            return;
        }

        writeLog(TAG, "onNotificationRemoved id=" + sbn.getId());
        SharedPrefUtils.setNotificationPosted(getApplicationContext(), sbn.getId(), false);
    }

    private boolean isOwnNotification(StatusBarNotification sbn) {
        return sbn != null && getPackageName().equals(sbn.getPackageName());
    }
}
