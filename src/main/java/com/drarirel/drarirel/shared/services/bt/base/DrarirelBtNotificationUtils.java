/*
 * Static helpers that announce dosimeter states through the app-local LocalBroadcastManager. Two
 * show a state (dosimeter not in range, no hourly records) using actions from
 * DrarirelBtManagerBroadcast, and two dismiss them using literal action strings. Each sends
 * nothing when the context is null and logs through the shared logger.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

public final class DrarirelBtNotificationUtils
{
    private static final String TAG = DrarirelBtNotificationUtils.class.getSimpleName();

    /**
     * Looks up the logger instance on each call and skips the write when it is null.
     */
    private static final void writeLog (Context ctx, String message) {
        DrarirelLogger dLogger = DrarirelLogger.getInstance (ctx);
        if (dLogger != null) {
            dLogger.write (TAG, message);
        }
    }

    public static final void promptDosimeterNotInRange (final Context context)
    {
        // Logged before the context check, so the call is recorded even when no broadcast goes
        // out.
        writeLog (context, "promptDosimeterNotInRange");
        if (context != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
            if (mgr != null) {
                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_NOT_IN_RANGE.getValue());
                mgr.sendBroadcast (intent);
            }
        }
    }

    public static final void promptDosimeterNoHourlyRecords (final Context context)
    {
        // Each outcome gets its own log line: sent, no broadcast manager, or no context.
        if (context != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance (context);
            if (mgr != null) {
                writeLog (context, "promptDosimeterNoHourlyRecords");
                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_NO_HOURLY_RECORD.getValue());
                mgr.sendBroadcast (intent);
            }
            else {
                writeLog(context, "promptDosimeterNoHourlyRecords local broadcastManager is null");
            }
        }
        else {
            writeLog(context, "promptDosimeterNoHourlyRecords context is null");
        }
    }

    public static final void dismissNotInRangeNotification (final Context context)
    {
        writeLog (context, "dismissNotInRangeNotification");
        if (context != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
            if (mgr != null) {
                // The action is a literal string, not taken from DrarirelBtManagerBroadcast.
                // Receivers must register this exact string.
                mgr.sendBroadcast(new Intent("BROADCAST_CLEAR_DOSIMETER_NOT_IN_RANGE_NOTIFICATION"));
            }
        }
    }

    public static final void dismissNoHourlyRecordNotification (final Context context)
    {
        writeLog (context, "dismissNoHourlyRecordNotification");
        if (context != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
            if (mgr != null) {
                // A literal action, as in dismissNotInRangeNotification, so receivers must
                // register this exact string.
                mgr.sendBroadcast(new Intent("BROADCAST_CLEAR_DOSIMETER_NO_HOURLY_RECORD_NOTIFICATION"));
            }
        }
    }
}
