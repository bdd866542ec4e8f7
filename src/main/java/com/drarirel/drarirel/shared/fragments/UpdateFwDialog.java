/*
 * Shows a full-screen, non-cancelable dialog that tracks an over-the-air firmware update of the
 * dosimeter whose address is passed in through setDosimeterAddress. onResume registers four local
 * broadcast receivers, turns pairing off, dismisses at once if the manager no longer has the
 * address queued for update, and starts a one-second timer; onPause removes the receivers and
 * onStop cancels the timer. renderOadProgress asks the manager for the device's update processor
 * and sets currentState, which the timer reads to spot a device that never appears. The end,
 * low-voltage, error and cancel paths turn pairing back on and restart scanning, but a plain
 * dismiss does not.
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
import com.drarirel.drarirel.shared.fragments.controllers.IUpdateFwDialogController;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtOadProcessor;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtProcessorOadData;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOadProcessorBroadcast;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateFwDialog extends DrarirelBtDialogFragment {
    public static final String TAG = "UpdateFwDialog";

    private String dosimeterAddress;
    private IUpdateFwDialogController controller;
    private ProgressBar fwProgress;
    private TextView message;
    private TextView tvFinishMessage;
    private TextView tvProgress;
    /**
     * Set to 1 by renderOadProgress when an update processor exists for the address and to 0 when
     * none does. It changes only when renderOadProgress runs, and the timer thread compares it
     * between ticks.
     */
    private int currentState;
    /**
     * Becomes true on the end broadcast or when progress reads 100. It stops the timer counting
     * and keeps the done panel showing after the processor is gone.
     */
    private boolean oadDone;
    private Timer stateTimer;
    /**
     * Counts timer ticks spent without a processor; reaching 30 triggers the timeout error
     * broadcast.
     */
    private int waitLimit;
    private TimerTask stateChecker;

    private View llInProgressPanel;
    private View llUpdateDonePanel;
    private View llInsufficientBatteryPanel;

    /**
     * Fires on each data update from the processor, so the bar and message are re-read from the
     * processor rather than from the intent.
     */
    private BroadcastReceiver oadDataUpdateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renderOadProgress();
        }
    };

    /**
     * Programming finished: marks the update done, lets the manager pair and scan again, and
     * switches to the done panel, leaving dismissal to btnDone.
     */
    private BroadcastReceiver oadProgramEndBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            oadDone = true;

            if (btManager != null) {
                btManager.setPairing(TAG, true);
                btManager.startScan();
            }

            setFinishedText();
            llInProgressPanel.setVisibility(View.GONE);
            llUpdateDonePanel.setVisibility(View.VISIBLE);
            llInsufficientBatteryPanel.setVisibility(View.GONE);
        }
    };

    /**
     * Low voltage: also drops the address from the update queue, so the next onResume check would
     * dismiss the dialog, then closes it.
     */
    private BroadcastReceiver batteryInsuffientBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (btManager != null) {
                btManager.setPairing(TAG, true);
                btManager.removeFromOadQueue(dosimeterAddress);
                btManager.startScan();
            }

            llInProgressPanel.setVisibility(View.GONE);
            llUpdateDonePanel.setVisibility(View.GONE);

            dismiss();
        }
    };

    /**
     * Receives both errors from the processor and the timeout broadcast sent by this dialog's own
     * timer. Progress is rendered once before dismissing.
     */
    private BroadcastReceiver programmingErrorBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (btManager != null) {
                btManager.setPairing(TAG, true);
                btManager.startScan();
            }

            renderOadProgress();
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switching pairing back on happens inside the receivers and btnCancelOAD, not in onDismiss,
        // so a plain dismiss from btnDone leaves it as onResume set it.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        // Resets state for a new instance; the timer only counts while oadDone is false.
        oadDone = false;
        currentState = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update_fw, null);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.DialogCustomAnimation_Window);

        // Back presses and outside touches cannot close the dialog, so only the buttons and the
        // receivers end it.
        setCancelable(false);

        llInProgressPanel = view.findViewById(R.id.llInProgressPanel);
        llInProgressPanel.setVisibility(View.VISIBLE);

        llUpdateDonePanel = view.findViewById(R.id.llUpdateDonePanel);
        llUpdateDonePanel.setVisibility(View.GONE);

        llInsufficientBatteryPanel = view.findViewById(R.id.llInsufficientBatteryPanel);
        llInsufficientBatteryPanel.setVisibility(View.GONE);

        message = (TextView) view.findViewById(R.id.message);
        message.setText(AppUtils.getStringFromResource(getContext(),
                R.string.loading_renewing_connection,
                "Waiting for dosimeter..."));

        tvFinishMessage = (TextView) view.findViewById(R.id.tvFinishMessage);
        tvFinishMessage.setText(R.string.label_fw_update_finished_dosimeter);

        tvProgress = (TextView) view.findViewById(R.id.tvProgress);

        fwProgress = (ProgressBar) view.findViewById(R.id.fwProgress);
        // setProgressTintList exists from API 21; older versions tint the progress drawable with a
        // colour filter instead.
        if (Build.VERSION.SDK_INT >= 21) {
            fwProgress.setProgressTintList(ColorStateList.valueOf(Color.LTGRAY));
        } else {
            fwProgress.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }

        TextView btnDone = (TextView) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView btnCancelOAD = (TextView) view.findViewById(R.id.btnCancelOAD);
        btnCancelOAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling removes the address from the update queue before scanning restarts,
                // so the manager does not start the update again for it.
                if (btManager != null) {
                    btManager.setPairing(TAG, true);
                    btManager.removeFromOadQueue(dosimeterAddress);
                    btManager.startScan();
                }

                dismiss();
            }
        });

        TextView tvInsufficientBatteryMessage = (TextView) view.findViewById(R.id.tvInsufficientBatteryMessage);

        FontUtils.setTypeface(getContext(), new TextView[] {
                message,
                tvProgress,
                tvFinishMessage,
                btnDone,
                btnCancelOAD,
                tvInsufficientBatteryMessage,
        }, null, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());

        // Receivers live only between onResume and onPause, so broadcasts sent while paused are
        // lost; the renderOadProgress call below catches up with the current state.
        bm.registerReceiver(oadDataUpdateBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.UPDATE_DATA.getValue()));
        bm.registerReceiver(oadProgramEndBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.PROGRAMMING_END.getValue()));
        bm.registerReceiver(batteryInsuffientBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.INSUFFICENT_VOLTAGE.getValue()));

        bm.registerReceiver(programmingErrorBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue()));

        renderOadProgress();

        if (btManager != null) {
            // Pairing stays off for this tag while the update runs; each closing path except
            // btnDone turns it back on.
            btManager.setPairing(TAG, false);
        }

        // check if the dialog should even exist
        if (btManager != null && !btManager.isForOAD(dosimeterAddress)) {
            btManager.setPairing(TAG, true);
            btManager.startScan();
            dismiss();
        }

        // onStop sets stateTimer to null, so after a stop and restart a new task is made with
        // waitLimit and prevState back at 0.
        if (stateTimer == null) {
            waitLimit = 0;
            stateChecker = new TimerTask() {
                // Held by the task, so each new timer starts comparing from state 0.
                private int prevState = 0;

                @Override
                public void run() {
                    // Trace: with no processor from the start, every tick sees 0 after 0 and adds
                    // one, so the timeout fires on the 30th tick, about 30 seconds in. If a
                    // processor shows up at tick 10, the change from 0 to 1 resets the count to 0.
                    // A later drop back to 0 only counts from the second idle tick onward.
                    if (!oadDone) {
                        if (currentState == 0) {
                            if (currentState == prevState) {
                                UpdateFwDialog.this.waitLimit++;
                            }
                        } else {
                            if (currentState != prevState) {
                                UpdateFwDialog.this.waitLimit = 0;
                            }
                        }

                        prevState = currentState;

                        if (waitLimit >= 30) {
                            writeLog(TAG, "Dosimeter scan timeout...");

                            // fw programming error
                            Intent pEndIntent = new Intent(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(pEndIntent);
                        }
                    }
                }
            };

            stateTimer = new Timer();
            // Runs first at once, then every 1000 ms, on the Timer's own thread rather than the UI
            // thread.
            stateTimer.schedule(stateChecker, 0, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        bm.unregisterReceiver(oadDataUpdateBr);
        bm.unregisterReceiver(oadProgramEndBr);
        bm.unregisterReceiver(batteryInsuffientBr);
        bm.unregisterReceiver(programmingErrorBr);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sent on every stop, whether or not the update finished.
        Intent intent = new Intent(DrarirelBtProcessorBroadcast.PREFERRED_DEVICE_DISCONNECTED.getValue());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        if (stateTimer != null) {
            stateTimer.cancel();
            stateTimer.purge();
            stateTimer = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The controller hears of every dismissal, whichever path caused it, before the base class
        // handles it.
        if (controller != null) {
            controller.onDismissFwDialog();
        }

        super.onDismiss(dialog);
    }

    public void setController(IUpdateFwDialogController controller) {
        this.controller = controller;
    }

    public void setDosimeterAddress(String address) {
        this.dosimeterAddress = address;
    }

    private void renderOadProgress() {
        // Starts from 0 so that a processor without data, or no processor at all, leaves the bar
        // at zero.
        fwProgress.setProgress(0);
        tvProgress.setText(Integer.toString(0));

        IDrarirelBtOadProcessor oadProc = null;
        if (btManager != null) {
            oadProc = btManager.getOadProcessorForDeviceWithAddress(dosimeterAddress);
        }

        // Any processor for the address counts as an update in progress, which is what sets
        // currentState to 1 for the timer.
        if (oadProc != null) {
            message.setText(R.string.loading_updating_fw);
            currentState = 1;

            IDrarirelBtProcessorOadData data = oadProc.getOadData();
            if (data != null) {
                // The current progress is used directly as the bar value and as the label, so a
                // value of 42 shows a bar at 42 and the text "42" followed by the percentage
                // label.
                int progress = data.getProgress().getCurrent();
                fwProgress.setProgress(progress);

                tvProgress.setText(Integer.toString(progress) + AppUtils.getStringFromResource(getContext(), R.string.label_percentage, "&#x0025;"));

                message.setText(data.getMessage());

                // Reaching 100 marks the update done the same way the end broadcast does, but
                // without changing pairing or scanning.
                if (progress == 100) {
                    oadDone = true;

                    setFinishedText();

                    llUpdateDonePanel.setVisibility(View.VISIBLE);
                    llInProgressPanel.setVisibility(View.GONE);
                } else {
                    llUpdateDonePanel.setVisibility(View.GONE);
                    llInProgressPanel.setVisibility(View.VISIBLE);
                }
            }
        } else {
            message.setText(R.string.loading_renewing_connection);
            currentState = 0;

            // With no processor, oadDone decides the panel, so a finished update keeps the done
            // panel once the processor disappears.
            if (oadDone) {
                llUpdateDonePanel.setVisibility(View.VISIBLE);
                llInProgressPanel.setVisibility(View.GONE);
            } else {
                llUpdateDonePanel.setVisibility(View.GONE);
                llInProgressPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the completion text from the time elapsed since the start time stored for this
     * address.
     */
    private void setFinishedText() {
        Context context = getContext();

        long peripheralOadStartTime = SharedPrefUtils.getPeripheralOadStartTime(context, dosimeterAddress);
        // The difference between the current GMT time and the stored start time is handed to
        // DosageUtil.convertDuration, and its text fills the single %s of the resource string.
        long diff = AppData.getInstance().getCurrentGmtTime() - peripheralOadStartTime;

        String duration = DosageUtil.convertDuration(context, diff, true);
        String finishedText = String.format(
                AppUtils.getStringFromResource(getContext(),
                        R.string.label_fw_update_finished_dosimeter,
                        "Update finished in %s. You may need to reset your dosimeter or wait for a few seconds for the new firmware to get loaded to your device."),
                duration);

        // The same text goes to the log and to the finish label.
        writeLog(TAG, finishedText);

        tvFinishMessage.setText(finishedText);
    }
}
