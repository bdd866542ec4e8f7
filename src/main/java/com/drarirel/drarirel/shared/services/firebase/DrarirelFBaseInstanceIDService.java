package com.drarirel.drarirel.shared.services.firebase;

import android.content.Context;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Listens for Firebase instance token refreshes. The new token is only logged here. The database
 * copy is written by DrarirelFBaseDataUtil.updateDeviceToken.
 */
public class DrarirelFBaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = DrarirelFBaseInstanceIDService.class.getSimpleName();
    private DrarirelLogger dLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // init app logger
        dLogger = DrarirelLogger.getInstance(context);
    }

    @Override
    public void onTokenRefresh() {
        // dLogger is set in onCreate. writeLog skips output while it is still null.
        super.onTokenRefresh();

        // Get updated InstanceID token.
        String newToken = FirebaseInstanceId.getInstance().getToken();
        writeLog(TAG, "onTokenRefresh newToken="+newToken);
    }

    private void writeLog(String tag, String text) {
        if (dLogger != null) {
            dLogger.write(tag, text);
        }
    }
}
