/*
 * Process-wide singleton whose construction arms an AlarmManager alarm that starts
 * DrarirelBgServicesStarter, either inexact and repeating or exact and one-shot, chosen by the
 * priority preference and the API level. pingServices runs a background task that, in
 * high-priority mode, re-arms the one-shot alarm, makes sure the location, time, alert-sync and
 * user-sync singletons exist, and clears old log rows from the database. Scheduling is gated by
 * ServiceUtils.isReadyForRefresh against this instance's own lastSchedule.
 */
package com.drarirel.drarirel.shared.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.location.DrarirelLocationService;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.services.time.DrarirelTimeKeeper;
import com.drarirel.drarirel.shared.services.userdata.UserSyncManager;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.ServiceUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

/**
 * A process-wide singleton that arms the alarm starting DrarirelBgServicesStarter and initialises
 * the other service singletons.
 */
public final class DrarirelMasterService {

	//  Definitions

	private static final String TAG = DrarirelMasterService.class.getSimpleName();


	//  Members

	private static volatile DrarirelMasterService instance;

	/**
	 * Kept for the singleton's whole lifetime and used by every later call, including the
	 * background task.
	 */
	private Context context;
	private long lastSchedule = 0;
	/**
	 * Set while a PingServicesTask runs, so an overlapping task returns without doing anything.
	 */
	private boolean isActive;


	//  Singleton

	public static DrarirelMasterService getInstance(Context context) {

		// With a null context and no instance yet, this returns null, which is why callers check
		// the result.
		if (instance == null && context != null) {
			synchronized (DrarirelMasterService.class) {
				if (instance == null) {
					instance = new DrarirelMasterService(context);
				}
			}
		}

		return instance;
	}

	private DrarirelMasterService(Context context) {
		this.context = context;
		init();
	}


	//  Private Methods

	private void writeLog(String tag, String message) {
		DrarirelLogger logger = DrarirelLogger.getInstance(this.context);
		if (logger != null) {
			logger.write(tag, message);
		}
	}

	private void init() {
		writeLog(TAG, "init");
		scheduleServices();
	}


	/**
	 * Schedules DrarirelBgServicesStarter through the AlarmManager
	 */
	private void scheduleServices() {

		long bgServiceInterval = SharedPrefUtils.getBgServiceInterval(this.context);
		long timeNow = System.currentTimeMillis();

		// When the readiness check fails, no alarm is armed and only a skip is logged.
		if (ServiceUtils.isReadyForRefresh(this.context, lastSchedule)) {

			boolean isBgServiceHighPriority = SharedPrefUtils.isBgServiceHighPriority(this.context);

			writeLog(TAG,
					"scheduleServices done on " +
							DateUtils.millisToString(timeNow, "MMMM dd, yyyy hh:mm:ss a") +
							", bgServicePriorityHigh=" + isBgServiceHighPriority
			);

			// Updated before the alarm is armed, so the next readiness check measures from this
			// call.
			lastSchedule = timeNow;
			AlarmManager alarmMgr = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(this.context, DrarirelBgServicesStarter.class);
			// A fixed request code with the same target gives a matching PendingIntent on each
			// call, so a new alarm replaces the earlier one instead of adding another.
			PendingIntent alarmPendingIntent = PendingIntent.getService(
					this.context,
					1099,
					alarmIntent,
					0
			);

			//  Inexact alarms
			if (!isBgServiceHighPriority) {

				writeLog(TAG, "scheduleServices setInexactRepeating");
				// Fires first at timeNow and then about every bgServiceInterval milliseconds, with
				// timing left to the system.
				alarmMgr.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						timeNow,
						bgServiceInterval,
						alarmPendingIntent
				);

				return;
			}

			//  Exact alarms
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				writeLog(TAG, "scheduleServices setExactAndAllowWhileIdle");

				// A one-shot alarm that may fire during Doze; with an interval of 900000 it fires
				// 15 minutes after timeNow, and it must be re-armed for later runs.
				alarmMgr.setExactAndAllowWhileIdle(
						AlarmManager.RTC_WAKEUP,
						timeNow + bgServiceInterval,
						alarmPendingIntent
				);

			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				writeLog(TAG, "scheduleServices setExact");

				alarmMgr.setExact(
						AlarmManager.RTC_WAKEUP,
						timeNow + bgServiceInterval,
						alarmPendingIntent
				);

			} else {
				writeLog(TAG, "scheduleServices setInexactRepeating");
				// Before KitKat, high priority falls back to the same inexact repeating alarm.
				alarmMgr.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						timeNow,
						bgServiceInterval,
						alarmPendingIntent
				);
			}
		} else {
			writeLog(TAG, "scheduleServices skipped");
		}
	}


	//  Methods

	public void pingServices() {

		PingServicesTask task = new PingServicesTask();

		// AsyncTask runs doInBackground off the calling thread; this method returns at once.
		task.execute();
	}


	//  Inner Tasks

	private class PingServicesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {

			if (isActive)
				return null;

			isActive = true;

			boolean isBgServiceHighPriority = SharedPrefUtils.isBgServiceHighPriority(context);
			writeLog(TAG, "pingServices isBgServiceHighPriority=" + isBgServiceHighPriority);

			// Only high-priority mode re-arms here, because that mode's exact alarms fire once.
			if (isBgServiceHighPriority)
				scheduleServices();

			//  Make sure these singleton instances are initialised
			DrarirelLocationService.getInstance(context);
			DrarirelTimeKeeper.getInstance(context);
			AlertsSyncManager.getInstance(context);
			UserSyncManager.getInstance(context);

			//  Remove old logs
			AppData appData = AppData.getInstance();
			// Log rows older than a cutoff derived from the current GMT time inside clearOldLogs
			// are removed on each ping.
			DrarirelDb.getInstance(context).clearOldLogs(appData.getCurrentGmtTime());

			isActive = false;
			return null;
		}
	}
}
