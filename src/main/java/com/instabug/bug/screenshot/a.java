/*
 * Keeps one shared capture listener. Once a(Context) registers it, each extra screenshot URI it
 * receives releases the capture helper, is passed on as an EXTRA_IMAGE attachment, and opens the
 * Intent from b_2.a if the stored context still exists.
 */
package com.instabug.bug.screenshot;

import android.content.Context;
import android.net.Uri;

import com.instabug.bug.b_2;
import com.instabug.bug.e;
import com.instabug.library.model.Attachment;
import com.instabug.library.screenshot.ExtraScreenshotHelper;
import com.instabug.library.util.InstabugSDKLogger;

import java.lang.ref.WeakReference;

public class a implements ExtraScreenshotHelper.OnCaptureListener {

    private static a a;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static a a() {
        if (a == null) {
            a = new a();
        }
        return a;
    }

    /**
     * Held weakly so this long-lived instance does not keep the context alive; once the context is
     * collected, no activity is started.
     */
    private WeakReference<Context> b;
    private ExtraScreenshotHelper c;

    private a() {
        c = new ExtraScreenshotHelper();
    }

    public void a(Context context) {
        b = new WeakReference<>(context);
        c.init(this);
    }

    @Override
    public void onExtraScreenshotCaptured(Uri screenshotUri) {
        InstabugSDKLogger.v(a.class, "Uri: " + screenshotUri);
        c.release();

        e.a()
                .d()
                .a(screenshotUri, Attachment.Type.EXTRA_IMAGE);

        if (b != null) {
            Context context = b.get();
            if (context != null) {
                a(context, screenshotUri);
            }
        }
    }

    private void a(Context context, Uri screenshotUri) {
        context.startActivity(b_2.a(context, screenshotUri));
    }

}
