/*
 * Converts between density-independent pixels and pixels using the display metrics of the given
 * Context, and logs dp lookups through DrarirelLogger.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.res.Resources;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

public final class DimenUtils {
    private static final void writeLog(Context context, String tag, String message) {
        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null)
            logger.write(tag, message);
    }

    public static final int getResourceDimenDp(Context context, int resourceId) {
        Resources r = context.getResources();
        float scale = r.getDisplayMetrics().density;
        // The dimension resource comes back in pixels. Dividing by density and truncating gives
        // whole dp.
        int dimenDp = (int)(r.getDimension(resourceId) / scale);
        writeLog(context, TAG, "getResourceDimenDp=" + dimenDp);
        return dimenDp;
    }

    public static final int dp2px(Context context, float dpVal) {
        Resources resources = context.getResources();
        // densityDpi / 160 equals the density scale. At 480 dpi, 16 dp becomes 16 × 3 = 48 px,
        // with fractions truncated.
        return (int) (dpVal * (resources.getDisplayMetrics().densityDpi / 160.0F));
    }

    private static final String TAG = "DimenUtils";
}
