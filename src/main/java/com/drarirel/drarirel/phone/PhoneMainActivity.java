package com.drarirel.drarirel.phone;

import android.os.Bundle;

import com.drarirel.drarirel.TabbedDrarirelActivity;

public class PhoneMainActivity extends TabbedDrarirelActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 *  Activate the designated tab
	 *  @param tab Integer designator of tab.
	 */
	@Override
	protected void activateTab(int tab) {
        // Logs before delegating, so each tab request is recorded even if the superclass switch
        // throws.
        writeLog("PhoneActivity", "activateTab=" + tab);
		super.activateTab(tab);
	}
}
