/*
 * Gives expandable-list subclasses the context and a log helper backed by the logger instance
 * fetched once in the constructor.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

/**
 * Expandable-list counterpart of DrarirelBaseAdapter: keeps the context and writes logs through
 * DrarirelLogger.
 */
public abstract class DrarirelBaseExpandableAdapter extends BaseExpandableListAdapter {

    protected Context context;

    private DrarirelLogger dLogger;

    public DrarirelBaseExpandableAdapter(Context context) {
        this.context = context;
        dLogger = DrarirelLogger.getInstance(context);
    }

    protected void writeLog(String tag, String msg) {
        // Messages are dropped silently when getInstance returned null.
        if (dLogger != null) {
            dLogger.write(tag, msg);
        }
    }

}
