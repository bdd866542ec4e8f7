/*
 * Shows progress of a cradle firmware update in a non-cancelable dialog and closes it on error or
 * timeout. Each onResume registers three local broadcast receivers and redraws progress from the
 * cradle processor's data. It also dismisses when btManager reports the cradle is not queued for
 * OAD, and starts a one-second watchdog timer if none is running. renderOadProgress sets
 * currentState to 1 when a processor exists for cradleAddress and to 0 otherwise. The watchdog
 * counts seconds spent in state 0 and, after 30, broadcasts PROGRAMMING_ERROR. The error receiver
 * calls setPairing with true, removes the cradle from the OAD queue, starts a scan and dismisses.
 * The end receiver, or 100% progress, latches oadDone and shows the finish panel with the elapsed
 * time.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.fragments.controllers.IUpdateCradleFwDialogController;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtCradleProcessor;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtCradleProcessorData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtProcessor;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOadProcessorBroadcast;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The host must call setCradleAddress before the dialog resumes, since every processor lookup and
 * queue call uses cradleAddress.
 */
public class UpdateCradleFwDialog extends DrarirelBtDialogFragment {
	public static final String TAG = UpdateCradleFwDialog.class.getSimpleName();

	//--- View's ---//
	private TextView tvFinishMessage;
	private TextView message;
	private TextView tvProgress;
	private ProgressBar fwProgress;

	private View llInProgressPanel;
	private View llUpdateDonePanel;

	//--- Controller ---//
	private IUpdateCradleFwDialogController controller;

	//--- Cradle params ---//
	public String cradleAddress;

	//--- State ---//
	private int currentState;
	/**
	 * Number of watchdog ticks spent waiting in state 0; 30 or more triggers the error broadcast.
	 */
	private int waitLimit;

