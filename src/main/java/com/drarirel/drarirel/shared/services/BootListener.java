/*
 * Logs the action of each broadcast it receives through DrarirelLogger when a logger exists, then
 * hands that action to DrarirelBgServicesStarter.enqueueWork, which queues a job for that service.
 */
package com.drarirel.drarirel.shared.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

//  receiver that enqueues the background services starter with the received action
public class BootListener extends BroadcastReceiver {

	//  Definitions

	public static final String TAG = BootListener.class.getSimpleName();


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		writeLog(context, TAG, "onReceive action=" + action);
		// enqueueWork only queues the job, so onReceive returns quickly and the real work runs
		// later inside the job service.
		DrarirelBgServicesStarter.enqueueWork(context, action);
	}

	private void writeLog(Context context, String tag, String message) {
		DrarirelLogger logger = DrarirelLogger.getInstance(context);
		if (logger != null) {
			logger.write(tag, message);
		}
	}

}
