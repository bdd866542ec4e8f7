/*
 * Deletes the logged-in user's cached alerts from DrarirelDb on a background thread, keyed by the
 * ID in the saved login response. Nothing is reported back; the task has no callback and no
 * result.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

public class ClearAlertsCacheTask extends BaseAsyncTask {
    private static final String TAG = "ClearAlertsCacheTask";

    private Context context;

    public ClearAlertsCacheTask(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        writeLog(TAG, "doInBackground");

        DrarirelDb drarirelDb = DrarirelDb.getInstance(context.getApplicationContext());
        drarirelDb.clearAlertCacheForUser(UserDataUtils.getLoginResponse(context).ID);

        return null;
    }
}
