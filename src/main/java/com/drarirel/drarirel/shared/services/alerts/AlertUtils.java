/*
 * Posts a tappable alert notification and stores or reads a per-user timestamp of the last alert
 * sync. generate checks config and login state to choose the activity a tap opens, wraps that
 * activity in a PendingIntent and posts the notification under the caller's ID. setLastAlertSync
 * and getLastAlertSync use the same preferences file and the same key pattern: the LAST_ALERT_SYNC
 * key, an underscore, then the user ID. The setter falls back to user "0" when logged out. The
 * getter returns 0 in that case without reading preferences.
 */
package com.drarirel.drarirel.shared.services.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.ServiceCfgActivity;
import com.drarirel.drarirel.SplashScreen;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.drarirel.drarirel.tablet.TabletMainActivity;

/**
 * Holds only static helpers and has no instance fields.
 */
public final class AlertUtils {

    private final static String TAG = "AlertUtils";


    /**
     * DrarirelLogger.getInstance may return null here, in which case the message is dropped.
     */
    private static final void writeLog(Context context, String text) {
        DrarirelLogger logger = DrarirelLogger.getInstance(context);

        if (logger != null)
            logger.write(TAG, text);
    }


    /**
     * Conditionner: if set to tablet, the main activity to show is
     *              TabletMainActivity. Otherwise, PhoneMainActivity
     *              will be launched.
     */
    public static final void generate(Context context, String subject, String content, int notificationID) {
        writeLog(context, "generate");
        Intent onTapIntent = null;

        // A pending config update takes precedence over login state: a logged-in tablet user with
        // a pending update still lands on ServiceCfgActivity, and a logged-out user without one
        // gets SplashScreen.
        if (SharedPrefUtils.isCfgUpdateNeeded(context))
            onTapIntent = new Intent(context, ServiceCfgActivity.class);
        else if (UserDataUtils.getLoginResponse(context) != null){
            // A resource boolean, so its value can differ by device configuration through resource
            // qualifiers.
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet)
                onTapIntent = new Intent(context, TabletMainActivity.class);
            else
                onTapIntent = new Intent(context, PhoneMainActivity.class);
        }
        else
            onTapIntent = new Intent(context, SplashScreen.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates an existing PendingIntent for
        // the same target activity instead of creating a new one.
        PendingIntent onTapPendingIntent = PendingIntent.getActivity(context, 0, onTapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Taken from the system's default notification sound and passed to setSound below.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_alert_icon)
                        .setSound(alarmSound)
                        .setAutoCancel(true)
                        .setContentTitle(subject)
                        .setContentText(content)
                        .setContentIntent(onTapPendingIntent);
        // Sound is left out of this defaults mask so the explicit setSound URI above stays in
        // effect.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);

        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID already in use replaces that notification; AlertsSyncManager always
        // passes its constant ID, so its alerts show as a single notification.
        notificationManager.notify(notificationID, notification);
    }


    public static final void setLastAlertSync(Context context, long currentGmtTime) {
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        // When logged out the timestamp is stored under user "0", a key getLastAlertSync never
        // reads because it returns 0 without a login.
        String userID = loginResponse != null ? loginResponse.ID : "0";

        SharedPreferences sharedPref = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // For user "42" the key is the LAST_ALERT_SYNC value followed by "_42".
        editor.putLong(SharedPrefKey.LAST_ALERT_SYNC.getValue() + "_" + userID, currentGmtTime);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }


    public static final long getLastAlertSync(Context context) {
        // Stays 0 when logged out or when nothing is stored; AlertsSyncManager then sees a time
        // difference equal to the current time, so a fetch runs.
        long lastSync = 0;
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        if(loginResponse != null) {
            String userID = loginResponse != null ? loginResponse.ID : null;

            if (userID != null) {
                SharedPreferences sharedPref = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), context.MODE_PRIVATE);
                // Reads the key written by setLastAlertSync for this user.
                lastSync = sharedPref.getLong(SharedPrefKey.LAST_ALERT_SYNC.getValue() + "_" + userID, 0);
            }
        }

        return lastSync;
    }
}