	/**
	 * Only ever set to true, so once the update is done the watchdog stops counting and the done
	 * panel stays visible.
	 */
	private boolean oadDone;
	private Timer stateTimer;
	private TimerTask stateChecker;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.AppTheme);
		currentState = 0;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_update_fw, null);

		// Animations
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setWindowAnimations(R.style.DialogCustomAnimation_Window);

		// Back and outside touches cannot close it; only btnDone, an error or a non-OAD cradle
		// dismisses.
		setCancelable(false);

		llInProgressPanel = view.findViewById(R.id.llInProgressPanel);
		llInProgressPanel.setVisibility(View.VISIBLE);
		llUpdateDonePanel = view.findViewById(R.id.llUpdateDonePanel);
		llUpdateDonePanel.setVisibility(View.GONE);
		View llInsufficientBatteryPanel = view.findViewById(R.id.llInsufficientBatteryPanel);
		llInsufficientBatteryPanel.setVisibility(View.GONE);

		tvFinishMessage = (TextView) view.findViewById(R.id.tvFinishMessage);
		tvFinishMessage.setText(R.string.label_fw_update_finished_cradle);

		message = (TextView) view.findViewById(R.id.message);
		message.setText(AppUtils.getStringFromResource(getContext(), R.string.loading_renewing_connection_cradle, "Waiting for cradle..."));

		tvProgress = (TextView) view.findViewById(R.id.tvProgress);
		fwProgress = (ProgressBar) view.findViewById(R.id.fwProgress);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			fwProgress.setProgressTintList(ColorStateList.valueOf(Color.LTGRAY));
		}
		else {
			//noinspection deprecation
			fwProgress.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
		}


		TextView btnDone = (TextView) view.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


		TextView tvInsufficientBatteryMessage = (TextView) view.findViewById(R.id.tvInsufficientBatteryMessage);

		TextView btnCancelOAD = (TextView) view.findViewById(R.id.btnCancelOAD);

		FontUtils.setTypeface(getContext(), new TextView[]{
				message,
				tvProgress,
				tvFinishMessage,
				btnDone,
				btnCancelOAD,
				tvInsufficientBatteryMessage
		}, null, null);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		writeLog(TAG, "onResume");

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
		bm.registerReceiver(oadDataUpdateBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.UPDATE_DATA.getValue()));
		bm.registerReceiver(oadProgramEndBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.PROGRAMMING_END.getValue()));
		bm.registerReceiver(programmingErrorBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue()));

		// Redraws from current processor data, so progress sent while paused is not lost.
		renderOadProgress();

		if (btManager != null) {
			btManager.setPairing(TAG, false);
		}

		// This check runs after setPairing(false); a cradle not marked for OAD gets pairing set
		// back to true and the dialog closes. The timer below is still created in that case.
		if (btManager != null && !btManager.isForOAD(cradleAddress)) {
			btManager.setPairing(TAG, true);
			dismiss();
		}

		// The timer is nulled in onStop, so each start creates a fresh one with waitLimit reset to
		// 0.
		if (stateTimer == null) {
			waitLimit = 0;
			stateChecker = new TimerTask() {
				private int previousState = 0;

				@Override
				public void run() {
					if (!oadDone) {
						if (currentState == 0) {
							// Still waiting for the cradle
							if (currentState == previousState) {
								waitLimit++;
							}
						}
						else {
							// State changed, reset the wait counter
							if (currentState != previousState) {
								// Only a change into state 1 resets the count. After a return to
								// 0, the first tick only records the change, so a full 30 more
								// ticks are needed.
								waitLimit = 0;
							}
						}

						previousState = currentState;

						// The error is broadcast on every later tick as well while still waiting,
						// until the timer is cancelled.
						if (waitLimit >= 30) {
							writeLog(TAG, "Cradle scan timeout...");

							Intent progEndIntent = new Intent(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue());
							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(progEndIntent);
						}
					}
				}
			};

			stateTimer = new Timer();
			stateTimer.schedule(stateChecker, 0, 1000);
		}
	}


	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
		// Pairs with the registrations in onResume; broadcasts sent while paused are missed.
		bm.unregisterReceiver(oadDataUpdateBr);
		bm.unregisterReceiver(oadProgramEndBr);
		bm.unregisterReceiver(programmingErrorBr);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Sends the general processor UPDATE_DATA action, not the OAD one this dialog listens for.
		Intent flushScreenIntent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(flushScreenIntent);

		if (stateTimer != null) {
			// Cancel and purge stop the watchdog thread; nulling it lets onResume build a new one.
			stateTimer.cancel();
			stateTimer.purge();
			stateTimer = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The controller is told before the base dismissal runs.
		if (controller != null) controller.onDismissFwDialog();

		super.onDismiss(dialog);
	}

	//--- Setters ---//
	public void setController(IUpdateCradleFwDialogController controller) {
		this.controller = controller;
	}


	public void setCradleAddress(String cradleAddress) {
		this.cradleAddress = cradleAddress;
	}


	//--- Helpers ---//
	private void renderOadProgress() {
		// Some defaults
		fwProgress.setProgress(0);
		// Reset first, so a missing processor or missing data leaves the display at 0.
		tvProgress.setText(Integer.toString(0));

		IDrarirelBtProcessor processor = null;
		if (btManager != null) processor = btManager.getProcessorForCradleWithAddress(cradleAddress);

		if (processor != null) {
			message.setText(R.string.loading_updating_fw);
			currentState = 1;

			// Assumes the processor found for a cradle address is always a
			// DrarirelBtCradleProcessor.
			DrarirelBtCradleProcessor dcp = (DrarirelBtCradleProcessor) processor;
			DrarirelBtCradleProcessorData oadData = dcp.getData();
			if (oadData != null) {
				int progress = oadData.getProgress().getCurrent();
				fwProgress.setProgress(progress);
				tvProgress.setText(Integer.toString(progress) + AppUtils.getStringFromResource(getContext(), R.string.label_percentage, "&#x0025;"));

				message.setText(oadData.getMessage());

				// Reaching exactly 100 is treated like the end broadcast: oadDone latches and the
				// finish panel replaces the progress panel.
				if (progress == 100) {
					oadDone = true;
					setFinishedText();

					llUpdateDonePanel.setVisibility(View.VISIBLE);
					llInProgressPanel.setVisibility(View.GONE);
				}
				else {
					llUpdateDonePanel.setVisibility(View.GONE);
					llInProgressPanel.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			message.setText(R.string.loading_renewing_connection_cradle);
			currentState = 0;

			// Without a processor, the done panel stays if the update already finished.
			if (oadDone) {
				llUpdateDonePanel.setVisibility(View.VISIBLE);
				llInProgressPanel.setVisibility(View.GONE);
			}
			else {
				llUpdateDonePanel.setVisibility(View.GONE);
				llInProgressPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setFinishedText() {
		Context context = getContext();

		long startTime = SharedPrefUtils.getPeripheralOadStartTime(context, cradleAddress);
		// Elapsed milliseconds since the stored OAD start. For example, a start of 1000000 and a
		// current time of 1095000 pass 95000 to convertDuration.
		long duration = AppData.getInstance().getCurrentGmtTime() - startTime;
		String duration_str = DosageUtil.convertDuration(context, duration, true);

		// The resource must hold one %s, which receives the formatted duration.
		String message = String.format(
				AppUtils.getStringFromResource(getContext(),R.string.label_fw_update_finished_cradle,
						"Update finished in %s. You may need to reset your cradle or wait for a few seconds for the new firmware to get loaded to your device."),
				duration_str);

		writeLog(TAG, message);

		tvFinishMessage.setText(message);
	}


	//--- Broadcast receivers ---//
	private BroadcastReceiver oadDataUpdateBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			renderOadProgress();
		}
	};

	private BroadcastReceiver oadProgramEndBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Marks the update done before the UI changes, so the watchdog stops counting from its
			// next tick.
			oadDone = true;

			if (btManager != null) {
				btManager.setPairing(TAG, true);
				btManager.startScan();
			}

			setFinishedText();
			llInProgressPanel.setVisibility(View.GONE);
			llUpdateDonePanel.setVisibility(View.VISIBLE);
		}
	};

	private BroadcastReceiver programmingErrorBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (btManager != null) {
				btManager.setPairing(TAG, true);
				// Drops the cradle from the OAD queue so it is not updated again after the
				// failure.
				btManager.removeFromOadQueue(cradleAddress);
				btManager.startScan();
			}

			dismiss();
		}
	};

}
