/*
 * Lays out and wires a debug settings screen for dosimeter sync, Bluetooth, location, sockets,
 * firmware and logging. onCreateView reads each setting into its control before attaching that
 * control's listener, so the first setChecked or setProgress calls write nothing back. Seek bars
 * hold an offset value, and their listeners add the offset back before saving. Clickable title
 * labels flip their switch, and the switch listener then persists the change. Buttons pull or push
 * the service configuration through DrarirelFBaseDataUtil behind a progress dialog, clear or send
 * debug logs, clear the preferred device's last dosimeter data, and open a dosage review screen.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.BaseDrarirelActivity;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.shared.fragments.controllers.IDebugOptionsFragmentController;
import com.drarirel.drarirel.shared.services.ServiceSettingsUtil;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.services.bt.oad.constants.OadConstants;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseDataUtil;
import com.drarirel.drarirel.shared.services.firebase.FBaseDeviceSettingsData;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.services.logger.IDrarirelLoggerCallback;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.FwConfigUtils;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;
import com.drarirel.drarirel.shared.utils.IDialogItem;
import com.drarirel.drarirel.shared.utils.IInputDialogListener;
import com.drarirel.drarirel.shared.utils.ISingleSelectionDialogListener;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A debug screen whose controls write straight to AppData, SharedPrefUtils or DrarirelBtProcTracker
 * as soon as they change. A set of sync-related values is captured in onCreate and compared in
 * onStop, so the controller hears about those changes once the screen stops. It also acts as the
 * logger callback while log files are compressed for sending.
 */
public class DebugOptionsFragment extends TaskedFragment implements IDrarirelLoggerCallback {

    /**
     * Tag passed to every writeLog call made by this screen.
     */
    public final static String TAG = "DebugOptionsFragment";

    /**
     * Receives onSyncSetingsChanged when onStop finds a changed sync setting, and again when a
     * pull finishes. It stays null until setController is called, and every use checks it for null
     * first, so without a controller these notifications are dropped.
     */
    private IDebugOptionsFragmentController controller;
    private AppData appData;
    /**
     * Lowest connected-device count, read from an integer resource. The max-device seek bar holds
     * the count minus this value, and listeners and renders add it back.
     */
    private int minDevice;
    /**
     * Starts as the resource maximum, but onCreate subtracts minDevice, so afterwards it holds the
     * seek bar's range rather than a count. With a minimum of 1 and a maximum of 4 it becomes 3,
     * which gives progress 0 to 3 for counts 1 to 4.
     */
    private int maxDevice;
    /**
     * Seek bar maximum for location active time. The listener adds 20, so the saved range runs
     * from 20 to 300 seconds.
     */
    private int maxLocationActive;
    /**
     * Seek bar maximum for location pause. The listener adds 5, so the saved range runs from 5 to
     * 60 seconds.
     */
    private int maxLocationPaused;

    private Switch swEndpoint;
    private Switch swServicesPriority;
    private Switch swUseJwt;
    private Switch swGenerateAlert;
    private Switch swShowConsole;
    private Switch swSaveLogs;
    private Switch swLatestFwOnly;
    private Switch swFastOAD;
    private Switch swIgnoreScanFail;
    private Switch swIgnoreConnectFail;
    private Switch swIgnoreDeviceIdle;
    private Switch swWarnWhenDosimeterDc;
    private Switch swWarnWhenNoHourlyRec;
    private Switch swBtServiceBased;
    private Switch swNotificationListener;
    private Switch swServicesForeground;
    private Switch swServicesPersistent;
    private Switch swShowDosageUnitToggle;
    private Switch swShowResetDoseToggle;
    private Switch swSendNowData;
    private Switch swSimulatePowerInvalid;

    private SeekBar sbOadMinVoltage;
    private SeekBar sbMaxDeviceCount;
    private SeekBar sbSyncInterval;
    private SeekBar sbAlertInterval;
    private SeekBar sbLocationServiceActive;
    private SeekBar sbLocationServicePause;
    private SeekBar sbPairedScanActive;
    private SeekBar sbPairedScanPaused;
    private SeekBar sbUnPairedScanActive;
    private SeekBar sbUnPairedScanPaused;

    private TextView tvOadMinVoltage;
    private TextView tvSyncInterval;
    private TextView tvReadInterval;
    private TextView tvAlertInterval;
    private TextView tvMaxDevices;
    private TextView tvLocationServiceActive;
    private TextView tvLocationServicePaused;
    private TextView tvAlertLevel;
    private TextView tvSimulatedAlertLevel;
    private TextView tvShowDosageUnitToggle;
    private TextView tvShowResetDoseToggle;
    private TextView tvDosimeterConnectionPriority;
    private TextView tvBtScanPriority;
    private TextView tvPairedScanActive;
    private TextView tvPairedScanPaused;
    private TextView tvUnPairedScanActive;
    private TextView tvUnPairedScanPaused;
    private TextView tvUserSessionInterval;
    private TextView tvSocketsEndpoint;
    private TextView tvSocketsDefaultKey;
    private TextView tvBgSocketInterval;
    private TextView tvFgSocketInterval;
    private TextView tvSocketIntervalIncRate;
    private TextView tvSimulateInvalidPower;

    // variables to track changes to sync settings when exiting screen
    private int prevEndptIndex;
    /**
     * The background priority and interval snapshots are read from AppData rather than
     * SharedPrefUtils, and checkChanges compares them against AppData again. The other snapshots
     * come from preferences or DrarirelBtProcTracker.
     */
    private boolean prevBgServicePriority;
    private long prevBgServiceInterval;
    private boolean prevServiceForeground;
    private boolean prevServicePersistent;
    private boolean prevIgnoreScan;
    private boolean prevIgnoreConnect;
    private boolean prevBtScanPriority;
    private boolean prevBtServiceBased;
    private boolean prevNotifListen;
    private int prevLocPause;
    private int prevLocActive;
    /**
     * The two socket strings are compared with equalsIgnoreCase in checkChanges, so an endpoint or
     * key that differs only in letter case is not reported as a change.
     */
    private String prevSocketEndpoint;
    private String prevSocketDefaultKey;
    private boolean prevSocketRefresh;

    private TextView tvServicesPersistentTitle;
    private TextView tvIgnoreScanFailTitle;
    private TextView tvIgnoreConnectFailTitle;
    private TextView tvIgnoreDeviceIdleTitle;
    private TextView tvWarnWhenDosimeterDcTitle;
    private TextView tvWarnWhenNoHourlyRecTitle;
    private TextView tvNotificationListenerTitle;
    private TextView tvSocketsSwitchProtocolTitle;
    private TextView tvSendNowDataTitle;

    private Switch swSocketsRefreshKey;
    private Switch swSocketsSwitchProtocol;
    private SeekBar sbUserSessionInterval;
    private SeekBar sbBgSocketInterval;
    private SeekBar sbFgSocketInterval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppData is a shared singleton. Listeners write to it so the running app sees a change at
        // once, and they also write preferences so the change survives later launches.
        appData = AppData.getInstance();

        Context c = getContext();

        // The snapshot is taken once per fragment instance. checkChanges compares against it on
        // every onStop, so a setting that still differs is reported again at each later stop until
        // the fragment is created anew.
        prevEndptIndex = SharedPrefUtils.getEndpointIndex(c);
        prevBgServicePriority = appData.isBgServicePriorityHigh();
        prevBgServiceInterval = appData.getBgServiceInterval();
        prevServiceForeground = SharedPrefUtils.getServicesForeground(c);
        prevServicePersistent = SharedPrefUtils.isPersistentServices(c);
        prevIgnoreScan = DrarirelBtProcTracker.shouldIgnoreScanFailure(c);
        prevIgnoreConnect = DrarirelBtProcTracker.shouldIgnoreConnectionFailure(c);
        prevBtScanPriority = SharedPrefUtils.isBtScanningAlwaysHigh(c);
        prevBtServiceBased = SharedPrefUtils.isServiceBasedBtManager(c);
        prevNotifListen = SharedPrefUtils.shouldListenToNotifications(c);
        prevLocPause = SharedPrefUtils.getLocationPause(c);
        prevLocActive = SharedPrefUtils.getLocationActive(c);
        prevSocketEndpoint = SharedPrefUtils.getSocketEndpoint(c);
        prevSocketDefaultKey = SharedPrefUtils.getSocketDefaultSecret(c);
        prevSocketRefresh = SharedPrefUtils.socketShouldRefreshApiKey(c);

        // Both limits come from integer resources. maxDevice is turned into a seek bar range three
        // lines below, so it is not a device count for the rest of the class.
        minDevice = getResources().getInteger(R.integer.min_device_connected);
        maxDevice = getResources().getInteger(R.integer.max_device_connected);

        // These are seek bar maxima in seconds before the listeners add their offsets of 20 and 5.
        // Each is applied with setMax before the matching render calls setProgress.
        maxLocationActive = 280;
        maxLocationPaused = 55;

        maxDevice -= minDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the layout using the inflater
        View view = inflater.inflate(R.layout.fragment_debug_options, null);

        // dev code switches
        swGenerateAlert = (Switch) view.findViewById(R.id.swGenerateAlert);
        // The switch's listener is only attached near the end of this method. Restoring the saved
        // state here therefore does not save it again.
        renderSimulateAlert();

        tvSimulatedAlertLevel = (TextView) view.findViewById(R.id.tvSimulatedAlertLevel);
        // Each view must be stored in its field before its render method runs, because the render
        // methods dereference the fields directly.
        renderSimulatedAlertLevel();

        tvAlertLevel = (TextView) view.findViewById(R.id.tvAlertLevel);
        renderAlertLevel();

