package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

/**
 * Base list adapter that gives subclasses the context and a log writer backed by DrarirelLogger.
 */
public abstract class DrarirelBaseAdapter extends BaseAdapter {

    protected Context context;

    private DrarirelLogger dLogger;

    public DrarirelBaseAdapter(Context context) {
        this.context = context;
        dLogger = DrarirelLogger.getInstance(context);
    }

    /**
     * Does nothing when no logger instance was obtained.
     */
    protected void writeLog(String tag, String msg) {
        if (dLogger != null) {
            dLogger.write(tag, msg);
        }
    }

}
