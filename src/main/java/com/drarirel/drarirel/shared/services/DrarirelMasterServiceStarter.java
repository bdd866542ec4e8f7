/*
 * Starts itself as an IntentService, then on its worker thread gets the DrarirelMasterService
 * singleton with the application context and calls pingServices, which launches that singleton's
 * background task.
 */
package com.drarirel.drarirel.shared.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

/**
 * Pings the DrarirelMasterService singleton from an IntentService
 */

public class DrarirelMasterServiceStarter extends IntentService {

	//  Properties

	private static final String TAG = DrarirelMasterServiceStarter.class.getSimpleName();


	//  Static Methods

	public static final void activate(Context context) {
		// A null context makes activate do nothing.
		if (context != null) {
			writeLog(context, TAG, "activate");
			context.startService(new Intent(context, DrarirelMasterServiceStarter.class));
		}
	}

	private static void writeLog(Context context, String tag, String message) {
		DrarirelLogger logger = DrarirelLogger.getInstance(context);
		if (logger != null) {
			logger.write(tag, message);
		}
	}


	//  Constructors

	public DrarirelMasterServiceStarter() {
		super(TAG);
	}


	//  Overrides IntentService

	@Override
	protected void onHandleIntent(Intent intent) {

		writeLog(this.getApplicationContext(), TAG, "onHandleIntent ");

		DrarirelMasterService instance = DrarirelMasterService.getInstance(this.getApplicationContext());
		// The first call here creates the singleton, which also arms the alarm before the ping
		// runs.
		if (instance != null)
			instance.pingServices();
	}

}
