/*
 * Background job service that brings up the app's other services and watches device and dosimeter
 * events. onCreate registers a battery receiver in every case, registers idle, power-save and
 * screen-on receivers only in persistent mode, and registers two local dosimeter receivers;
 * onDestroy removes the same set. Work items, start commands and the device receivers each pass
 * the ServiceUtils.isReadyForRefresh check against lastSchedule before calling pingServices. That
 * path starts the master starter, the Bluetooth manager or its notification, the notification
 * listener, the socket service when realtime data is on, and three data jobs. The dosimeter
 * receivers post alerts at most once per interval, using the last-shown times kept in
 * SharedPrefUtils.
 */
package com.drarirel.drarirel.shared.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.services.alerts.AlertUtils;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtDosimeterDataUpdateService;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtHourlyDoseService;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtManagerObject;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtManagerService;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtPushAlertService;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtSharedData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.services.socket.DrarirelSocketService;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.ServiceUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

//  background service for services to work
public class DrarirelBgServicesStarter extends JobIntentService {

	//  Definitions

	public static final String EXTRA_ACTION = "DrarirelBgServicesStarter.EXTRA_ACTION";
	private static final String TAG = DrarirelBgServicesStarter.class.getSimpleName();
	/**
	 * Every enqueueWork call for this class must use this same job id, as JobIntentService
	 * requires.
	 */
	public static final int JOB_ID = 7001;


	//  Members

	private DrarirelBtManagerObject drarirelBtManager;
	/**
	 * In the code shown here it is read only to log whether it is null in onStartCommand.
	 */
	private DrarirelBtSharedData btSharedData;


	//  Overrides Service

	public void onCreate() {
		super.onCreate();
		writeLog(TAG, "onCreate");
		btSharedData = DrarirelBtSharedData.getInstance(this.getApplicationContext());
		// Receivers are registered once per service instance here and released in onDestroy.
		registerReceivers();
	}


	//  Methods

