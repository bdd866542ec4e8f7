package com.drarirel.drarirel.shared.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

/**
 * Puts a background service in the foreground with an ongoing notification, and takes it out
 * again. Every service shares one notification id, so the notification shows once however many
 * services are in the foreground.
 */
public final class ServicesFgNotificationUtil {

    private static final String TAG = "ServicesFgNotificationUtil";

    public static final int NOTIFICATION_ID = 7101;
    private static final String CHANNEL_ID = "services_foreground";

    private static final void writeLog(Context context, String msg) {
        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null) {
            logger.write(TAG, msg);
        }
    }

    /**
     * Tapping the notification opens the app's launch screen.
     */
    public static final void show(Context context, Service service) {
        writeLog(context, "show service=" + service.getClass().getSimpleName());

        String title = context.getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // A low importance channel shows no heads-up and makes no sound.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alert_icon)
                .setContentTitle(title)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, launchIntent, flags));
        }

        Notification notification = builder.build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Leaves the foreground and removes the notification. Harmless for a service that was not in
     * the foreground.
     */
    public static final void dismiss(Context context, Service service) {
        writeLog(context, "dismiss service=" + service.getClass().getSimpleName());
        service.stopForeground(true);
    }
}
