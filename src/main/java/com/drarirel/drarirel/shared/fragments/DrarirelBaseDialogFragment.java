package com.drarirel.drarirel.shared.fragments;

import android.support.v4.app.DialogFragment;

import com.drarirel.drarirel.BaseDrarirelActivity;

public class DrarirelBaseDialogFragment extends DialogFragment {
    public DrarirelBaseDialogFragment() {
        super();
    }

    /**
     * Logs through the host, which must be a BaseDrarirelActivity. Does nothing while the fragment
     * is detached.
     */
    protected void writeLog(String tag, String msg) {
        BaseDrarirelActivity activity = (BaseDrarirelActivity) getActivity();
        if (activity != null) {
            activity.writeLog(tag, msg);
        }
    }
}