	public static void enqueueWork(Context context, String action) {
		Intent work = new Intent();
		work.putExtra(EXTRA_ACTION, action);
		enqueueWork(context, DrarirelBgServicesStarter.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Enqueued work is logged and pings the services, and EXTRA_ACTION is not read.
		writeLog(TAG, "onHandleWork");
		// lastSchedule is per instance and starts at 0, and only activateServices moves it
		// forward.
		if (ServiceUtils.isReadyForRefresh(getApplicationContext(), lastSchedule)) {
			pingServices(getApplicationContext());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Alarm intents from DrarirelMasterService carry no EXTRA_ACTION, so action is null and is
		// logged as "null" either way.
		String action = (intent != null)? intent.getStringExtra(EXTRA_ACTION) : "null";

		if (btSharedData != null) {
			writeLog(TAG, "onStartCommand action=" + action + ", btData is not null");
		} else {
			writeLog(TAG, "onStartCommand action=" + action + ", btData is null");
		}

		if (ServiceUtils.isReadyForRefresh(getApplicationContext(), lastSchedule)) {
			pingServices(getApplicationContext());
		}

		// START_STICKY asks the system to recreate the service after it is killed; a recreated
		// service can receive a null intent, which the null check above handles.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		writeLog(TAG, "onDestroy");
		// Receivers come off before the Bluetooth manager's receivers; drarirelBtManager is
		// non-null only after renderNotification has run.
		unregisterReceivers();
		if (drarirelBtManager != null)
			drarirelBtManager.unregisterRecievers();
		super.onDestroy();
	}

	private void writeLog(String tag, String message) {
		DrarirelLogger logger = DrarirelLogger.getInstance(this.getApplicationContext());
		if (logger != null) {
			logger.write(tag, message);
		}
	}

	private void registerReceivers() {

		Context context = this.getApplicationContext();

		if (context != null) {

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so batteryChangedBr runs with the
			// current battery state right after registration.
			context.registerReceiver(
					batteryChangedBr,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
			);

			// The preference is read only here, and the result is stored in
			// persistentReceiversRegistered so unregistering matches what was registered even if
			// the preference later changes.
			if (SharedPrefUtils.isPersistentServices(context)) {

				writeLog(TAG, "registerReceivers");
				persistentReceiversRegistered = true;

				context.registerReceiver(
						idleModeBr,
						new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
				);

				context.registerReceiver(
						powerSaveModeBr,
						new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
				);

				context.registerReceiver(
						screenOnBr,
						new IntentFilter(Intent.ACTION_SCREEN_ON)
				);

			} else {
				writeLog(TAG, "registerReceivers skipped non persistent mode");
			}

			// These dosimeter broadcasts are in-process local broadcasts, matched by the action
			// strings from DrarirelBtManagerBroadcast.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			if (broadcastManager != null) {

				broadcastManager.registerReceiver(
						dosimeterNotInRangeBr,
						new IntentFilter(DrarirelBtManagerBroadcast.DOSIMETER_NOT_IN_RANGE.getValue())
				);

				broadcastManager.registerReceiver(
						dosimeterNoHourlyRecordBr,
						new IntentFilter(DrarirelBtManagerBroadcast.DOSIMETER_NO_HOURLY_RECORD.getValue())
				);
			}
		}
	}

	private void unregisterReceivers() {

		Context context = this.getApplicationContext();

		if (context != null) {

			// Removed without a check because registerReceivers registers it whenever the context
			// is non-null.
			context.unregisterReceiver(batteryChangedBr);

			// Only receivers registered in persistent mode are unregistered, because
			// unregistering a receiver that was never registered throws IllegalArgumentException.
			if (persistentReceiversRegistered) {

				writeLog(TAG, "unregisterReceivers");
				persistentReceiversRegistered = false;

				context.unregisterReceiver(idleModeBr);
				context.unregisterReceiver(powerSaveModeBr);
				context.unregisterReceiver(screenOnBr);

			} else {
				writeLog(TAG, "unregisterReceivers skipped non persistent mode");
			}

			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			if (broadcastManager != null) {
				broadcastManager.unregisterReceiver(dosimeterNotInRangeBr);
				broadcastManager.unregisterReceiver(dosimeterNoHourlyRecordBr);
			}
		}
	}

	private void pingServices(Context context) {
		if (ServiceUtils.isReadyForRefresh(context, lastSchedule)) {
			activateServices(context);
		}
	}

	/**
	 * Runs every start step in a fixed order; only the last step depends on the location-service
	 * preference.
	 */
	private void activateServices(Context context) {

		//  Start DrarirelMasterService through its starter
		DrarirelMasterServiceStarter.activate(context);

		//  Start bluetooth service
		activateBtService();

		//  Start notification listener service
		activateNotifListenerService();

		//  Start socket io service
		activateSocketService();

		//  Enqueue data service jobs
		activateBtDataServices();

		//  Record the schedule time only while the location service is active
		if (SharedPrefUtils.isLocationServiceActive(context)) {
			// When the location service is off, lastSchedule keeps its older value, so the next
			// readiness check is still measured from that earlier time.
			lastSchedule = System.currentTimeMillis();
		}
	}

	private void activateBtService() {
		Context context = this.getApplicationContext();
		writeLog(TAG, "activateBtService");
		// In service-based mode a separate DrarirelBtManagerService is started; otherwise this
		// service shows or dismisses the foreground notification and holds the manager object
		// itself.
		if (SharedPrefUtils.isServiceBasedBtManager(context)) {
			Intent btManagerIntent = new Intent(context, DrarirelBtManagerService.class);
			context.startService(btManagerIntent);
		} else {
			renderNotification();
		}
	}

	private void activateSocketService() {

		Context context = this.getApplicationContext();

		// The socket service starts only when realtime data is enabled in preferences.
		if (SharedPrefUtils.useRealtimeData(context)) {
			Intent socketIntent = new Intent(context, DrarirelSocketService.class);
			context.startService(socketIntent);
		}
	}

	private void activateNotifListenerService() {

		Context context = this.getApplicationContext();

		Intent notifListenerIntent = new Intent(context, DrarirelNotificationListenerService.class);
		startService(notifListenerIntent);
	}

	private void activateBtDataServices() {

		Context context = this.getApplicationContext();

		// Each data job is queued with an empty intent, so each job class decides on its own what
		// to process.
		DrarirelBtHourlyDoseService.enqueueWork(context, new Intent());

		DrarirelBtPushAlertService.enqueueWork(context, new Intent());

		DrarirelBtDosimeterDataUpdateService.enqueueWork(context, new Intent());
	}

	public void renderNotification() {

		writeLog(TAG, "renderNotification");

		Context context = this.getApplicationContext();

		// The notification is shown only when foreground services are enabled and a user is logged
		// in; every other case dismisses it.
		if (SharedPrefUtils.getServicesForeground(context)) {
			if (UserDataUtils.hasUserLogged(context)) {
				ServicesFgNotificationUtil.show(context, this);
			} else {
				ServicesFgNotificationUtil.dismiss(context, this);
			}
		} else {
			ServicesFgNotificationUtil.dismiss(this.getApplicationContext(), this);
		}

		// Stored so that onDestroy can unregister the manager's receivers.
		drarirelBtManager = DrarirelBtManagerObject.getInstance(context);
	}

	private boolean shouldDisplayNotification(Context context, int notificationId, long interval) {

		long lastShown = SharedPrefUtils.getNotificationLastShown(context, notificationId);
		// Math.abs makes a last-shown time in the future count by its distance from now too. For
		// example, with now = 1,000,000 and lastShown = 500,000, timeDiff is 500,000, which is
		// below the 600,000 interval of the out-of-range alert, so that alert is not shown.
		long timeDiff = Math.abs(System.currentTimeMillis() - lastShown);

		writeLog(TAG,
				"notificationId=" + notificationId +
						", lastShown=" + lastShown +
						", timeDiff=" + timeDiff +
						", interval=" + interval
		);

		// Both conditions must hold: enough time has passed, and the same notification id is not
		// marked as currently posted.
		return timeDiff >= interval && !SharedPrefUtils.isNotificationPosted(context, notificationId);
	}

	//  Members

	private BroadcastReceiver batteryChangedBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			writeLog(TAG, "onReceive " + Intent.ACTION_BATTERY_CHANGED);

			if (intent != null) {
				// A missing status extra falls back to -1, which counts as not charging.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
						status == BatteryManager.BATTERY_STATUS_FULL;
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Casting level first makes this float division, so level 3 with scale 4 gives
				// 75.0; a scale of 0 yields Infinity or NaN instead of throwing, and the percent
				// is used only for logging.
				float percent = (float) level / scale * 100;
				writeLog(TAG,
						"batteryChangedBr" +
								" charging=" + isCharging +
								", level=" + level +
								", scale=" + scale +
								", percent=" + percent
				);

				// Stores the raw level rather than the percent, so level 100 with scale 200 is
				// saved as 100.
				DeviceInfoUtil.setPhoneBatteryLevel(context, level);
				DeviceInfoUtil.setIsCharging(context, isCharging);
			}

			// Battery updates arrive in every mode, but they ping services only in persistent
			// mode.
			if (SharedPrefUtils.isPersistentServices(context) &&
					ServiceUtils.isReadyForRefresh(context, lastSchedule)) {
				pingServices(context);
			}
		}
	};

	//  Minimum API level 23
	private BroadcastReceiver idleModeBr = new BroadcastReceiver() {
		// Registered only in persistent mode; any change to the idle state can trigger a ping.
		@Override
		public void onReceive(Context context, Intent intent) {
			writeLog(TAG, "onReceive PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED");
			if (ServiceUtils.isReadyForRefresh(context, lastSchedule)) {
				pingServices(context);
			}
		}
	};

	//  Minimum API level 21
	private BroadcastReceiver powerSaveModeBr = new BroadcastReceiver() {
		// Registered only in persistent mode; any change to power-save mode can trigger a ping.
		@Override
		public void onReceive(Context context, Intent intent) {
			writeLog(TAG, "onReceive PowerManager.ACTION_POWER_SAVE_MODE_CHANGED");
			if (ServiceUtils.isReadyForRefresh(context, lastSchedule)) {
				pingServices(context);
			}
		}
	};

	/**
	 * Registered only in persistent mode; turning the screen on can trigger a ping.
	 */
	private BroadcastReceiver screenOnBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			writeLog(TAG, "onReceive " + Intent.ACTION_SCREEN_ON);
			if (ServiceUtils.isReadyForRefresh(context, lastSchedule)) {
				pingServices(context);
			}
		}
	};

	private BroadcastReceiver dosimeterNotInRangeBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is used both for throttling and for posting. 600000 ms allows at most one
			// showing per 10 minutes.
			boolean shouldDisplay = shouldDisplayNotification(
					context,
					IDrarirelBtManager.NOTIFICATION_ID_DOSIMETER_NOT_IN_RANGE,
					600000L
			);
			writeLog(TAG,
					"onReceive " + DrarirelBtManagerBroadcast.DOSIMETER_NOT_IN_RANGE.getValue() +
							", shouldDisplay=" + shouldDisplay
			);
			if (shouldDisplay) {
				AlertUtils.generate(
						context,
						context.getString(R.string.app_name),
						context.getString(R.string.notification_message_unable_to_detect_dosimeter),
						IDrarirelBtManager.NOTIFICATION_ID_DOSIMETER_NOT_IN_RANGE
				);
			}
		}
	};

	private BroadcastReceiver dosimeterNoHourlyRecordBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is used for both throttling and posting. 7200000 ms allows at most one
			// showing per 2 hours.
			boolean shouldDisplay = shouldDisplayNotification(
					context,
					IDrarirelBtManager.NOTIFICATION_ID_HOURLY_RECORD_ERROR,
					7200000L
			);
			writeLog(TAG,
					"onReceive " + DrarirelBtManagerBroadcast.DOSIMETER_NO_HOURLY_RECORD.getValue() +
							", shouldDisplay=" + shouldDisplay
			);
			if (shouldDisplay) {
				AlertUtils.generate(
						context,
						context.getString(R.string.app_name),
						context.getString(R.string.notification_message_unable_to_get_hourly),
						IDrarirelBtManager.NOTIFICATION_ID_HOURLY_RECORD_ERROR
				);
			}
		}
	};

	/**
	 * Time in milliseconds of the last activation made while the location service was active; it
	 * is per instance, so a recreated service starts again from 0.
	 */
	private long lastSchedule = 0;

	/**
	 * Records whether the persistent-mode receivers are currently registered, so unregistering
	 * them happens at most once per registration.
	 */
	private boolean persistentReceiversRegistered = false;
}
