/*
 * Tablet activity that keeps the tabbed base behavior and only logs each requested tab index
 * before passing activation to the superclass.
 */
package com.drarirel.drarirel.tablet;

import android.os.Bundle;

import com.drarirel.drarirel.TabbedDrarirelActivity;

public class TabletMainActivity extends TabbedDrarirelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void activateTab(int whichTab) {
        final String TAG = "TabletActivity";
        writeLog(TAG,"activateTab=" + whichTab);
        super.activateTab(whichTab);
    }
}
