/*
 * Stand-in for InstabugSDKLogger of the Instabug SDK (see com.instabug.library.Instabug): verbose
 * logging to logcat, tagged with the calling class's simple name.
 */
package com.instabug.library.util;

import android.util.Log;

public final class InstabugSDKLogger {

    private InstabugSDKLogger() {
    }

    public static void v(Class<?> caller, String message) {
        Log.v(caller.getSimpleName(), message);
    }
}
