/*
 * Stand-in for ExtraScreenshotHelper of the Instabug SDK (see com.instabug.library.Instabug).
 * It hands screenshots taken for a bug report to the listener set by init(), until release().
 * The capture itself belongs to the SDK's reporter screens, which this stand-in does not have,
 * so nothing here takes one.
 */
package com.instabug.library.screenshot;

import android.net.Uri;

public class ExtraScreenshotHelper {

    public interface OnCaptureListener {
        void onExtraScreenshotCaptured(Uri screenshotUri);
    }

    private OnCaptureListener listener;

    public void init(OnCaptureListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }
}
