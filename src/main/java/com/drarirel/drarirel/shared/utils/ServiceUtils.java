/*
 * Checks whether a background refresh is due by comparing the elapsed time with the configured
 * service interval.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

public final class ServiceUtils {

    public static final String TAG = "ServiceUtils";


    private static final void writeLog(Context ctx, String className, String msg) {

        DrarirelLogger logger = DrarirelLogger.getInstance(ctx);

        if (logger != null) {
            logger.write(className, msg);
        }
    }


    /**
     * With an interval of 900000 ms and a last refresh 600000 ms ago, 600000 < 900000 gives false;
     * a lastRefreshMillis in the future gives a negative difference and also false.
     */
    public static final boolean isReadyForRefresh(Context context, long lastRefreshMillis) {

        long alarmInterval = SharedPrefUtils.getBgServiceInterval(context);
        long timeDiff = System.currentTimeMillis() - lastRefreshMillis;

        writeLog(context, TAG, "isReadyForRefresh alarmInterval=" + alarmInterval + ", timeDiff=" + timeDiff);

        return (timeDiff >= alarmInterval);
    }
}
