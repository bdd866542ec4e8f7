package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

/**
 * Base for tasks with no params, progress or result. It logs through DrarirelLogger when an instance
 * is available.
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {

    private DrarirelLogger dLogger;

    public BaseAsyncTask(Context context) {
        this.dLogger = DrarirelLogger.getInstance(context);
    }

    protected void writeLog(String tag, String value) {
        if (dLogger != null) {
            dLogger.write(tag, value);
        }
    }
}