        tvReadInterval = (TextView) view.findViewById(R.id.tvReadInterval);
        renderReadInterval();
        // A tap opens a single-choice dialog of read intervals. Submitting saves the chosen index
        // to AppData and preferences and re-renders this label.
        tvReadInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDosimeterReadSetting();
            }
        });

        swUseJwt = (Switch) view.findViewById(R.id.swUseJwt);
        renderUseJWT();

        TextView tvBtServiceBasedTitle = (TextView) view.findViewById(R.id.tvBtServiceBasedTitle);
        swBtServiceBased = (Switch) view.findViewById(R.id.swBtServiceBased);
        // The switch is set from preferences before its listener is attached, so this initial
        // state is not written back.
        swBtServiceBased.setChecked(SharedPrefUtils.isServiceBasedBtManager(getContext()));
        // The title toggles by setting the switch to the inverse of the stored value. setChecked
        // then fires the switch listener below, which stores the new value, so the title and the
        // switch share one write path.
        tvBtServiceBasedTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swBtServiceBased.setChecked(!SharedPrefUtils.isServiceBasedBtManager(getContext()));
            }
        });
        swBtServiceBased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setServiceBasedBtManager(getContext(), latestSetting);
            }
        });

        swServicesPriority = (Switch) view.findViewById(R.id.swServicesPriority);
        renderSyncPriority();

        TextView tvServicesForegroundTitle = (TextView) view.findViewById(R.id.tvServicesForegroundTitle);
        swServicesForeground = (Switch) view.findViewById(R.id.swServicesForeground);
        renderServicesForeground();

        tvServicesPersistentTitle = (TextView) view.findViewById(R.id.tvServicesPersistentTitle);
        tvServicesPersistentTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swServicesPersistent is assigned a few lines below. A click can only arrive
                // after onCreateView returns, so the field is set by then.
                swServicesPersistent.setChecked(!SharedPrefUtils.isPersistentServices(getContext()));
            }
        });
        swServicesPersistent = (Switch) view.findViewById(R.id.swServicesPersistent);
        renderServicesPersistent();
        swServicesPersistent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setPersistentServices(getContext(), latestSetting);
            }
        });

        tvNotificationListenerTitle = (TextView) view.findViewById(R.id.tvNotificationListenerTitle);
        swNotificationListener = (Switch) view.findViewById(R.id.swNotificationListener);
        swNotificationListener.setChecked(SharedPrefUtils.shouldListenToNotifications(getContext()));
        tvNotificationListenerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swNotificationListener.setChecked(!SharedPrefUtils.shouldListenToNotifications(getContext()));
            }
        });
        swNotificationListener.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setShouldListenToNotifications(getContext(), latestSetting);
            }
        });

        tvIgnoreScanFailTitle = (TextView) view.findViewById(R.id.tvIgnoreScanFailTitle);
        tvIgnoreScanFailTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tap inverts the value held by DrarirelBtProcTracker, not the switch state.
                // Both normally agree, because the switch was rendered from that value and its
                // listener writes every change back.
                swIgnoreScanFail.setChecked(!DrarirelBtProcTracker.shouldIgnoreScanFailure(getContext()));
            }
        });
        swIgnoreScanFail = (Switch) view.findViewById(R.id.swIgnoreScanFail);
        renderIgnoreScanFail();
        swIgnoreScanFail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                DrarirelBtProcTracker.setIgnoreScanFailure(getContext(), latestSetting);
            }
        });

        tvIgnoreConnectFailTitle = (TextView) view.findViewById(R.id.tvIgnoreConnectFailTitle);
        tvIgnoreConnectFailTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swIgnoreConnectFail.setChecked(!DrarirelBtProcTracker.shouldIgnoreConnectionFailure(getContext()));
            }
        });
        swIgnoreConnectFail = (Switch) view.findViewById(R.id.swIgnoreConnectFail);
        renderIgnoreConnectFail();
        swIgnoreConnectFail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                DrarirelBtProcTracker.setIgnoreConnectionFailure(getContext(), latestSetting);
            }
        });

        tvIgnoreDeviceIdleTitle = (TextView) view.findViewById(R.id.tvIgnoreDeviceIdleTitle);
        tvIgnoreDeviceIdleTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no negation here on purpose. The switch shows the inverse of the stored
                // flag, so setting it to the stored value flips it. For example, a stored true
                // leaves the switch off; a tap checks it, and the listener then stores false.
                swIgnoreDeviceIdle.setChecked(DrarirelBtProcTracker.shouldIgnoreDeviceIdle(getContext()));
            }
        });
        swIgnoreDeviceIdle = (Switch) view.findViewById(R.id.swIgnoreDeviceIdle);
        renderIgnoreDeviceIdle();
        // A checked switch means the stored ignore-idle flag is false, and an unchecked switch
        // means true. The render method and this listener both invert the value, so the mapping
        // stays consistent.
        swIgnoreDeviceIdle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                /* Retaining the negative of the value */
                DrarirelBtProcTracker.setIgnoreDeviceIdle(getContext(), !latestSetting);
            }
        });

        tvWarnWhenDosimeterDcTitle = (TextView) view.findViewById(R.id.tvWarnWhenDosimeterDcTitle);
        tvWarnWhenDosimeterDcTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swWarnWhenDosimeterDc.setChecked(!SharedPrefUtils.shouldEnableDosimeterDcNotification(getContext()));
            }
        });
        swWarnWhenDosimeterDc = (Switch) view.findViewById(R.id.swWarnWhenDosimeterDc);
        // The switch is set from preferences before its listener is attached. The title above
        // toggles it through the listener, the same pattern used for the other notification switch
        // below.
        swWarnWhenDosimeterDc.setChecked(SharedPrefUtils.shouldEnableDosimeterDcNotification(getContext()));
        swWarnWhenDosimeterDc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setEnableDosimeterDcNotification(getContext(), latestSetting);
            }
        });

        tvWarnWhenNoHourlyRecTitle = (TextView) view.findViewById(R.id.tvWarnWhenNoHourlyRecTitle);
        tvWarnWhenNoHourlyRecTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swWarnWhenNoHourlyRec.setChecked(!SharedPrefUtils.shouldEnableNoHourlyRecordNotification(getContext()));
            }
        });
        swWarnWhenNoHourlyRec = (Switch) view.findViewById(R.id.swWarnWhenNoHourlyRec);
        swWarnWhenNoHourlyRec.setChecked(SharedPrefUtils.shouldEnableNoHourlyRecordNotification(getContext()));
        swWarnWhenNoHourlyRec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setEnableNoHourlyRecordNotification(getContext(), latestSetting);
            }
        });

        tvSyncInterval = (TextView) view.findViewById(R.id.tvSyncInterval);
        sbSyncInterval = (SeekBar) view.findViewById(R.id.sbSyncInterval);
        // AppData holds the interval in milliseconds. Integer division gives whole minutes and
        // drops any leftover seconds.
        long tempSyncInterval = appData.getBgServiceInterval() / 60000L;
        // intervalCurrent is the minutes plus 3, matching the 3 minutes renderMasterSyncInterval
        // adds for display. Subtracting 3 again below makes the progress equal to the stored
        // minutes. For example, 600000 ms gives 10 minutes, intervalCurrent 13, progress 10 and a
        // label of 13 minutes.
        int intervalCurrent = (int)(tempSyncInterval + 3L);
        writeLog(TAG, "intervalMax=57, intervalCurrent=" + intervalCurrent);

        // A maximum of 57 lets progress run from 0 to 57 stored minutes, which the label shows as
        // 3 to 60 minutes.
        sbSyncInterval.setMax(57);
        sbSyncInterval.setProgress(intervalCurrent - 3);
        renderMasterSyncInterval();

        tvUserSessionInterval = (TextView) view.findViewById(R.id.tvUserSessionInterval);
        sbUserSessionInterval = (SeekBar) view.findViewById(R.id.sbUserSessionInterval);
        // renderUserSessionText only formats the label. renderUserSessionValue positions the seek
        // bar, and because the listener is attached afterwards, that setProgress saves nothing.
        renderUserSessionText();
        renderUserSessionValue();
        sbUserSessionInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress counts whole seconds above a 5 minute floor. For example, progress 120
                // saves 1000 * 120 + 300000 = 420000 ms, which renderUserSessionText formats as 7
                // minutes.
                long fullWait = 1000L * i + 5L * 60L * 1000L;
                SharedPrefUtils.setUserSessionWaitLong(getContext(), fullWait);
                renderUserSessionText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvDosimeterConnectionPriority = (TextView) view.findViewById(R.id.tvDosimeterConnectionPriority);
        renderDosimeterConnectionPriority();

        tvSimulateInvalidPower = (TextView) view.findViewById(R.id.tvSimulateInvalidPower);
        tvSimulateInvalidPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap inverts the stored simulate flag through the switch, whose listener
                // below performs the write.
                swSimulatePowerInvalid.setChecked(!SharedPrefUtils.shouldSimulateDosimeterPowerInvalid(getContext()));
            }
        });
        swSimulatePowerInvalid = (Switch) view.findViewById(R.id.swSimulatePowerInvalid);
        swSimulatePowerInvalid.setChecked(SharedPrefUtils.shouldSimulateDosimeterPowerInvalid(getContext()));
        swSimulatePowerInvalid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setSimulateDosimeterPowerInvalid(getContext(), latestSetting);
            }
        });

        tvAlertInterval = (TextView) view.findViewById(R.id.tvAlertInterval);
        sbAlertInterval = (SeekBar) view.findViewById(R.id.sbAlertInterval);
        renderAlertInterval();
        sbAlertInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts seconds above 3600, so progress 0 saves 3600. The same value
                // goes to AppData for the running app and to preferences for later launches.
                int newVal = progress + 3600;

                appData.setAlertSyncInterval(newVal);

                Context c = getContext();

                SharedPrefUtils.setAlertsSyncInterval(c, newVal);

                // The label re-reads the value just saved to preferences rather than formatting
                // newVal directly.
                tvAlertInterval.setText(String.format(AppUtils.getStringFromResource(c, R.string.format_label_sync_alerts_every, "1e6eff0e477b5d039acab89aa1de8893"), convertDuration(c, SharedPrefUtils.getAlertsSyncInterval(c))));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvBtScanPriority = (TextView) view.findViewById(R.id.tvBtScanPriority);
        renderBtScanPriority();
        tvBtScanPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No switch backs this label. A tap inverts the stored flag and re-renders the
                // text, so the label itself shows which scanning mode is active.
                boolean cur = SharedPrefUtils.isBtScanningAlwaysHigh(getContext());
                SharedPrefUtils.setBtScanningAlwaysHigh(getContext(), !cur);
                renderBtScanPriority();
            }
        });

        // switch between endpoints
        swEndpoint = (Switch) view.findViewById(R.id.swEndpoint);
        renderEndpoint();

        swSaveLogs = (Switch) view.findViewById(R.id.swSaveLogs);
        renderSaveLogs();

        swShowConsole = (Switch) view.findViewById(R.id.swShowConsole);
        renderShowConsole();

        swLatestFwOnly = (Switch) view.findViewById(R.id.swLatestFwOnly);
        renderShowLatestFw();

        swFastOAD = (Switch) view.findViewById(R.id.swFastOAD);
        renderFastOAD();

        tvOadMinVoltage = (TextView) view.findViewById(R.id.tvOadMinVoltage);
        sbOadMinVoltage = (SeekBar) view.findViewById(R.id.sbOadMinVoltage);
        // The seek bar holds the voltage above OadConstants.MIN_OAD_VOLTAGE, so a saved value
        // equal to that constant shows as progress 0. The listener adds the constant back. The
        // listener is attached later, so this setProgress writes nothing.
        int candVoltVal = SharedPrefUtils.getMinDosimeterVoltageForOad(getContext()) - OadConstants.MIN_OAD_VOLTAGE;
        sbOadMinVoltage.setProgress(candVoltVal);
        renderMinVoltageValue();

        // advanced sync settings
        tvMaxDevices = (TextView) view.findViewById(R.id.tvMaxDevices);
        sbMaxDeviceCount = (SeekBar) view.findViewById(R.id.sbMaxDeviceCount);
        // setMax must run before renderMaxDeviceCount calls setProgress, because SeekBar clamps
        // progress to the maximum in force at that moment.
        sbMaxDeviceCount.setMax(maxDevice);
        renderMaxDeviceCount();

        tvLocationServiceActive = (TextView) view.findViewById(R.id.tvLocationServiceActive);
        sbLocationServiceActive = (SeekBar) view.findViewById(R.id.sbLocationServiceActive);
        // The maximum is set before rendering for the same clamping reason. A stored 300 seconds
        // gives progress 280, the end of the bar.
        sbLocationServiceActive.setMax(maxLocationActive);
        renderLocationActive();

        tvLocationServicePaused = (TextView) view.findViewById(R.id.tvLocationServicePaused);
        sbLocationServicePause = (SeekBar) view.findViewById(R.id.sbLocationServicePause);
        sbLocationServicePause.setMax(maxLocationPaused);
        renderLocationPaused();

        tvPairedScanActive = (TextView) view.findViewById(R.id.tvPairedScanActive);
        sbPairedScanActive = (SeekBar) view.findViewById(R.id.sbPairedScanActive);
        sbPairedScanActive.setMax(119);
        // Scan durations are stored in seconds. Progress is the value minus 1, which gives 1 to
        // 120 seconds over a maximum of 119; a stored 30 shows as progress 29. The same mapping
        // applies to the three scan seek bars below.
        sbPairedScanActive.setProgress(appData.getScanPairedActive() - 1);
        renderPairedScanActive();

        tvPairedScanPaused = (TextView) view.findViewById(R.id.tvPairedScanPaused);
        sbPairedScanPaused = (SeekBar) view.findViewById(R.id.sbPairedScanPaused);
        sbPairedScanPaused.setMax(119);
        sbPairedScanPaused.setProgress(appData.getScanPairedPaused() - 1);
        renderPairedScanPaused();

        tvUnPairedScanActive = (TextView) view.findViewById(R.id.tvUnPairedScanActive);
        sbUnPairedScanActive = (SeekBar) view.findViewById(R.id.sbUnPairedScanActive);
        sbUnPairedScanActive.setMax(119);
        sbUnPairedScanActive.setProgress(appData.getScanUnpairedActive() - 1);
        renderUnpairedScanActive();

        tvUnPairedScanPaused = (TextView) view.findViewById(R.id.tvUnPairedScanPaused);
        sbUnPairedScanPaused = (SeekBar) view.findViewById(R.id.sbUnPairedScanPaused);
        sbUnPairedScanPaused.setMax(119);
        sbUnPairedScanPaused.setProgress(appData.getScanUnpairedPaused() - 1);
        renderUnpairedScanPaused();

        // switch to show dosage unit toggle
        tvShowDosageUnitToggle = (TextView) view.findViewById(R.id.tvShowDosageUnitToggle);
        swShowDosageUnitToggle = (Switch) view.findViewById(R.id.swShowDosageUnitToggle);
        // The dosage unit switch is rendered here, but its title and switch listeners are attached
        // further down. This keeps the initial setChecked from writing.
        renderShowUnitToggle();

        tvShowResetDoseToggle = (TextView) view.findViewById(R.id.tvShowResetDoseToggle);
        swShowResetDoseToggle = (Switch) view.findViewById(R.id.swShowResetDoseToggle);
        renderShowResetDoseToggle();
        tvShowResetDoseToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap inverts the stored reset-dose flag by changing the switch. The switch
                // listener just below then saves it.
                swShowResetDoseToggle.setChecked(!SharedPrefUtils.showResetDoseToggle(getContext()));
            }
        });
        swShowResetDoseToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPrefUtils.setShowResetDoseToggle(getContext(), isChecked);
            }
        });

        // The simulated level label opens a dialog built from the same threshold list as the real
        // alert level. Only the index of the chosen entry is stored.
        tvSimulatedAlertLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSimulatedAlertLevelSelection();
            }
        });

        swUseJwt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // AppData changes first, so the running app sees the new endpoint mode even when
                // there is no context for the preference write below.
                appData.setUseJwtEndpoint(isChecked);

                // save the setting
                Context c = getContext();
                // getContext returns null once the fragment is detached. The preference write is
                // then skipped, while AppData still holds the new value.
                if (c != null) {
                    SharedPrefUtils.setJwtEndpointOn(c, isChecked);
                }
            }
        });

        swEndpoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A checked switch maps to endpoint index 0 and an unchecked switch to index 1.
                // renderEndpoint uses the same mapping when it restores the switch.
                if (isChecked) {
                    appData.setEndpointIndex(0);
                } else {
                    appData.setEndpointIndex(1);
                }

                // save the setting
                SharedPrefUtils.setEndpointIndex(getContext(), appData.getEndpointIndex());

                // The endpoint is reset on the host activity only while the fragment is attached.
                // The host must be a BaseDrarirelActivity.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((BaseDrarirelActivity) activity).resetEndpoint();
                }
            }
        });

        swServicesPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The priority goes to AppData first, because checkChanges compares this flag
                // against AppData rather than preferences.
                appData.setBgServicePriorityHigh(isChecked);

                // save the setting
                Context c = getContext();
                if (c != null) {
                    // This writes the flag straight through SharedPreferences, using the file name
                    // resource and the SharedPrefKey enum. commit writes synchronously, so the
                    // value is on disk before the listener returns.
                    SharedPreferences prefs = c.getSharedPreferences(AppUtils.getStringFromResource(c, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(SharedPrefKey.BG_SERVICE_PRIORITY_HIGH.getValue(), appData.isBgServicePriorityHigh());
                    editor.commit();
                }
            }
        });

        tvServicesForegroundTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title inverts the stored foreground flag by changing the switch. The switch
                // listener below then stores it.
                swServicesForeground.setChecked(!SharedPrefUtils.getServicesForeground(getContext()));
            }
        });
        swServicesForeground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setServicesForeground(getContext(), latestSetting);
            }
        });

        sbMaxDeviceCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The handler reads the seek bar again rather than using progress; inside
                // onProgressChanged both hold the new value. For example, progress 2 with a
                // minDevice of 1 saves a count of 3 to AppData and preferences.
                int newVal = sbMaxDeviceCount.getProgress() + minDevice;

                appData.setMaxDevice(newVal);

                // save the setting
                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setMaxDevice(c, newVal);
                }

                // The label shows the count, not the seek bar offset, so it matches what was
                // saved.
                tvMaxDevices.setText(AppUtils.getStringFromResource(getContext(), R.string.label_max_devices, "Max Dosimeters Connected:") + " " + newVal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvDosimeterConnectionPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No switch backs this label either. A tap inverts the connection priority flag
                // and re-renders the text to name the mode now in force.
                boolean cur = DrarirelBtProcTracker.isHighPriorityConnection(getContext());
                DrarirelBtProcTracker.setHighPriorityConnection(getContext(), !cur);
                renderDosimeterConnectionPriority();
            }
        });

        swGenerateAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // AppData is updated before preferences. renderSimulateAlert then sets the switch
                // to the value it already has, so the listener does not fire again.
                appData.setSimulateAlert(isChecked);

                // save the setting
                SharedPrefUtils.setSimulateAlert(getContext(), isChecked);

                renderSimulateAlert();
            }
        });

        tvAlertLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the alert level dialog. The saved value is an index into
                // alert_warning_thresholds.
                showAlertLevelSelection();
            }
        });

        swSaveLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Enabling log saving requires storage permission from the host, which must be a
                // TabbedDrarirelActivity or the cast throws ClassCastException.
                if (isChecked) {
                    // check storage permissions
                    FragmentActivity act = getActivity();
                    if (act != null) {
                        if (!((TabbedDrarirelActivity) act).hasStoragePermission()) {
                            // This puts the switch back to the AppData value. If that value
                            // differs from the switch, setChecked fires this listener again with
                            // it before the return here.
                            renderSaveLogs();
                            return;
                        }
                    }
                }

                // Reached when logging is being disabled, when the host reports storage
                // permission, or when no activity is attached, in which case the permission check
                // is skipped.
                appData.setSaveLogs(isChecked);

                // save the setting
                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setSaveLogs(c, isChecked);
                }

                renderSaveLogs();
            }
        });

        swShowConsole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The console flag goes to AppData and then to preferences. The render that
                // follows sets the switch to the value it already holds, so no second call
                // happens.
                appData.setShowConsole(isChecked);

                // save the setting
                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setShowConsole(c, isChecked);
                }

                renderShowConsole();
            }
        });

        swLatestFwOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // save to appdata
                appData.setLatestFwOnly(isChecked);

                if (isChecked) {
                    // in this case, we also want to set the defn to the latest
                    List<FwDefinition> fwDefns = FwConfigUtils.getDosimeterFwDefinitions(getContext());
                    // Takes the last entry of the dosimeter definitions list as the target. Each
                    // list must be non-empty, or get(size - 1) throws IndexOutOfBoundsException.
                    // Unchecking the switch leaves the current definitions as they are.
                    FwDefinition targetFwDefn = fwDefns.get(fwDefns.size()-1);

                    // in this case, set the application data to the target version
                    appData.setFwDefinition(targetFwDefn);

                    fwDefns = FwConfigUtils.getCradleFwDefinitions(getContext());
                    // The cradle definitions are picked the same way, from the last entry of their
                    // own list, and stored separately in AppData.
                    targetFwDefn = fwDefns.get(fwDefns.size()-1);
                    appData.setCradleFwDefinition(targetFwDefn);
                }

                // save the setting
                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setLatestFwOnly(c, isChecked);
                }

                renderShowLatestFw();
            }
        });

        swFastOAD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The fast flag goes to AppData and then to preferences. The re-render sets the
                // switch to its current state, so the listener does not fire again.
                appData.setFastAlgo(isChecked);

                // save the setting
                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setOadFastAlgo(c, isChecked);
                }

                renderFastOAD();
            }
        });

        sbOadMinVoltage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This saves progress plus OadConstants.MIN_OAD_VOLTAGE, the inverse of the offset
                // used when the seek bar was initialised. Progress 0 stores the constant itself.
                SharedPrefUtils.setMinDosimeterVoltageForOad(getContext(), i + OadConstants.MIN_OAD_VOLTAGE);

                renderMinVoltageValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbSyncInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is saved as whole minutes with no offset. For example, progress 10
                // stores 600000 ms, and renderMasterSyncInterval shows that as 13 minutes.
                int synchRate = sbSyncInterval.getProgress();
                long newSyncVal = synchRate * 60000L;
                appData.setBgServiceInterval(newSyncVal);

                // also save to sharedpreferences
                Context c = getContext();
                if (c != null) {
                    // This is the same direct SharedPreferences write as the priority switch,
                    // committed synchronously, with the value read back from AppData.
                    SharedPreferences prefs = c.getSharedPreferences(AppUtils.getStringFromResource(c, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(SharedPrefKey.BG_SERVICE_INTERVAL.getValue(), appData.getBgServiceInterval());
                    editor.commit();
                }

                renderMasterSyncInterval();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbLocationServiceActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to 20 seconds, and the maximum 280 maps to 300 seconds. AppData
                // and preferences store seconds, and the label multiplies by 1000 for
                // convertDuration. For example, progress 100 saves 120 and shows 2 minutes.
                int newVal = sbLocationServiceActive.getProgress() + 20;

                appData.setLocationActive(newVal);

                // also save to sharedpreferences
                SharedPrefUtils.setLocationActive(getContext(), newVal);

                long newDur = appData.getLocationActive() * 1000L;
                tvLocationServiceActive.setText(AppUtils.getStringFromResource(getContext(), R.string.label_location_service_active, "Location Active:") + " " + convertDuration(getContext(), newDur));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbLocationServicePause.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to 5 seconds, and 55 maps to 60 seconds, which shows as 1
                // minute. The saved value is what checkChanges compares against prevLocPause.
                int newVal = sbLocationServicePause.getProgress() + 5;

                appData.setLocationPause(newVal);

                // also save to sharedpreferences
                SharedPrefUtils.setLocationPause(getContext(), newVal);

                long newDur = appData.getLocationPause() * 1000L;
                tvLocationServicePaused.setText(AppUtils.getStringFromResource(getContext(), R.string.label_location_service_pause, "Location Pause:") + " " + convertDuration(getContext(), newDur));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbPairedScanActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This uses the same 1 to 120 second mapping as the initial setProgress. The
                // render method then reads the new value back from AppData.
                int newVal = sbPairedScanActive.getProgress() + 1;

                appData.setScanPairedActive(newVal);

                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setPairedScanActive(c, newVal);
                }

                renderPairedScanActive();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbPairedScanPaused.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newVal = sbPairedScanPaused.getProgress() + 1;

                appData.setScanPairedPaused(newVal);

                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setPairedScanPaused(c, newVal);
                }

                renderPairedScanPaused();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbUnPairedScanActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unpaired scanning uses the same seconds mapping, with its own AppData fields and
                // preference setters.
                int newVal = sbUnPairedScanActive.getProgress() + 1;

                appData.setScanUnpairedActive(newVal);

                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setUnpairedScanActive(c, newVal);
                }

                renderUnpairedScanActive();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbUnPairedScanPaused.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newVal = sbUnPairedScanPaused.getProgress() + 1;

                appData.setScanUnpairedPaused(newVal);

                Context c = getContext();
                if (c != null) {
                    SharedPrefUtils.setUnpairedScanPaused(c, newVal);
                }

                renderUnpairedScanPaused();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvShowDosageUnitToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label writes the inverse directly. renderShowUnitToggle's setChecked then
                // fires the switch listener, which writes the same value a second time.
                boolean curSetting = SharedPrefUtils.showDosageUnitToggle(getContext());
                SharedPrefUtils.setShowDosageUnitToggle(getContext(), !curSetting);
                renderShowUnitToggle();
            }
        });
        swShowDosageUnitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setShowDosageUnitToggle(getContext(), latestSetting);
            }
        });

        tvSendNowDataTitle = (TextView) view.findViewById(R.id.tvSendNowDataTitle);
        tvSendNowDataTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isRealtime = SharedPrefUtils.useRealtimeData(getContext());
                // The tap sets the switch to the inverse of the stored realtime flag. The switch
                // listener just below saves it.
                swSendNowData.setChecked(!isRealtime);
            }
        });
        swSendNowData = (Switch) view.findViewById(R.id.swSendNowData);
        swSendNowData.setChecked(SharedPrefUtils.useRealtimeData(getContext()));
        swSendNowData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setUseRealtimeData(getContext(), latestSetting);
            }
        });

        tvSocketsEndpoint = (TextView) view.findViewById(R.id.tvSocketsEndpoint);
        tvSocketsEndpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens a text input prefilled with the current socket endpoint. Empty input
                // is ignored by the dialog's listener.
                showSocketsEndpointDialog();
            }
        });
        renderSocketsEndpoint();

        tvSocketsDefaultKey = (TextView) view.findViewById(R.id.tvSocketsDefaultKey);
        tvSocketsDefaultKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSocketsDefaultKeyDialog();
            }
        });
        renderSocketsDefaultKey();

        TextView tvSocketsRefreshKeyTitle = (TextView) view.findViewById(R.id.tvSocketsRefreshKeyTitle);
        tvSocketsRefreshKeyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap flips the refresh-key switch from the stored value. The switch listener
                // persists it, and checkChanges later compares it with prevSocketRefresh.
                swSocketsRefreshKey.setChecked(!SharedPrefUtils.socketShouldRefreshApiKey(getContext()));
            }
        });
        swSocketsRefreshKey = (Switch) view.findViewById(R.id.swSocketsRefreshKey);
        swSocketsRefreshKey.setChecked(SharedPrefUtils.socketShouldRefreshApiKey(getContext()));
        swSocketsRefreshKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                SharedPrefUtils.setSocketShouldRefreshApiKey(getContext(), latestSetting);
            }
        });

        tvSocketsSwitchProtocolTitle = (TextView) view.findViewById(R.id.tvSocketsSwitchProtocolTitle);
        tvSocketsSwitchProtocolTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap inverts the protocol switch flag held by DrarirelBtProcTracker, going
                // through the switch listener below.
                swSocketsSwitchProtocol.setChecked(!DrarirelBtProcTracker.shouldSwitchNowScreenProtocols(getContext()));
            }
        });
        swSocketsSwitchProtocol = (Switch) view.findViewById(R.id.swSocketsSwitchProtocol);
        swSocketsSwitchProtocol.setChecked(DrarirelBtProcTracker.shouldSwitchNowScreenProtocols(getContext()));
        swSocketsSwitchProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean latestSetting) {
                DrarirelBtProcTracker.switchNowScreenProtocols(getContext(), latestSetting);
            }
        });

        tvBgSocketInterval = (TextView) view.findViewById(R.id.tvBgSocketInterval);
        tvBgSocketInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        sbBgSocketInterval = (SeekBar) view.findViewById(R.id.sbBgSocketInterval);
        // The stored interval is in milliseconds. Subtracting the 4000 ms floor gives the
        // progress, so a stored 30000 becomes progress 26000.
        long bgInterval = DrarirelBtProcTracker.getBgDosageInterval(getContext());
        bgInterval -= 4000L;
        writeLog(TAG, "bgInterval=" + (int) bgInterval);
        // SeekBar clamps progress to the range 0 to 596000. A stored value outside 4000 to 600000
        // ms therefore shows at one end of the bar without being rewritten, because no listener is
        // attached yet.
        sbBgSocketInterval.setMax(596000);
        sbBgSocketInterval.setProgress((int) bgInterval);

        tvFgSocketInterval = (TextView) view.findViewById(R.id.tvFgSocketInterval);
        tvFgSocketInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        sbFgSocketInterval = (SeekBar) view.findViewById(R.id.sbFgSocketInterval);
        long fgInterval = DrarirelBtProcTracker.getFgDosageInterval(getContext());
        fgInterval -= 4000L;
        writeLog(TAG, "fgInterval=" + (int) fgInterval);
        sbFgSocketInterval.setMax(596000);
        sbFgSocketInterval.setProgress((int) fgInterval);

        // Both labels are rendered after their seek bars are set and before any listener is
        // attached, so this setup writes nothing back.
        renderSocketBgInterval();
        renderSocketFgInterval();

        sbBgSocketInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // progress is a value between 0 and 596000
                // max is a value of 10 minutes = 600,000 ms
                // add the minimum of 4 seconds

                long val = i + 4000L;
                DrarirelBtProcTracker.setBgDosageInterval(getContext(), val);

                renderSocketBgInterval();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbFgSocketInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // The foreground interval uses the same 4000 ms floor as the background one:
                // progress 0 stores 4000 ms, and the maximum stores 600000 ms.
                long val = i + 4000L;
                DrarirelBtProcTracker.setFgDosageInterval(getContext(), val);

                renderSocketFgInterval();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvSocketIntervalIncRate = (TextView) view.findViewById(R.id.tvSocketIntervalIncRate);
        tvSocketIntervalIncRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens a decimal input prefilled with the current rate as a percent.
                showSocketIntervalIncRateInput();
            }
        });
        renderSocketIntervalIncRate();

        // back button
        View back = view.findViewById(R.id.llBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap can arrive while no activity is attached. The back press is then skipped.
                FragmentActivity act = getActivity();
                if (act != null) {
                    act.onBackPressed();
                }
            }
        });

        // pull service config
        Button btnPull = (Button) view.findViewById(R.id.btnPull);
        btnPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pull applies the remote configuration, then downloads firmware definitions. A
                // progress dialog stays up until the callbacks close it.
                onPressPullSettings();
            }
        });

        // push service config
        Button btnPush = (Button) view.findViewById(R.id.btnPush);
        btnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressPushSettings();
            }
        });

        // clear debug logs
        Button btnClearLogs = (Button) view.findViewById(R.id.btnClearLogs);
        btnClearLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLogs();
            }
        });

        // send debug logs
        Button btnSendLogs = (Button)view.findViewById(R.id.btnSendLogs);
        btnSendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDebugLogs();
            }
        });

        Button btnClearDosimeterData = (Button) view.findViewById(R.id.btnClearDosimeterData);
        btnClearDosimeterData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap can arrive after the fragment is detached, when getContext would be
                // null, so the clear is skipped then.
                if (!isAdded()) {
                    return;
                }

                Context c = getContext();
                // Only the preferred device's last dosimeter data is cleared, with the device
                // taken from preferences at tap time.
                DrarirelBtProcTracker.clearLastDosimeterData(c, SharedPrefUtils.getPreferredDevice(c));
            }
        });

        View dosageReview = view.findViewById(R.id.rlDosageReview);
        dosageReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDosageReview();
            }
        });

        // set typeface
        TextView tvDebugOptionsTitle = (TextView) view.findViewById(R.id.tvDebugOptionsTitle);
        TextView tvEndpoint = (TextView) view.findViewById(R.id.tvEndpoint);
        TextView tvUseJwt = (TextView) view.findViewById(R.id.tvUseJwt);
        TextView tvServicesPriority = (TextView) view.findViewById(R.id.tvServicesPriority);
        TextView tvServicesPriorityTitle = (TextView) view.findViewById(R.id.tvServicesPriorityTitle);
        TextView tvGenerateAlert = (TextView) view.findViewById(R.id.tvGenerateAlert);
        TextView tvShowConsole = (TextView) view.findViewById(R.id.tvShowConsole);
        TextView tvSaveLogs = (TextView) view.findViewById(R.id.tvSaveLogs);
        TextView tvLatestFwOnly = (TextView) view.findViewById(R.id.tvLatestFwOnly);
        TextView tvFastOAD = (TextView) view.findViewById(R.id.tvFastOAD);
        TextView tvPairedScanActiveTitle = (TextView) view.findViewById(R.id.tvPairedScanActiveTitle);
        TextView tvUnPairedScanActiveTitle = (TextView) view.findViewById(R.id.tvUnPairedScanActiveTitle);
        TextView tvSocketsTitle = (TextView) view.findViewById(R.id.tvSocketsTitle);
        // Only the views listed in this array get FontUtils.setTypeface. The remaining views keep
        // the font from the layout.
        FontUtils.setTypeface(getContext(), new TextView[]{tvDebugOptionsTitle, tvEndpoint, tvUseJwt, tvServicesPriority, tvServicesPriorityTitle, tvSyncInterval, tvReadInterval, tvGenerateAlert, tvAlertInterval, tvShowConsole, tvSaveLogs, tvLatestFwOnly, tvOadMinVoltage, tvLocationServiceActive, tvLocationServicePaused, tvMaxDevices, tvFastOAD,
                tvPairedScanActiveTitle, tvPairedScanActive, tvPairedScanPaused, tvUnPairedScanActiveTitle, tvUnPairedScanActive, tvUnPairedScanPaused, btnClearLogs, btnSendLogs, btnClearLogs, tvAlertLevel, tvShowDosageUnitToggle, tvSimulatedAlertLevel, tvServicesForegroundTitle, tvDosimeterConnectionPriority, tvServicesPersistentTitle, tvIgnoreScanFailTitle,
                tvIgnoreConnectFailTitle, tvBtScanPriority, tvIgnoreDeviceIdleTitle, tvBtServiceBasedTitle, tvNotificationListenerTitle, btnPull, btnPush, tvWarnWhenDosimeterDcTitle, tvWarnWhenNoHourlyRecTitle,
                tvUserSessionInterval, tvSocketsEndpoint, tvSocketsDefaultKey, tvSocketsTitle, tvSocketsRefreshKeyTitle, tvShowResetDoseToggle, tvBgSocketInterval, tvFgSocketInterval, tvSocketIntervalIncRate, tvSendNowDataTitle, tvSimulateInvalidPower}, null, null);

        return view;
    }

    @Override
    public void onStop() {
        // super.onStop runs first. checkChanges then compares the onCreate snapshot with what is
        // stored now, and because onStop runs each time the screen leaves view, this can happen
        // several times per instance.
        super.onStop();
        checkChanges();
    }

    /**
     * The host sets the controller. Until it does, sync-change and pull-finished notifications are
     * dropped.
     */
    public void setController(IDebugOptionsFragmentController controller) {
        this.controller = controller;
    }

    private void renderUseJWT() {
        Context c = getContext();
        // The switch is left untouched when the fragment has no context. Its state comes from
        // preferences, not from AppData.
        if (c != null) {
            boolean isUseJwt = SharedPrefUtils.jwtEndpointOn(c);
            if (isUseJwt) {
                swUseJwt.setChecked(true);
            } else {
                swUseJwt.setChecked(false);
            }
        }
    }

    private void renderReadInterval() {
        Context c = getContext();
        // Reads the interval value for the stored selection, not the index.
        // DosageUtil.convertDuration formats it with true as the third argument, and the result
        // fills the label's %s slot.
        long readInterval = SharedPrefUtils.getDosimeterReadIntervalValue(c);
        String readIntervalStr = DosageUtil.convertDuration(getContext(), readInterval, true);
        String res = String.format(AppUtils.getStringFromResource(c, R.string.label_read_dosimeter_interval, "Read dosimeter every %s"), readIntervalStr);
        tvReadInterval.setText(res);
    }

    private void renderEndpoint() {
        // Index 0 checks the switch and any other index leaves it unchecked, matching the
        // swEndpoint listener's mapping.
        if (appData.getEndpointIndex() == 0) {
            swEndpoint.setChecked(true);
        } else {
            swEndpoint.setChecked(false);
        }
    }

    private void renderSimulateAlert() {
        swGenerateAlert.setChecked(appData.isSimulateAlert());
    }

    private void renderSimulatedAlertLevel() {
        Context c = getContext();
        String curLevel = DosageUtil.getAlertLevelString(getContext(), SharedPrefUtils.getSimulatedAlertLevel(c));
        tvSimulatedAlertLevel.setText(String.format(AppUtils.getStringFromResource(c, R.string.label_simulated_alert_level, "Alert Level : %s"), curLevel));
    }

    private void renderAlertLevel() {
        Context c = getContext();
        // The stored index selects an entry of alert_warning_thresholds, so it must lie within
        // that array, or vals[curIndex] throws ArrayIndexOutOfBoundsException.
        // showAlertLevelSelection saves indexes from the same array.
        int curIndex = SharedPrefUtils.getDosageAlertLevelIndex(getContext());
        String[] vals = c.getResources().getStringArray(R.array.alert_warning_thresholds);
        String curDesc = vals[curIndex];
        String basetitle = AppUtils.getStringFromResource(c, R.string.label_format_alert_level_setting, "Alert whenever %s dosage is detected");
        String alertLevelTitle = String.format(basetitle, curDesc);
        tvAlertLevel.setText(alertLevelTitle);
    }

    private void renderShowConsole() {
        swShowConsole.setChecked(appData.isShowConsole());
    }

    private void renderMaxDeviceCount() {
        // This is called once during setup, before the listener exists. The label adds minDevice
        // back to the clamped progress, so a stored count outside the range shows as the nearest
        // limit.
        sbMaxDeviceCount.setProgress(appData.getMaxDevice() - minDevice);
        tvMaxDevices.setText(AppUtils.getStringFromResource(getContext(), R.string.label_max_devices, "Max Dosimeters Connected:") + " " + (sbMaxDeviceCount.getProgress() + minDevice));
    }

    private void renderSaveLogs() {
        swSaveLogs.setChecked(appData.isSaveLogs());
    }

    private void renderLocationActive() {
        // Subtracting 20 inverts the listener's offset. A stored 60 seconds gives progress 40, and
        // the label reads 1 minute.
        sbLocationServiceActive.setProgress(appData.getLocationActive() - 20);

        long newDur = appData.getLocationActive() * 1000L;
        tvLocationServiceActive.setText(AppUtils.getStringFromResource(getContext(), R.string.label_location_service_active, "Location Active:") + " " + convertDuration(getContext(), newDur));
    }

    private void renderLocationPaused() {
        // Subtracting 5 inverts the listener's offset. A stored 30 seconds gives progress 25.
        sbLocationServicePause.setProgress(appData.getLocationPause() - 5);

        long newDur = appData.getLocationPause() * 1000L;
        tvLocationServicePaused.setText(AppUtils.getStringFromResource(getContext(), R.string.label_location_service_pause, "Location Pause:") + " " + convertDuration(getContext(), newDur));
    }

    private void renderUnpairedScanActive() {
        // The stored seconds are converted to milliseconds for convertDuration. For example, 90
        // seconds reads as 1 minute 30 seconds.
        long newDur = appData.getScanUnpairedActive() * 1000L;
        tvUnPairedScanActive.setText(AppUtils.getStringFromResource(getContext(), R.string.label_scan_active, "Scan For:") + " " + convertDuration(getContext(), newDur));
    }

    private void renderUnpairedScanPaused() {
        long newDur = appData.getScanUnpairedPaused() * 1000L;
        tvUnPairedScanPaused.setText(AppUtils.getStringFromResource(getContext(), R.string.label_scan_paused, "Pause Scanning For:") + " " + convertDuration(getContext(), newDur));
    }

    private void renderPairedScanActive() {
        long newDur = appData.getScanPairedActive() * 1000L;
        tvPairedScanActive.setText(AppUtils.getStringFromResource(getContext(), R.string.label_scan_active, "Scan For:") + " " + convertDuration(getContext(), newDur));
    }

    private void renderPairedScanPaused() {
        long newDur = appData.getScanPairedPaused() * 1000L;
        tvPairedScanPaused.setText(AppUtils.getStringFromResource(getContext(), R.string.label_scan_paused, "Pause Scanning For:") + " " + convertDuration(getContext(), newDur));
    }

    private void renderShowLatestFw() {
        swLatestFwOnly.setChecked(appData.isLatestFwOnly());
    }

    private void renderFastOAD() {
        swFastOAD.setChecked(appData.isFastAlgo());
    }

    private void renderMinVoltageValue() {
        // Shows the full stored voltage value, not the seek bar offset, in the label's %d slot.
        int candVoltVal = SharedPrefUtils.getMinDosimeterVoltageForOad(getContext());
        tvOadMinVoltage.setText(String.format(AppUtils.getStringFromResource(getContext(), R.string.label_oad_min_voltage, "Oad Minimum Voltage %d&#37;&#37;"), candVoltVal));
    }

    private void renderAlertInterval() {
        // Progress is seconds above 3600. The label multiplies the AppData value by 1000 for
        // convertDuration, so 3600 shows as 1 hour.
        sbAlertInterval.setProgress(appData.getAlertSyncInterval() - 3600);

        tvAlertInterval.setText(AppUtils.getStringFromResource(getContext(), R.string.label_sync_alerts_every, "Sync alerts every") + " " + convertDuration(getContext(), appData.getAlertSyncInterval() * 1000L));
    }

    private void renderSyncPriority() {
        // The switch mirrors AppData, the same source the priority listener writes first.
        if (appData.isBgServicePriorityHigh()) {
            swServicesPriority.setChecked(true);
        } else {
            swServicesPriority.setChecked(false);
        }
    }

    private void renderServicesForeground() {
        swServicesForeground.setChecked(SharedPrefUtils.getServicesForeground(getContext()));
    }

    private void renderServicesPersistent() {
        // The switch is read from preferences because this flag has no AppData copy on this
        // screen.
        swServicesPersistent.setChecked(SharedPrefUtils.isPersistentServices(getContext()));
    }

    private void renderIgnoreScanFail() {
        swIgnoreScanFail.setChecked(DrarirelBtProcTracker.shouldIgnoreScanFailure(getContext()));
    }

    private void renderIgnoreConnectFail() {
        swIgnoreConnectFail.setChecked(DrarirelBtProcTracker.shouldIgnoreConnectionFailure(getContext()));
    }

    /**
     * The stored ignore-idle flag is shown inverted. The switch listener and the title tap invert
     * it again when writing.
     */
    private void renderIgnoreDeviceIdle() {
        /* Retaining the negative of the value */
        swIgnoreDeviceIdle.setChecked(!DrarirelBtProcTracker.shouldIgnoreDeviceIdle(getContext()));
    }

    /**
     * A stored 600000 ms is shown as 780000 ms, which is 13 minutes, matching the 3 used when the
     * seek bar was initialised. DosageUtil.convertDuration gets false as its third argument here.
     */
    private void renderMasterSyncInterval() {
        // the displayed interval includes a 3 minute offset
        long newSyncInterval = appData.getBgServiceInterval() + 180000L;

        tvSyncInterval.setText(AppUtils.getStringFromResource(getContext(), R.string.label_sync_interval, "Refresh Interval") + " " + DosageUtil.convertDuration(getContext(), newSyncInterval, false));
    }

    private void renderDosimeterConnectionPriority() {
        // The label text alone tells which connection priority mode is in force. It is toggled by
        // tapping.
        if (DrarirelBtProcTracker.isHighPriorityConnection(getContext())) {
            tvDosimeterConnectionPriority.setText(R.string.label_high_priority_dosimeter_connection_always);
        } else {
            tvDosimeterConnectionPriority.setText(R.string.label_high_priority_dosimeter_connection_in_oad);
        }
    }

    private void renderShowUnitToggle() {
        Context c = getContext();
        // The switch is set from preferences. When this runs from the label's tap, setChecked
        // fires the switch listener, which repeats the write.
        boolean swVal = SharedPrefUtils.showDosageUnitToggle(c);
        swShowDosageUnitToggle.setChecked(swVal);
    }

    private void renderShowResetDoseToggle() {
        Context c = getContext();
        boolean swVal = SharedPrefUtils.showResetDoseToggle(c);
        swShowResetDoseToggle.setChecked(swVal);
    }

    private void renderBtScanPriority() {
        // This picks one of two fixed labels from the stored scanning flag.
        if (SharedPrefUtils.isBtScanningAlwaysHigh(getContext())) {
            tvBtScanPriority.setText(R.string.label_bt_scanning_high_priority);
        } else {
            tvBtScanPriority.setText(R.string.label_bt_scanning_optimized);
        }
    }

    /**
     * user friendly stringified display
     */
    private static final String convertDuration(Context c, long millis) {
        // Splits millis into hours modulo 24, minutes modulo 60 and seconds modulo 60. Zero parts
        // are skipped, and the plural unit resource is used for counts above 1. For example,
        // 3725000 ms gives 1, 2 and 5, so 1 hour, 2 minutes and 5 seconds with the resource
        // labels. Under one second returns an empty string, and whole days drop out, so 25 hours
        // reads as 1 hour.
        Resources res = c.getResources();
        String[] units = new String[]{res.getString(R.string.label_unit_hour), res.getString(R.string.label_unit_minute), res.getString(R.string.label_unit_second)};
        String[] unitsPlural = new String[]{res.getString(R.string.label_unit_hours), res.getString(R.string.label_unit_minutes), res.getString(R.string.label_unit_seconds)};
        // Java's % keeps the sign of millis, so negative input gives zero or negative counts, and
        // the > 0 test below skips them.
        int[] cnts = new int[] {(int)((millis / (1000 * 60 * 60) % 24)), (int)((millis / (1000 * 60) % 60)), (int)(millis / 1000) % 60};
        StringBuilder sb = new StringBuilder("");
        for (int x = 0; x < 3; x++) {
            if (cnts[x] > 0) {
                // A space is added only between parts, so the result has no leading space.
                if (sb.length() > 0) {
                    sb.append(" ");
                }

                sb.append(Integer.toString(cnts[x]));
                sb.append(" ");

                if (cnts[x] > 1) {
                    sb.append(unitsPlural[x]);
                } else {
                    sb.append(units[x]);
                }
            }
        }

        return sb.toString();
    }

    private void clearLogs() {
        Context c = getContext();
        // Deletion waits for the confirmation dialog. Cancelling does nothing, and the logger
        // clears only when the user confirms.
        DialogUtil.showConfirmationDialog(c, AppUtils.getStringFromResource(c, R.string.dialog_title_warning, "Warning"), AppUtils.getStringFromResource(c, R.string.dialog_message_continue_clear_logs, "This will delete all logs, continue?"), AppUtils.getStringFromResource(c, R.string.button_yes, "Yes"), AppUtils.getStringFromResource(c, R.string.button_no, "No"), new IConfirmDialogListener() {
            @Override
            public void onOkPress() {
                // clear the debug logs
                DrarirelLogger.getInstance(getContext()).clearDebugLogs();
            }

            @Override
            public void onCancelPress() {

            }
        });
    }

    private void onPressPullSettings() {
        // The progress dialog stays up until pullServiceCb hides it, either after a cancel or
        // after the firmware download that follows a read.
        showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_getting_service_settings, "Checking update for services..."));
        DrarirelFBaseDataUtil.getConfigForDevice(getContext(), pullServiceCb);
    }

    private void onPressPushSettings() {

        // Returns early when the fragment is not attached, because the runnable needs a context to
        // build its dialog.
        if (!isAdded()) {
            return;
        }

        // The dialog is built in onPressPushSettingsRunnable, which is handed to
        // AppUtils.runOnUiThread together with this fragment.
        AppUtils.runOnUiThread(this, onPressPushSettingsRunnable);
    }

    /**
     * The input is prefilled with the configuration name from ServiceSettingsUtil, and the
     * submitted text becomes the device name the configuration is pushed under. No progress dialog
     * appears until the user submits.
     */
    private Runnable onPressPushSettingsRunnable = new Runnable() {
        @Override
        public void run() {

            String displayName = ServiceSettingsUtil.getCfgNameAllCaps(getContext());

            DialogUtil.displayInputDialog(getContext(), AppUtils.getStringFromResource(getContext(), R.string.label_device_name, "Device Name"), displayName, AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), AppUtils.getStringFromResource(getContext(), R.string.button_cancel, "Cancel"), new IInputDialogListener() {
                @Override
                public void onSubmit(String value) {

                    // show the progress dialog
                    showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_pushing_service_settings, "Pushing update for services..."));

                    // convert to Firebase service config object
                    FBaseDeviceSettingsData cfg = FBaseDeviceSettingsData.convertLocalSettings(getContext());

                    DrarirelFBaseDataUtil.pushConfigForDevice(getContext(), value, cfg, pushServiceCb);
                }
            });
        }
    };

    /**
     * A null config skips applying but still downloads firmware definitions. The progress dialog
     * is hidden only in that download's callbacks.
     */
    private DrarirelFBaseDataUtil.IConfigForDeviceCallback pullServiceCb = new DrarirelFBaseDataUtil.IConfigForDeviceCallback() {
        @Override
        public void onReadConfig(FBaseDeviceSettingsData cfg) {
            writeLog(TAG, "onReadConfig");

            if (cfg != null) {
                applyRemoteServiceSettings(cfg);
            }

            // also download the firmware configurations
            updateFirmwareDefinitions();
        }

        @Override
        public void onCancelledReadConfig() {
            // This path starts no firmware download and makes no controller call. Only the
            // progress dialog is closed.
            writeLog(TAG, "onCancelledReadConfig");

            // close the progress dialog
            hideProgDialog();
        }
    };

    private DrarirelFBaseDataUtil.IPushDeviceConfigCallback pushServiceCb = new DrarirelFBaseDataUtil.IPushDeviceConfigCallback() {
        @Override
        public void onPushConfigOk(FBaseDeviceSettingsData updated) {
            writeLog(TAG, "onPushConfigOk");

            // update the service config version
            SharedPrefUtils.setServiceCfgVersion(getContext(), updated.SERVICE_CFG_VERSION);

            // close the progress dialog
            hideProgDialog();
        }

        @Override
        public void onPushConfigFailed() {
            // On failure the local version is left as it was, and only the dialog closes.
            writeLog(TAG, "onPushConfigFailed");

            // close the progress dialog
            hideProgDialog();
        }
    };

    /**
     * The else-if chain stops at the first setting that differs, so at most one notification is
     * sent however many settings changed. Most values are read from preferences or
     * DrarirelBtProcTracker, while the sync interval and priority come from AppData. Preference
     * values changed by a pull during this session also count.
     */
    private void checkChanges() {

        boolean hasChange = false;
        if (prevEndptIndex != SharedPrefUtils.getEndpointIndex(getContext())) {
            hasChange = true;
        } else if (prevBgServiceInterval != appData.getBgServiceInterval()) {
            hasChange = true;
        } else if (prevBgServicePriority != appData.isBgServicePriorityHigh()) {
            hasChange = true;
        } else if (prevServiceForeground != SharedPrefUtils.getServicesForeground(getContext())) {
            hasChange = true;
        } else if (prevServicePersistent != SharedPrefUtils.isPersistentServices(getContext())) {
            hasChange = true;
        } else if (prevIgnoreScan != DrarirelBtProcTracker.shouldIgnoreScanFailure(getContext())) {
            hasChange = true;
        } else if (prevIgnoreConnect != DrarirelBtProcTracker.shouldIgnoreConnectionFailure(getContext())) {
            hasChange = true;
        } else if (prevBtScanPriority != SharedPrefUtils.isBtScanningAlwaysHigh(getContext())) {
            hasChange = true;
        } else if (prevBtServiceBased != SharedPrefUtils.isServiceBasedBtManager(getContext())) {
            hasChange = true;
        } else if (prevNotifListen != SharedPrefUtils.shouldListenToNotifications(getContext())) {
            hasChange = true;
        } else if (prevLocPause != SharedPrefUtils.getLocationPause(getContext())) {
            hasChange = true;
        } else if (prevLocActive != SharedPrefUtils.getLocationActive(getContext())) {
            hasChange = true;
        } else if (!prevSocketEndpoint.equalsIgnoreCase(SharedPrefUtils.getSocketEndpoint(getContext()))) {
            hasChange = true;
        } else if (!prevSocketDefaultKey.equalsIgnoreCase(SharedPrefUtils.getSocketDefaultSecret(getContext()))) {
            hasChange = true;
        } else if (prevSocketRefresh != SharedPrefUtils.socketShouldRefreshApiKey(getContext())) {
            hasChange = true;
        }

        if (hasChange) {
            // notify the controller of the change
            if (controller != null) {
                controller.onSyncSetingsChanged();
            }
        }
    }

    private void sendDebugLogs() {
        // Checks the file list first, so an empty log set shows an error alert instead of starting
        // a send.
        DrarirelLogger logger = DrarirelLogger.getInstance(getContext());

        // first ensure there are log files to be sent
        int numFiles = logger.getDebugLogFiles().size();
        if (numFiles > 0) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // This fragment is passed as the callback, so the logger can show and hide the
                // compression progress through onStartCompression and onEndCompression. Nothing is
                // sent while no activity is attached.
                logger.sendDebugLogs(((BaseDrarirelActivity) activity), this);
            }
        } else {
            DialogUtil.displayAlert(getContext(), AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"), AppUtils.getStringFromResource(getContext(), R.string.dialog_message_logs_empty, "Logs are empty!"), AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // do nothing here
                }
            });
        }
    }

    private void showDosimeterReadSetting() {
        // build the selection items here
        List<IDialogItem> candItems = new ArrayList<>();
        // Each interval is in seconds and is converted to milliseconds for
        // DosageUtil.convertDuration to form the item title.
        for (int interval : UserDataUtils.getReadIntervals(getContext())) {
            // setTitle is not part of IDialogItem, but it can be called here because the anonymous
            // class expression has its own type. It fills the title and returns the item, ready to
            // add.
            candItems.add(new IDialogItem() {

                private String title;

                @Override
                public String getDialogItemTitle() {
                    return title;
                }

                public IDialogItem setTitle(int intervalSecs) {
                    String cnvIntervalValue = DosageUtil.convertDuration(getContext(), intervalSecs * 1000L, true);
                    title = cnvIntervalValue;
                    return this;
                }
            }.setTitle(interval));
        }

        // The preselected index comes from AppData, while renderReadInterval reads preferences.
        // onSubmit writes both, so the two stay equal.
        DialogUtil.showSingleSelectionDialog(getContext(), AppUtils.getStringFromResource(getContext(), R.string.dialog_title_select_read_interval, "Select Read Interval"), AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), candItems, appData.getDosimeterReadInterval(), new ISingleSelectionDialogListener() {
            @Override
            public void onSubmit(List<IDialogItem> selections, int selectedIndex) {
                // save the information to user settings
                appData.setDosimeterReadInterval(selectedIndex);
                SharedPrefUtils.setDosimeterReadInterval(getContext(), selectedIndex);

                renderReadInterval();
            }
        });
    }

    private void showAlertLevelSelection() {
        // build the selection items here
        List<IDialogItem> candItems = new ArrayList<>();
        // Items come from the same alert_warning_thresholds array that renderAlertLevel indexes,
        // so a saved selectedIndex fits that array.
        for (String val : getContext().getResources().getStringArray(R.array.alert_warning_thresholds)) {
            candItems.add(new IDialogItem() {

                private String title;

                @Override
                public String getDialogItemTitle() {
                    return title;
                }

                public IDialogItem setTitle(String title) {
                    this.title = title;
                    return this;
                }
            }.setTitle(val));
        }

        // The dialog opens with the stored level preselected. Only the index is saved on submit.
        int curVal = SharedPrefUtils.getDosageAlertLevelIndex(getContext());

        DialogUtil.showSingleSelectionDialog(getContext(), AppUtils.getStringFromResource(getContext(), R.string.dialog_message_set_alert_level, "Select Dosage Warning Level"), AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), candItems, curVal, new ISingleSelectionDialogListener() {
            @Override
            public void onSubmit(List<IDialogItem> selections, int selectedIndex) {
                // save the information to user settings
                SharedPrefUtils.setDosageAlertLevelIndex(getContext(), selectedIndex);

                renderAlertLevel();
            }
        });
    }

    private void showSimulatedAlertLevelSelection() {
        // build the selection items here
        List<IDialogItem> candItems = new ArrayList<>();
        // This uses the same threshold list. The chosen index is stored as the simulated level and
        // turned back into text by DosageUtil.getAlertLevelString.
        for (String val : getContext().getResources().getStringArray(R.array.alert_warning_thresholds)) {
            candItems.add(new IDialogItem() {

                private String title;

                @Override
                public String getDialogItemTitle() {
                    return title;
                }

                public IDialogItem setTitle(String title) {
                    this.title = title;
                    return this;
                }
            }.setTitle(val));
        }

        int curVal = SharedPrefUtils.getSimulatedAlertLevel(getContext());

        DialogUtil.showSingleSelectionDialog(getContext(), AppUtils.getStringFromResource(getContext(), R.string.dialog_message_set_simulated_alert_level, "Select Simulated Alert Level"), AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), candItems, curVal, new ISingleSelectionDialogListener() {
            @Override
            public void onSubmit(List<IDialogItem> selections, int selectedIndex) {
                // save the information to user settings
                SharedPrefUtils.setSimulatedAlertLevel(getContext(), selectedIndex);

                renderSimulatedAlertLevel();
            }
        });
    }

    @Override
    public void onStartCompression() {
        // The logger calls this while it packs the log files for sending. onEndCompression closes
        // the dialog with quickHideProgDialog rather than hideProgDialog.
        this.showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_compressing_logs, "Preparing log files"));
    }

    @Override
    public void onEndCompression() {
        this.quickHideProgDialog();
    }

    private void renderUserSessionValue() {
        long milliseconds = SharedPrefUtils.getUserSessionWaitLong(getContext());
        // This is the inverse of the listener's mapping: 420000 ms gives (420000 - 300000) / 1000
        // = 120. A stored value under 300000 gives a negative progress, which SeekBar clamps to 0.
        int progress = (int) ((milliseconds - 300000L) / 1000L);
        sbUserSessionInterval.setProgress(progress);
    }

    private void renderUserSessionText() {
        Context c = getContext();
        long val = SharedPrefUtils.getUserSessionWaitLong(c);
        // The label reads the saved milliseconds, not the seek bar, so it shows the full wait
        // including the 5 minute floor.
        String res = String.format(AppUtils.getStringFromResource(c, R.string.label_user_session_interval, "User Session Interval %s"), DosageUtil.convertDuration(c, val, false));
        tvUserSessionInterval.setText(res);
    }

    private void showSocketsEndpointDialog() {
        Context c = getContext();
        DialogUtil.displayInputDialog(c, AppUtils.getStringFromResource(c, R.string.dialog_title_set_socket_endpoint, "Set Socket Endpoint"),
                SharedPrefUtils.getSocketEndpoint(c),
                AppUtils.getStringFromResource(c, R.string.button_done, "Done"),
                AppUtils.getStringFromResource(c, R.string.button_cancel, "Cancel"),
                new IInputDialogListener() {
                    @Override
                    public void onSubmit(String keyValue) {
                        // Null or empty input is ignored, so the endpoint cannot be cleared from
                        // this dialog. Cancel leaves it unchanged.
                        if (keyValue != null && keyValue.length() > 0) {
                            SharedPrefUtils.setSocketEndpoint(getContext(), keyValue);
                            renderSocketsEndpoint();
                        }
                    }
                });
    }

    private void renderSocketsEndpoint() {
        Context c = getContext();
        // The stored endpoint fills the %s slot. The label is refreshed after each accepted edit.
        String res = String.format(AppUtils.getStringFromResource(c, R.string.label_debug_section_socket_endpoint, "Endpoint %s"), SharedPrefUtils.getSocketEndpoint(c));
        tvSocketsEndpoint.setText(res);
    }

    private void showSocketsDefaultKeyDialog() {
        Context c = getContext();
        DialogUtil.displayInputDialog(c, AppUtils.getStringFromResource(c, R.string.dialog_title_set_default_api_key, "Set API key"),
                SharedPrefUtils.getSocketDefaultSecret(c),
                AppUtils.getStringFromResource(c, R.string.button_done, "Done"),
                AppUtils.getStringFromResource(c, R.string.button_cancel, "Cancel"),
                new IInputDialogListener() {
                    @Override
                    public void onSubmit(String keyValue) {
                        // The key gets the same rule as the endpoint: only non-empty text is saved
                        // and shown.
                        if (keyValue != null && keyValue.length() > 0) {
                            SharedPrefUtils.setSocketDefaultSecret(getContext(), keyValue);
                            renderSocketsDefaultKey();
                        }
                    }
                });
    }

    private void renderSocketsDefaultKey() {
        Context c = getContext();
        String res = String.format(AppUtils.getStringFromResource(c, R.string.label_debug_section_socket_default_secret, "Default Key: %s"), SharedPrefUtils.getSocketDefaultSecret(c));
        tvSocketsDefaultKey.setText(res);
    }

    private void renderSocketBgInterval() {
        // Fragment.getString throws when the fragment is not attached, hence the guard before the
        // formatting below.
        if (!isAdded()) {
            return;
        }

        long bgInterval = DrarirelBtProcTracker.getBgDosageInterval(getContext());
        // The interval is passed as milliseconds to DosageUtil.convertDuration with true as the
        // third argument.
        String bgText = String.format(getString(R.string.label_bg_socket_interval), DosageUtil.convertDuration(getContext(), bgInterval, true));
        tvBgSocketInterval.setText(bgText);
    }

    private void renderSocketFgInterval() {
        if (!isAdded()) {
            return;
        }

        // The foreground label is built the same way, from DrarirelBtProcTracker's stored
        // milliseconds.
        long fgInterval = DrarirelBtProcTracker.getFgDosageInterval(getContext());
        String fgText = String.format(getString(R.string.label_fg_socket_interval), DosageUtil.convertDuration(getContext(), fgInterval, true));
        tvFgSocketInterval.setText(fgText);
    }

    private void applyRemoteServiceSettings(FBaseDeviceSettingsData cfg) {
        // wrapper function to take in the values from the remote service config
        // and apply it locally
        Context c = getContext();
        // Copies the remote config fields to local storage one by one. AppData is not touched, and
        // the controls on screen are not re-rendered by this call.
        writeLog(TAG, "applyRemoteServiceSettings");
        writeLog(TAG, "AUTHOR=" + cfg.AUTHOR);
        writeLog(TAG, "DEVICE_NAME=" + cfg.DEVICE_NAME);
        writeLog(TAG, "DATE_MODIFIED=" + cfg.DATE_MODIFIED);
        // The current version is logged before it is overwritten at the end of this method.
        writeLog(TAG, "current SERVICE_CFG_VERSION=" + SharedPrefUtils.getServiceCfgVersion(c) + ", new SERVICE_CFG_VERSION=" + cfg.SERVICE_CFG_VERSION);
        SharedPrefUtils.setServiceBasedBtManager(c, cfg.SERVICE_BASED_BT_MANAGER);
        SharedPrefUtils.setBgServiceHighPriority(c, cfg.BG_SERVICE_PRIORITY_HIGH);
        SharedPrefUtils.setServicesForeground(c, cfg.FOREGROUND_SERVICES);
        SharedPrefUtils.setPersistentServices(c, cfg.PERSISTENT_SERVICES);
        DrarirelBtProcTracker.setIgnoreScanFailure(c, cfg.IGNORE_SCAN_FAILURE);
        DrarirelBtProcTracker.setIgnoreConnectionFailure(c, cfg.IGNORE_CONNECTION_FAILURE);
        DrarirelBtProcTracker.setIgnoreDeviceIdle(c, cfg.IGNORE_DEVICE_IDLE);
        SharedPrefUtils.setBgServiceInterval(c, cfg.BG_SERVICE_INTERVAL);
        SharedPrefUtils.setBtScanningAlwaysHigh(c, cfg.BT_SCANNING_ALWAYS_HIGH);
        SharedPrefUtils.setDosimeterReadInterval(c, cfg.DOSIMETER_READ_INTERVAL_INDEX);
        DrarirelBtProcTracker.setHighPriorityConnection(c, cfg.BT_CONNECTION_FORCE_HIGH_PRIORITY);
        SharedPrefUtils.setShouldListenToNotifications(c, cfg.LISTEN_TO_NOTIFICATIONS);
        SharedPrefUtils.setLocationAccuracyDiffLimit(c, cfg.LOCATION_ACCURACY_DIFF_LIMIT);
        SharedPrefUtils.setLocationPause(c, cfg.LOCATION_PAUSE);
        SharedPrefUtils.setLocationActive(c, cfg.LOCATION_ACTIVE);
        SharedPrefUtils.setEnableDosimeterDcNotification(c, cfg.ENABLE_NOTIFICATION_DOSIMETER_DC);
        SharedPrefUtils.setEnableNoHourlyRecordNotification(c, cfg.ENABLE_NOTIFICATION_NO_HOURLY_RECORD);
        SharedPrefUtils.setUserSessionWaitLong(c, cfg.USER_SESSION_LONG_WAIT);
        SharedPrefUtils.setSocketEndpoint(c, cfg.SOCKET_ENDPOINT);
        SharedPrefUtils.setSocketDefaultSecret(c, cfg.SOCKET_DEFAULT_SECRET);
        SharedPrefUtils.setSocketShouldRefreshApiKey(c, cfg.SOCKET_REFRESH_API_KEY);
        SharedPrefUtils.setSocketShouldReconnect(c, cfg.SOCKET_RECONNECT);
        SharedPrefUtils.setSocketReconnectLimit(c, cfg.SOCKET_RECONNECT_LIMIT);
        // The reconnect counter is set to 0 rather than copied from cfg, so reconnect attempts
        // start from zero under the new limit.
        SharedPrefUtils.setSocketReconCounter(c, 0);
        SharedPrefUtils.setShowResetDoseToggle(c, cfg.SHOW_RESET_DOSE_TOGGLE);
        SharedPrefUtils.setEndpointIndex(c, cfg.ENDPOINT_INDEX);
        SharedPrefUtils.setTimeSyncInterval(c, cfg.TIME_SYNC_INTERVAL);
        SharedPrefUtils.setUseRealtimeData(c, cfg.REALTIME_DATA);
        // The version is written last, after every other setting has been applied.
        SharedPrefUtils.setServiceCfgVersion(c, cfg.SERVICE_CFG_VERSION);
    }

    private void updateFirmwareDefinitions() {
        // download the firmware configurations and re-check them locally
        DrarirelFBaseDataUtil.downloadFwConfigs(getContext(), new DrarirelFBaseDataUtil.IDownloadFwConfigCallback() {
            @Override
            public void onDownloadFwConfigOk() {
                FwConfigUtils.checkFwCfgs(getContext());

                // close the progress dialog
                hideProgDialog();

                // notify the controller of the updated settings
                if (controller != null) {
                    controller.onSyncSetingsChanged();
                }
            }

            @Override
            public void onDownloadFwConfigFailed() {
                FwConfigUtils.checkFwCfgs(getContext());

                // close the progress dialog
                hideProgDialog();

                // notify the controller of the updated settings
                if (controller != null) {
                    controller.onSyncSetingsChanged();
                }
            }
        });
    }

    private void renderSocketIntervalIncRate() {
        double curRate = DrarirelBtProcTracker.getDosageIntervalAdjustRate(getContext());
        // The rate is stored as a fraction and shown as a percent string: 0.25 gives 25.0.
        String rateStr = Double.toString(curRate * 100.0);
        tvSocketIntervalIncRate.setText(String.format(getString(R.string.label_socket_interval_increase_rate), rateStr));
    }

    private void showSocketIntervalIncRateInput() {
        double curRate = DrarirelBtProcTracker.getDosageIntervalAdjustRate(getContext());
        // The input is prefilled with the same percent text the label shows, so submitting it
        // unchanged stores the same fraction.
        DialogUtil.showDecimalInput(getContext(), getString(R.string.label_enter_inc_rate), Double.toString(curRate * 100.0), getString(R.string.button_done), getString(R.string.button_cancel), new IInputDialogListener() {
            @Override
            public void onSubmit(String value) {
                // The input is a percentage and is stored as a fraction: 25 is stored as 0.25.
                // Text that is not a number leaves the rate unchanged.
                double rate;
                try {
                    rate = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return;
                }
                rate /= 100.0;
                DrarirelBtProcTracker.setDosageIntervalAdjustRate(getContext(), rate);
                renderSocketIntervalIncRate();
            }
        });
    }

    private void showDosageReview() {

        // Returns when the fragment is detached, because getActivity would be null and the cast
        // below would not reach an activity.
        if (!isAdded()) {
            return;
        }

        // The host must be a TabbedDrarirelActivity for this cast.
        TabbedDrarirelActivity act = (TabbedDrarirelActivity) getActivity();
        // Returns if a DosageReviewFragment is already shown, so repeated taps do not stack
        // copies.
        if (act.isFragmentShown(DosageReviewFragment.TAG)) {
            return;
        }

        DosageReviewFragment frag = new DosageReviewFragment();
        act.switchToFragment(frag, DosageReviewFragment.TAG, true);
    }
}
