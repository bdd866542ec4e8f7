/*
 * Stand-in for the screenshot-annotation launcher of the Instabug SDK (com.instabug.bug.b_2; see
 * com.instabug.library.Instabug). The SDK's own annotation screen is not part of this stand-in, so
 * the intent asks whatever image editor the device has to open the screenshot.
 */
package com.instabug.bug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class b_2 {

    /**
     * The editor is given read and write access to the uri. A new task is asked for, as the
     * context may be the application rather than an activity.
     */
    public static Intent a(Context context, Uri screenshotUri) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(screenshotUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
