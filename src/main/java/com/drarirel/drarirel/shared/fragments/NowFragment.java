/*
 * Shows the live state of the preferred dosimeter: dose rate with its color band and level text,
 * cumulative dose and its start time, battery, trend arrow, location, and which of the connected,
 * inactive, unpaired, no-preferred or Bluetooth-off panels is visible. Each render reads AppData's
 * connected-dosimeter snapshot and the preferred device name from shared preferences, then asks
 * the base fragment's Bluetooth manager whether that device is connected. Local broadcast
 * receivers, registered in onResume and removed in onPause, trigger re-renders; most share a
 * one-second throttle through one timestamp. onResume also checks location permission and starts a
 * recovery scan when the preferred device is not connected.
 */
package com.drarirel.drarirel.shared.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.DrarirelPermission;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.shared.fragments.models.DrarirelReadingTrend;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtProcessor;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.location.LocationManagerBroadcast;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.DimenUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Every band check in this class feeds the rate to DosageUtil.adjustDosage as a float and compares
 * the result against DOSAGE_VALUE_MIN and DOSAGE_VALUE_MED. Below MIN is the low (green) band.
 * From MIN up to but not including MED is the middle (yellow) band. MED or above is the high (red)
 * band.
 */
public class NowFragment extends DrarirelBtFragment {
    /**
     * Scale of the battery bar. onCreateView sets it as the progress bar maximum, and
     * renderNowData multiplies the voltage value by it, so a value of 0.42 fills 42 of 100 steps.
     * Charging sets the progress to the full 100.
     */
    public static final double BATTERY_PROGRESS_MAX = 100;

    private TextView tvCurrentDate;

    private TextView tvCurrentLocation;

    private TextView tvDoseRateValue;

    private TextView tvDoseRateLevelValue;

    private TextView tvCumulativeDoseTimeValue;

    private TextView tvCumulativeDoseValue;

    private ImageView ivDosimeterPanelBG;

    private ImageView ivDoseRateScale;

    private ImageView ivTopIndicator;

    private LinearLayout llTopPanelConnectionActive;

    private LinearLayout llTopPanelConnectionActiveInactive;

    private LinearLayout llTopPanelDisconnected;

    private LinearLayout llTopPanelNoPreferred;

    private LinearLayout llBottomPanelConnectionActive;

    private LinearLayout llBottomPanelConnectionInactive;

    private LinearLayout llBottomPanelDisconnected;

    private LinearLayout llBottomPanelNoPreferred;

    private RelativeLayout rlBattery;

    private ProgressBar pbBattery;

    private ImageView ivTrend;

    private ImageView ivDoseRateScaleThumb1;

    private ImageView ivDoseRateScaleThumb2;

    private ImageView ivDoseRateScaleThumb3;

    private ImageView ivRefresh;

    private TextView tvTryAgain;

    /**
     * Time in milliseconds of the last broadcast-driven render that shouldRenderUpdate accepted.
     * It starts at zero, so the first broadcast always passes.
     */
    private long lastStateChange;

    private RelativeLayout rlDosimeterPanelContents;

    private RelativeLayout rlDosimeterPanelUnpaired;

    private RelativeLayout rlDosimeterPanelDefault;

    private LinearLayout llIntroPanel;

    private LinearLayout llWarningPanel;

    private TextView tvNowScreenIntroTitle;

    private TextView labelIntroText;

    /**
     * Keeps repeated checkPermissions calls from stacking dialogs while one is open. It is cleared
     * when the user presses No and before the system permission request. It stays set when the
     * settings screen is opened instead, so that path does not prompt again for this fragment
     * instance.
     */
    private boolean isLocationHelpShown;

    /**
     * Redraws the scan status line under the refresh icon. While the manager scans, or while the
     * preferred device is active, the line shows the connected dosimeter's message and the icon
     * spins. Otherwise it shows the try-again label and the icon stops. Comparing with the current
     * text skips the update when nothing changed, which also keeps a running rotation from being
     * restarted on every render.
     */
    private Runnable scanViewRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted through AppUtils.runOnUiThread, so the fragment may have been
            // detached by the time it runs. It returns early rather than touch views.
            if (!isAdded()) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (ivRefresh != null) {
                IDrarirelBtManager btManager = getBtManager();
                if (btManager != null) {
                    String oldText = tvTryAgain.getText().toString();
                    String newText = "";
                    if (btManager.isScanning()) {
                        newText = AppData.getInstance().getConnectedDosimeter().getMessage();
                        if (oldText.equalsIgnoreCase(newText)) {
                            writeLog(TAG, "renderScanning skip");
                            return;
                        }

                        // One full turn around the icon's center every 4000 ms, repeated forever.
                        // The icon keeps its end frame until clearAnimation is called in the idle
                        // branch.
                        RotateAnimation animation = new RotateAnimation(0, 360,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                0.5f);
                        animation.setFillAfter(true);
                        animation.setDuration(4000);
                        animation.setRepeatCount(Animation.INFINITE);
                        ivRefresh.startAnimation(animation);
                    } else {
                        // Idle default text. When the preferred device is still active, it is
                        // replaced below by the dosimeter's message.
                        newText = AppUtils.getStringFromResource(getContext(), R.string.label_try_again, "Scan");
                        if (btManager.isPreferredActive()) {
                            newText = AppData.getInstance().getConnectedDosimeter().getMessage();
                            if (oldText.equalsIgnoreCase(newText)) {
                                writeLog(TAG, "renderScanning skip");
                                return;
                            }

                            // animate the Refresh button
                            RotateAnimation animation = new RotateAnimation(0, 360,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                    0.5f);
                            animation.setFillAfter(true);
                            animation.setDuration(4000);
                            animation.setRepeatCount(Animation.INFINITE);
                            ivRefresh.startAnimation(animation);
                        } else {
                            if (oldText.equalsIgnoreCase(newText)) {
                                writeLog(TAG, "renderScanning skip");
                                return;
                            }
                            // Neither scanning nor active, so the spin is stopped and the icon
                            // rests.
                            ivRefresh.clearAnimation();
                        }
                    }
                    writeLog(TAG, "renderScanning isScanning=" + btManager.isScanning() + " oldText=" +
                        oldText + ", newText=" + newText);
                    tvTryAgain.setText(newText);
                    tvTryAgain.invalidate();
                }
            }
        }
    };

    /**
     * Refreshes only the place label. Unlike the data, scan and adapter receivers, it is not
     * throttled by shouldRenderUpdate.
     */
    private BroadcastReceiver brLocationChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLocationName();
        }
    };

    /**
     * Runs when the Bluetooth processor publishes new readings. Once the preferred dosimeter
     * reports CONNECTED, the pairing flag raised by onResume's recovery scan is cleared here. The
     * location and the whole screen are then redrawn.
     */
    private BroadcastReceiver brNowDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shared one-second throttle. A data broadcast arriving within a second of any
            // accepted render, including one triggered by the scan or adapter receivers, is
            // dropped and not replayed. The screen keeps the earlier reading until the next
            // accepted broadcast or onResume.
            if (!shouldRenderUpdate()) {
                return;
            }
            if (isPreferredConnected()) {
                IDrarirelBtManager btManager = getBtManager();
                if (btManager != null && btManager.isPairing()) {
                    btManager.setPairing(TAG, false);
                }
            }

            setLocationName();
            renderNowData();
        }
    };

    private BroadcastReceiver btManagerScanningStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan start and stop change the status line and the panels. Permissions are checked
            // again because, per the dialog text, scanning may not work without location access.
            writeLog(TAG, "btManagerScanningStateChange");
            if (!shouldRenderUpdate()) {
                return;
            }

            renderNowData();
            checkPermissions();
        }
    };

    private BroadcastReceiver btAdapterStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!shouldRenderUpdate()) {
                return;
            }

            // Bluetooth on/off decides between the disconnected panels and the rest in
            // renderPanels. The action check ignores any other intent that reaches this receiver.
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                renderNowData();
            }
        }
    };

    private BroadcastReceiver btManagerMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The method only logs whether the fragment is being recreated from saved state. Nothing
        // is restored from the bundle.
        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }
    }

    /**
     * Looks up every view once and keeps the references in fields, and wires all click handlers.
     * The render methods write to these fields, so they can only run after this method has
     * assigned them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated without a parent, so it is not attached here; the fragment
        // framework adds the returned view to the container.
        final View rootView = inflater.inflate(R.layout.fragment_now_2, null);

        // var declarations for TextViews
        this.tvCurrentDate = (TextView) rootView.findViewById(R.id.tvCurrentDate);
        this.tvCurrentLocation = (TextView) rootView.findViewById(R.id.tvCurrentLocation);
        this.tvDoseRateValue = (TextView) rootView.findViewById(R.id.tvDoseRateValue);
        this.tvDoseRateLevelValue = (TextView) rootView.findViewById(R.id.tvDoseRateLevelValue);
        this.tvCumulativeDoseTimeValue = (TextView) rootView.findViewById(
                R.id.tvCumulativeDoseTimeValue);
        this.tvCumulativeDoseValue = (TextView) rootView.findViewById(R.id.tvCumulativeDoseValue);
        this.tvNowScreenIntroTitle = (TextView) rootView.findViewById(R.id.tvNowScreenIntroTitle);
        this.labelIntroText = (TextView) rootView.findViewById(R.id.labelIntroText);

        // var declarations for Images
        this.ivDosimeterPanelBG = (ImageView) rootView.findViewById(R.id.ivDosimeterPanelBG);
        this.rlDosimeterPanelContents = (RelativeLayout) rootView.findViewById(
                R.id.rlDosimeterPanelContents);
        this.rlDosimeterPanelUnpaired = (RelativeLayout) rootView.findViewById(
                R.id.rlDosimeterPanelUnpaired);
        this.rlDosimeterPanelDefault = (RelativeLayout) rootView.findViewById(
                R.id.rlDosimeterPanelDefault);
        this.ivDoseRateScale = (ImageView) rootView.findViewById(R.id.ivDoseRateScale);
        this.ivTopIndicator = (ImageView) rootView.findViewById(R.id.ivTopIndicator);

        this.llTopPanelConnectionActive = (LinearLayout) rootView.findViewById(R.id.llTopPanelConnectionActive);
        this.llTopPanelConnectionActiveInactive = (LinearLayout) rootView.findViewById(R.id.llTopPanelConnectionActiveInactive);
        this.llTopPanelDisconnected = (LinearLayout) rootView.findViewById(R.id.llTopPanelDisconnected);
        this.llTopPanelNoPreferred = (LinearLayout) rootView.findViewById(R.id.llTopPanelNoPreferred);

        this.llBottomPanelConnectionActive = (LinearLayout) rootView.findViewById(R.id.llBottomPanelConnectionActive);
        this.llBottomPanelConnectionInactive = (LinearLayout) rootView.findViewById(R.id.llBottomPanelConnectionInactive);
        this.llBottomPanelDisconnected = (LinearLayout) rootView.findViewById(R.id.llBottomPanelDisconnected);
        this.llBottomPanelNoPreferred = (LinearLayout) rootView.findViewById(R.id.llBottomPanelNoPreferred);

        this.rlBattery = (RelativeLayout) rootView.findViewById(R.id.rlBattery);
        this.pbBattery = (ProgressBar) rootView.findViewById(R.id.pbBattery);
        // Progress runs from 0 to BATTERY_PROGRESS_MAX, so renderNowData can map the voltage
        // fraction directly. The bar stays empty until the first render.
        this.pbBattery.setMax((int)BATTERY_PROGRESS_MAX);
        this.pbBattery.setProgress(0);

        this.ivTrend = (ImageView) rootView.findViewById(R.id.ivTrend);

        this.ivDoseRateScaleThumb1 = (ImageView) rootView.findViewById(
                R.id.ivDoseRateScaleThumb1);
        this.ivDoseRateScaleThumb1.setVisibility(View.INVISIBLE);

        this.ivDoseRateScaleThumb2 = (ImageView) rootView.findViewById(
                R.id.ivDoseRateScaleThumb2);
        this.ivDoseRateScaleThumb2.setVisibility(View.INVISIBLE);

        this.ivDoseRateScaleThumb3 = (ImageView) rootView.findViewById(
                R.id.ivDoseRateScaleThumb3);
        this.ivDoseRateScaleThumb3.setVisibility(View.INVISIBLE);

        this.ivRefresh = (ImageView) rootView.findViewById(R.id.ivRefresh);
        // Manual refresh. It checks location permission again, then starts a scan unless one is
        // already running, so repeated taps don't restart a scan in progress.
        this.ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkPermissions();
                IDrarirelBtManager btManager = getBtManager();
                if (btManager != null) {
                    if (!btManager.isScanning()) {
                        btManager.startScan();
                    }
                }
            }
        });

        this.tvTryAgain = (TextView) rootView.findViewById(R.id.tvTryAgain);

        this.llIntroPanel = (LinearLayout) rootView.findViewById(R.id.llIntroPanel);
        this.llIntroPanel.setVisibility(View.GONE);

        // Dismissing the intro stores its flag as false. renderDoseScale reads that flag on every
        // render, so the panel stays hidden until the dosimeter panel is tapped again.
        this.llIntroPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context != null) {
                    SharedPrefUtils.setShowHelpNowScreen(context, false);
                }
                llIntroPanel.setVisibility(View.GONE);
            }
        });

        this.llWarningPanel = (LinearLayout) rootView.findViewById(R.id.llWarningPanel);
        this.llWarningPanel.setVisibility(View.GONE);

        // The high-band warning works the same way: clearing its stored flag keeps renderDoseScale
        // from showing it again on later renders.
        this.llWarningPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context != null) {
                    SharedPrefUtils.setShowHelpWarningNowScreen(context, false);
                }
                llWarningPanel.setVisibility(View.GONE);
            }
        });

        // Now Dosimeter Panel default view onclick listener handler
        this.rlDosimeterPanelContents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context != null) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            AppUtils.getStringFromResource(context, R.string.shared_pref_key,
                                    "1e6eff0e477b5d039acab89aa1de8893"),
                            context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    LocalDosimeterData dosimeter = AppData.getInstance().getConnectedDosimeter();
                    // Reopens the help panel that fits the current band: the warning at MED or
                    // above, the intro otherwise. The matching stored flag is set back to true
                    // first, because renderDoseScale reapplies visibility from these flags on
                    // every render and would otherwise hide the panel again.
                    if (DosageUtil.adjustDosage((float)dosimeter.getCdr()) >= DosageUtil.DOSAGE_VALUE_MED) {
                        SharedPrefUtils.setShowHelpWarningNowScreen(context, true);

                        llWarningPanel.setVisibility(View.VISIBLE);
                    } else {
                        SharedPrefUtils.setShowHelpNowScreen(context, true);
                        llIntroPanel.setVisibility(View.VISIBLE);
                    }
                    editor.commit();
                }
            }
        });

        // Now Dosimeter Panel not connected view onclick listener handler
        this.rlDosimeterPanelUnpaired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is cast to TabbedDrarirelActivity, so this fragment must be hosted by
                // that activity. Tab index 3 is also used by the no-preferred panel handler below.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((TabbedDrarirelActivity)activity).renderTab(3);
                }
            }
        });

        // Now Dosimeter Panel no preferred view onclick listener handler
        this.llTopPanelNoPreferred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tab switch as the unpaired panel, here for the top panel shown when no
                // preferred device is stored.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((TabbedDrarirelActivity)activity).renderTab(3);
                }
            }
        });

        // Buy Dosimeter button onclick listener handler
        final Button btnBuyDosimeter = (Button)rootView.findViewById(R.id.btnBuyDosimeter);
        btnBuyDosimeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Buy Dosimeter");
                // The purchase page address comes from a string resource, with a built-in
                // fallback, and is opened through an ACTION_VIEW intent.
                String url = AppUtils.getStringFromResource(getContext(), R.string.url_buy_dosimeter, "https://www.amazon.com/Drarirel/dp/B01IUA902U");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // var declarations for helper TextViews
        TextView tvNotPairedHint = (TextView)rootView.findViewById(R.id.tvNotPairedHint);
        TextView tvNoBluetoothHint = (TextView)rootView.findViewById(R.id.tvNoBluetoothHint);
        TextView tvRadiationDetectorHint = (TextView)rootView.findViewById(R.id.tvRadiationDetectorHint);
        TextView tvPairDeviceHint = (TextView)rootView.findViewById(R.id.tvPairDeviceHint);
        TextView labelDoseUnit = (TextView)rootView.findViewById(R.id.labelDoseUnit);
        // The unit text is set only here, when the view is created. A unit change reaches this
        // label only after the view is rebuilt.
        labelDoseUnit.setText(DosageUtil.getDoseUnitPerHour(getContext()));
        TextView labelDoseRate = (TextView)rootView.findViewById(R.id.labelDoseRate);
        TextView tvCumulativeDoseLabel = (TextView)rootView.findViewById(R.id.tvCumulativeDoseLabel);
        TextView tvPairDevice = (TextView)rootView.findViewById(R.id.tvPairDevice);
        TextView tvTroubleshootHint = (TextView)rootView.findViewById(R.id.tvTroubleshootHint);
        final TextView warningScreenIntroTitle = (TextView)rootView.findViewById(R.id.warningScreenIntroTitle);
        final TextView warningLabelIntroText = (TextView)rootView.findViewById(R.id.warningLabelIntroText);

        // Applies FontUtils' typeface to all listed views in one call, including the buy button,
        // which is a TextView subclass.
        FontUtils.setTypeface(this.getContext(), new TextView[] {
                this.tvDoseRateLevelValue,
                this.tvCurrentLocation,
                tvNotPairedHint,
                tvNoBluetoothHint,
                tvRadiationDetectorHint,
                tvPairDeviceHint,
                this.tvDoseRateValue,
                labelDoseUnit,
                labelDoseRate,
                this.tvCurrentDate,
                this.tvCumulativeDoseTimeValue,
                tvCumulativeDoseLabel,
                this.tvCumulativeDoseValue,
                tvPairDevice,
                this.tvTryAgain,
                tvTroubleshootHint,
                btnBuyDosimeter,
                this.labelIntroText,
                this.tvNowScreenIntroTitle,
                warningScreenIntroTitle,
                warningLabelIntroText,
        }, null, null);

        // The first render happens before onResume registers the receivers, so the views show the
        // current snapshot as soon as they appear.
        this.renderNowData();
        return rootView;
    }

    /**
     * Receivers are registered here and removed in onPause, so the screen reacts to broadcasts
     * only while resumed. Any receiver added here needs a matching unregisterReceiver call in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        writeLog(TAG, "onResume");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.registerReceiver(this.btAdapterStateListener,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        lbm.registerReceiver(this.btManagerScanningStateChange,
                new IntentFilter(DrarirelBtManagerBroadcast.BT_SCAN_STATE_CHANGE.getValue()));
        lbm.registerReceiver(this.brLocationChange,
                new IntentFilter(LocationManagerBroadcast.LOCATION_UPDATE.getValue()));
        lbm.registerReceiver(this.brNowDataChange,
                new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));
        lbm.registerReceiver(this.btManagerMessageReceiver,
                new IntentFilter(DrarirelBtManagerBroadcast.BT_MESSAGE_SENT.getValue()));

        // Location, permissions and data are refreshed directly, bypassing the one-second
        // throttle, so returning to the screen always repaints.
        this.setLocationName();
        this.checkPermissions();
        this.renderNowData();

        // start a recovery scan when the preferred dosimeter is not connected
        if (!this.isPreferredConnected()) {
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                // The scan starts only when the manager reports the preferred device as
                // recoverable. The pairing flag set before the scan is cleared by brNowDataChange
                // once the preferred device reports CONNECTED.
                if (btManager.canRecoverPreferred()) {
                    btManager.setPairing(TAG, true);
                    btManager.startScan();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        writeLog(TAG, "onPause");

        // Removes the same five receivers registered in onResume. The order of removal does not
        // matter.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(this.btManagerScanningStateChange);
        lbm.unregisterReceiver(this.brLocationChange);
        lbm.unregisterReceiver(this.brNowDataChange);
        lbm.unregisterReceiver(this.btManagerMessageReceiver);
        lbm.unregisterReceiver(this.btAdapterStateListener);
    }

    /**
     * Runs only on API 23 and above, where location permission is granted at run time. If the
     * required permissions are missing and no dialog is already open, it asks with a Yes/No
     * dialog. Yes goes to setLocationPermission. No clears the guard, so the next check asks
     * again; checks run on a scan state change, a refresh tap or onResume.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!DeviceInfoUtil.areRequiredLocationPermissionsGranted(getContext())) {
                if (!isLocationHelpShown) {
                    isLocationHelpShown = true;
                    DialogUtil.showConfirmationDialog(getContext(),
                            AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
                            AppUtils.getStringFromResource(getContext(), R.string.dialog_message_scan_needs_location_permission, "Bluetooth pairing and scanning may not work without permission for your location. Do you want to allow it now?"),
                            AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                            AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                            new IConfirmDialogListener() {
                                @Override
                                public void onOkPress() {
                                    setLocationPermission();
                                }

                                @Override
                                public void onCancelPress() {
                                    isLocationHelpShown = false;
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Posts the label update to the UI thread through AppUtils. The runnable itself checks that
     * the fragment is still attached.
     */
    private void setLocationName() {
        AppUtils.runOnUiThread(this, this.setLocationNameRunnable);
    }

    /**
     * Posts scanViewRunnable. renderNowData calls this on every render, and the runnable's text
     * comparison keeps repeated posts from redoing the same work.
     */
    private void renderScanning() {
        AppUtils.runOnUiThread(this, this.scanViewRunnable);
    }

    /**
     * Repaints the whole screen from AppData's connected-dosimeter snapshot: date, rate value and
     * color, cumulative dose with its unit, panel background, battery, top light, scan line,
     * trend, level text, panels, dose scale and the since-time. It returns without change when the
     * fragment is detached or has no activity, so late broadcasts are ignored.
     * isPreferredConnected is evaluated several times in one pass, and each call reads preferences
     * and the manager again.
     */
    private void renderNowData() {
        if (!isAdded()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        Context context = act.getApplicationContext();
        if (context == null) {
            return;
        }

        // These dimension lookups only feed the log and do not affect the layout.
        int fontSize = DimenUtils.getResourceDimenDp(getContext(), R.dimen.font_size_subtexts);
        writeLog(TAG, "font_size_subtexts=" + fontSize);
        writeLog(TAG, "margin_top_dose_rate_value=" + DimenUtils.getResourceDimenDp(getContext(), R.dimen.margin_top_dose_rate_value));
        writeLog(TAG, "margin_bottom_cumulative_dose_time_value=" + DimenUtils.getResourceDimenDp(getContext(), R.dimen.margin_bottom_cumulative_dose_time_value));



        LocalDosimeterData dosimeter = AppData.getInstance().getConnectedDosimeter();
        String format = DosageUtil.getNowScreenDateFormat();
        // The date label formats the dosimeter's getCcdTime value in the user's time zone with
        // DosageUtil's screen format.
        this.tvCurrentDate.setText(DateUtils.millisToStrInUserTimezone(context,
                dosimeter.getCcdTime(), format));

        String sDoseRate = DosageUtil.getFormattedNowDosage(context,
                dosimeter.getCdr());
        this.tvDoseRateValue.setText(sDoseRate);
        // The number is colored by DosageUtil.getColorForValue on the raw rate.
        // renderDoseRateLevelLabel gives the level text the same color.
        int color = DosageUtil.getColorForValue(context, dosimeter.getCdr());
        this.tvDoseRateValue.setTextColor(color);

        String formattedDose = DosageUtil.getFormattedCumulativeDosage(context,
                dosimeter.getCcd());
        formattedDose += " " + DosageUtil.getCumulativeDoseUnit(context);
        this.tvCumulativeDoseValue.setText(formattedDose);

        int color1 = this.getBGResIDForValue(dosimeter.getCdr(), isPreferredConnected());
        this.ivDosimeterPanelBG.setImageResource(color1);

        // While charging, the bar is filled and then hidden, leaving only the charging background
        // image. Otherwise the value from convertVoltage, which returns its input unchanged, is
        // multiplied by BATTERY_PROGRESS_MAX and truncated: 0.876 gives 87, not 88.
        if (dosimeter.isCharging()) {
            this.rlBattery.setBackgroundResource(R.drawable.dosimeter_battery_charging);
            this.pbBattery.setProgress((int)BATTERY_PROGRESS_MAX);
            this.pbBattery.setVisibility(View.INVISIBLE);
        } else {
            this.rlBattery.setBackgroundResource(R.drawable.ic_battery_bg);

            double voltage = dosimeter.getVoltage();
            double adjustedVoltage = this.convertVoltage(voltage);
            int progress = (int) (adjustedVoltage * BATTERY_PROGRESS_MAX);
            writeLog(TAG, "progressInt=" + progress + ", voltage=" + dosimeter.getVoltage());
            pbBattery.setProgress(progress);
            this.pbBattery.setVisibility(View.VISIBLE);
        }

        // The top light shows the band only while the preferred device is connected.
        // renderScanning is posted rather than run at once, so the status line can update just
        // after the rest of the screen.
        int resImageId = getTopIndicatorResIDImage(dosimeter.getCdr(), isPreferredConnected());
        ivTopIndicator.setImageResource(resImageId);
        renderScanning();

        renderTrend(dosimeter.getTrend());
        renderDoseRateLevelLabel(dosimeter.getCdr());
        renderPanels(isPreferredConnected());
        renderDoseScale(dosimeter.getCdr(), isPreferredConnected());
        // The since-text uses getTimeFromLastChange with a fixed month-day-year, 12-hour pattern,
        // not DosageUtil's screen format used by the date label.
        this.tvCumulativeDoseTimeValue.setText(
                AppUtils.getStringFromResource(getContext(), R.string.label_since, "Since") +
                        " " +
                        DateUtils.millisToStrInUserTimezone(context,
                                dosimeter.getTimeFromLastChange(), "MMM dd, yyyy h:mm a")
        );
    }

    /**
     * Shows a down caret for DECREASING, an up caret for RISING, and a right-pointing caret for
     * any other trend value.
     */
    private void renderTrend(DrarirelReadingTrend trend) {
        switch (trend) {
            case DECREASING:
                this.ivTrend.setImageResource(R.drawable.caret_down_10_d6d6d6);
                break;
            case RISING:
                this.ivTrend.setImageResource(R.drawable.caret_up_10_d6d6d6);
                break;
            default:
                this.ivTrend.setImageResource(R.drawable.caret_right_10_d6d6d6);
                break;
        }
    }

    /**
     * Picks the level text from the dose_level_texts array by overwriting. Index 2 is set first,
     * then index 1 when the adjusted dose is below MED, then index 0 when it is below MIN. The
     * last matching write wins, so a value below both thresholds ends on index 0. The array needs
     * at least three entries.
     */
    private void renderDoseRateLevelLabel(double doseRate) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        Context context = act.getApplicationContext();
        if (context == null) {
            return;
        }

        Resources res = getResources();
        if (res == null) {
            return;
        }

        String[] arrayStrDoseLevels = res.getStringArray(R.array.dose_level_texts);

        // perform adjusted dose
        double adjustedDose = DosageUtil.adjustDosage((float)doseRate);

        // assign high level value
        this.tvDoseRateLevelValue.setText(arrayStrDoseLevels[2]);

        // assign medium level value
        if (adjustedDose < DosageUtil.DOSAGE_VALUE_MED) {
            this.tvDoseRateLevelValue.setText(arrayStrDoseLevels[1]);
        }

        // assign low level value
        if (adjustedDose < DosageUtil.DOSAGE_VALUE_MIN) {
            this.tvDoseRateLevelValue.setText(arrayStrDoseLevels[0]);
        }

        // set dose rate label color
        this.tvDoseRateLevelValue.setTextColor(DosageUtil.getColorForValue(context, doseRate));
    }

    /**
     * Chooses one of four screen states by setting the visibility of the three dosimeter panels
     * and the top and bottom panel pairs. Bluetooth off or no manager shows only the disconnected
     * pair. No stored preferred device and nothing recoverable shows the default panel with the
     * no-preferred pair. Otherwise isConnected picks the readings panel with the active pair, or
     * the unpaired panel with the inactive pair. Each branch sets all eleven views, so the result
     * never depends on the previous state.
     */
    private void renderPanels(boolean isConnected) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        Context context = act.getApplicationContext();
        if (context == null) {
            return;
        }

        IDrarirelBtManager btManager = getBtManager();
        if (btManager != null && btManager.isTurnedOn()) {
            writeLog(TAG, "renderPanels isConnected=" + isConnected + ", btManager.isTurnedOn=" + btManager.isTurnedOn());
            this.llTopPanelDisconnected.setVisibility(View.INVISIBLE);
            this.llBottomPanelDisconnected.setVisibility(View.INVISIBLE);

            String preferredDevice = SharedPrefUtils.getPreferredDevice(context);
            writeLog(TAG, "renderPanels preferredDevice=" + preferredDevice);
            // An empty preferred name alone is not enough to show the no-preferred state. If the
            // manager can still recover a preferred device, the paired layouts remain.
            // getPreferredDevice must return a non-null string for the length check.
            if ((preferredDevice.length() <= 0) && (!btManager.canRecoverPreferred())) {
                this.rlDosimeterPanelContents.setVisibility(View.INVISIBLE);
                this.rlDosimeterPanelUnpaired.setVisibility(View.INVISIBLE);
                this.rlDosimeterPanelDefault.setVisibility(View.VISIBLE);

                this.llTopPanelConnectionActive.setVisibility(View.INVISIBLE);
                this.llTopPanelConnectionActiveInactive.setVisibility(View.INVISIBLE);
                this.llBottomPanelConnectionActive.setVisibility(View.INVISIBLE);
                this.llBottomPanelConnectionInactive.setVisibility(View.INVISIBLE);

                this.llTopPanelNoPreferred.setVisibility(View.VISIBLE);
                this.llBottomPanelNoPreferred.setVisibility(View.VISIBLE);
            } else {
                if (isConnected) {
                    this.rlDosimeterPanelContents.setVisibility(View.VISIBLE);
                    this.rlDosimeterPanelUnpaired.setVisibility(View.INVISIBLE);

                    this.llTopPanelConnectionActive.setVisibility(View.VISIBLE);
                    this.llTopPanelConnectionActiveInactive.setVisibility(View.INVISIBLE);
                    this.llBottomPanelConnectionActive.setVisibility(View.VISIBLE);
                    this.llBottomPanelConnectionInactive.setVisibility(View.INVISIBLE);
                } else {
                    this.rlDosimeterPanelContents.setVisibility(View.INVISIBLE);
                    this.rlDosimeterPanelUnpaired.setVisibility(View.VISIBLE);

                    this.llTopPanelConnectionActive.setVisibility(View.INVISIBLE);
                    this.llTopPanelConnectionActiveInactive.setVisibility(View.VISIBLE);
                    this.llBottomPanelConnectionActive.setVisibility(View.INVISIBLE);
                    this.llBottomPanelConnectionInactive.setVisibility(View.VISIBLE);
                }
                this.rlDosimeterPanelDefault.setVisibility(View.INVISIBLE);
                this.llTopPanelNoPreferred.setVisibility(View.INVISIBLE);
                this.llBottomPanelNoPreferred.setVisibility(View.INVISIBLE);
            }
        } else {
            this.rlDosimeterPanelContents.setVisibility(View.INVISIBLE);
            this.rlDosimeterPanelUnpaired.setVisibility(View.INVISIBLE);
            this.rlDosimeterPanelDefault.setVisibility(View.INVISIBLE);
            this.llTopPanelConnectionActive.setVisibility(View.INVISIBLE);
            this.llTopPanelConnectionActiveInactive.setVisibility(View.INVISIBLE);
            this.llBottomPanelConnectionActive.setVisibility(View.INVISIBLE);
            this.llBottomPanelConnectionInactive.setVisibility(View.INVISIBLE);

            this.llTopPanelDisconnected.setVisibility(View.VISIBLE);
            this.llBottomPanelDisconnected.setVisibility(View.VISIBLE);
            this.llTopPanelNoPreferred.setVisibility(View.INVISIBLE);
            this.llBottomPanelNoPreferred.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works only while the preferred device is connected. It shows the colored scale and fills the
     * shared help panel with a title and text for the band. Low and middle bands show the intro
     * when its stored flag is set and always hide the warning. The high band hides the intro and
     * shows the warning when its flag is set. When not connected, the scale is hidden and both
     * help panels are left as they were.
     */
    private void renderDoseScale(double doseRate, boolean isConnected) {

        if (!isAdded()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        Context context = act.getApplicationContext();
        if (context == null) {
            return;
        }

        if (isConnected) {
            this.ivDoseRateScale.setVisibility(View.VISIBLE);
            boolean showHelp = SharedPrefUtils.showHelpNowScreen(context);
            boolean isWarning = SharedPrefUtils.showHelpWarningNowScreen(context);

            double adjustedValue = DosageUtil.adjustDosage((float) doseRate);
            writeLog(TAG, "renderDoseScale isConnected=true, adjustedValue=" + adjustedValue);

            // The low test is strict, so an adjusted value exactly equal to DOSAGE_VALUE_MIN falls
            // into the middle branch. A value exactly equal to DOSAGE_VALUE_MED falls into the
            // high branch.
            if (adjustedValue < DosageUtil.DOSAGE_VALUE_MIN) {
                this.llWarningPanel.setVisibility(View.GONE);
                this.tvNowScreenIntroTitle.setText(AppUtils.getStringFromResource(getContext(), R.string.label_now_screen_warning_title_low, "Everything\\'s OK."));
                this.labelIntroText.setText(AppUtils.getStringFromResource(getContext(), R.string.label_now_screen_warning_content_low, "Dose rate fluctuation between 0.005 mrem/hr and 0.030 mrem/hr is normal. Variation can be due to factors such as altitude, naturally occurring radioactive materials in surroundings.\\n\\nHigher readings that still show as Green can be due to procedures such as diagnostic radiology, high altitude flights and building materials."));
                if (showHelp) {
                    this.llIntroPanel.setVisibility(View.VISIBLE);
                } else {
                    this.llIntroPanel.setVisibility(View.GONE);
                }
            } else if ((adjustedValue >= DosageUtil.DOSAGE_VALUE_MIN) && (adjustedValue < DosageUtil.DOSAGE_VALUE_MED)) {
                this.llWarningPanel.setVisibility(View.GONE);
                this.tvNowScreenIntroTitle.setText(AppUtils.getStringFromResource(getContext(), R.string.label_now_screen_warning_title_med, "Elevated, Increased risk of radiation"));
                this.labelIntroText.setText(AppUtils.getStringFromResource(getContext(), R.string.label_now_screen_warning_content_med, "Annual public dose limit may be reached within 1 to 10 hours. Move to an area where the dose rate decreases to the Green level (low levels of radiation).\\nIf you are outside and you know the source of the radiation, move away from it or get inside a building and shelter in place. If you do not know the source of radiation, or if you believe the source to be outside, stay inside (shelter in place)."));
                if (showHelp) {
                    this.llIntroPanel.setVisibility(View.VISIBLE);
                } else {
                    this.llIntroPanel.setVisibility(View.GONE);
                }
            } else {
                this.llIntroPanel.setVisibility(View.GONE);
                this.tvNowScreenIntroTitle.setText(AppUtils.getStringFromResource(getContext(), R.string.label_now_screen_warning_title_high, "Significant, Increased risk of radiation"));
                this.labelIntroText.setText(AppUtils.getStringFromResource(getContext(), R.string.label_now_screen_warning_content_high, "Annual public dose limit may be reached within 1 hour. Move to an area where the dose rate decreases to the Green level (low levels of radiation).\\nIf you are outside and you know the source of the radiation, move away from it or get inside a building and shelter in place. If you do not know the source of radiation, or if you believe the source to be outside, stay inside (shelter in place)."));

                if (isWarning) {
                    this.llWarningPanel.setVisibility(View.VISIBLE);
                } else {
                    this.llWarningPanel.setVisibility(View.GONE);
                }
            }

            this.ivDoseRateScale.setImageResource(getDoseRateScaleResIDImage(doseRate));
        } else {
            this.ivDoseRateScale.setVisibility(View.INVISIBLE);
        }
    }

    private void renderCumulativeDoseTime(long sinceTimeStamp) {
        long diff = System.currentTimeMillis() - sinceTimeStamp;
        long diffSeconds = diff / 1000;
        long diffHours = diffSeconds / 3600;
        long diffMinutes = (diffSeconds % 3600) / 60;
        long diffSeconds1 = diffSeconds % 60;
        if (diffHours >= 24) {
            int diffDays = ((int) diffHours) / 24;
            if (diffDays >= 30) {
                int nMonthAgo = diffDays / 30;
                if (nMonthAgo >= 12) {
                    int nYears = nMonthAgo / 12;
                    if (nYears == 1) {
                        this.tvCumulativeDoseTimeValue.setText(
                                AppUtils.getStringFromResource(getContext(), R.string.label_one_year_ago, "last year"));
                    } else {
                        this.tvCumulativeDoseTimeValue.setText((nYears) + " " +
                                AppUtils.getStringFromResource(getContext(), R.string.label_years_ago, "years ago"));
                    }
                } else {
                    if (nMonthAgo == 1) {
                        this.tvCumulativeDoseTimeValue.setText(
                                AppUtils.getStringFromResource(getContext(),
                                        R.string.label_one_month_ago, "last month"));
                    } else {
                        this.tvCumulativeDoseTimeValue.setText((nMonthAgo) + " " +
                                AppUtils.getStringFromResource(getContext(), R.string.label_months_ago, "months ago"));
                    }
                }
            } else {
                if (diffDays == 1) {
                    this.tvCumulativeDoseTimeValue.setText(
                            AppUtils.getStringFromResource(getContext(), R.string.label_one_day_ago, "yesterday"));
                } else {
                    this.tvCumulativeDoseTimeValue.setText((diffDays) + " " +
                            AppUtils.getStringFromResource(getContext(), R.string.label_days_ago, "days ago"));
                }
            }
        } else if (diffMinutes > 0) {
            if (diffMinutes == 1) {
                this.tvCumulativeDoseTimeValue.setText(
                        AppUtils.getStringFromResource(getContext(), R.string.label_one_minute_ago, "a minute ago"));
            } else {
                this.tvCumulativeDoseTimeValue.setText((diffMinutes) + " " +
                        AppUtils.getStringFromResource(getContext(), R.string.label_minutes_ago, "minutes ago"));
            }
        } else {
            if ((diffSeconds1 == 1) || (diffSeconds1 == 0)) {
                this.tvCumulativeDoseTimeValue.setText(
                        AppUtils.getStringFromResource(getContext(), R.string.label_one_second_ago, "just now"));
            } else {
                this.tvCumulativeDoseTimeValue.setText((diffSeconds1) + " " +
                        AppUtils.getStringFromResource(getContext(), R.string.label_seconds_ago, "seconds ago"));
            }
        }
    }

    /**
     * Background image for the dosimeter panel. Whenever the fragment is detached, has no
     * activity, or Bluetooth is off or has no manager, the dc image is returned before any dose
     * check.
     */
    private int getBGResIDForValue(double doseRate, boolean isConnected) {
        if (!isAdded()) {
            return R.drawable.drarirel_dc;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return R.drawable.drarirel_dc;
        }

        Context context = act.getApplicationContext();
        if (context == null) {
            return R.drawable.drarirel_dc;
        }

        IDrarirelBtManager btManager = getBtManager();
        if (btManager == null || (!btManager.isTurnedOn())) {
            return R.drawable.drarirel_dc;
        }

        if (isConnected) {
            double adjustedDose = DosageUtil.adjustDosage((float) doseRate);
            if (adjustedDose < DosageUtil.DOSAGE_VALUE_MIN) {
                return R.drawable.drarirel_default;
            } else if ((adjustedDose >= DosageUtil.DOSAGE_VALUE_MIN) && (adjustedDose < DosageUtil.DOSAGE_VALUE_MED)) {
                return R.drawable.drarirel_default;
            } else {
                return R.drawable.drarirel_default;
            }
        } else {
            // Not connected: the default image when no preferred device is stored and none can be
            // recovered, matching renderPanels' no-preferred state. Otherwise the not-paired
            // image.
            String preferredDevice = SharedPrefUtils.getPreferredDevice(getContext());
            if ((preferredDevice.length() <= 0) && (!btManager.canRecoverPreferred())) {
                return R.drawable.drarirel_default;
            } else {
                return R.drawable.drarirel_not_paired;
            }
        }
    }

    /**
     * Maps the adjusted rate to the scale image with the same strict thresholds as the other band
     * checks: green below MIN, yellow from MIN to just under MED, red at MED or above.
     */
    private int getDoseRateScaleResIDImage(double doseRate) {
        // var declarations
        final int greenResId = R.drawable.dose_scale_green;
        final int yellowResId = R.drawable.dose_scale_yellow;
        final int redResId = R.drawable.dose_scale_red;

        // determine the scale image for the adjusted dose rate
        double adjustedDose = DosageUtil.adjustDosage((float)doseRate);
        if (adjustedDose < DosageUtil.DOSAGE_VALUE_MIN) {
            return greenResId;
        }
        if ((adjustedDose >= DosageUtil.DOSAGE_VALUE_MIN) && (adjustedDose < DosageUtil.DOSAGE_VALUE_MED)) {
            return yellowResId;
        }
        return redResId;
    }

    /**
     * Traffic-light icon for the band while connected. Whenever not connected, the unlit icon is
     * returned, whatever the rate.
     */
    private int getTopIndicatorResIDImage(double doseRate, boolean isConnected) {
        if (isConnected) {
            double adjustedDose = DosageUtil.adjustDosage((float) doseRate);
            if (adjustedDose < DosageUtil.DOSAGE_VALUE_MIN) {
                return R.drawable.ic_green_light;
            } else if (adjustedDose >= DosageUtil.DOSAGE_VALUE_MIN && adjustedDose < DosageUtil.DOSAGE_VALUE_MED) {
                return R.drawable.ic_yellow_light;
            } else {
                return R.drawable.ic_red_light;
            }
        } else {
            return R.drawable.ic_no_light;
        }
    }

    private String removeTrailingZero(String str) {
        if (str.indexOf(".") >= 0) {
            return str.replaceAll("0*$", "").replaceAll("\\.$", "");
        }
        return str;
    }

    // Throttles UI updates to at most one per second.
    private boolean shouldRenderUpdate() {
        boolean isReady = false;
        long currTime = System.currentTimeMillis();
        // Uses long millisecond arithmetic. For example, after an accepted render at 10000, a
        // broadcast at 10600 is refused, and one at 11000 passes and moves the mark to 11000.
        if (currTime - this.lastStateChange >= 1000) {
            this.lastStateChange = System.currentTimeMillis();
            isReady = true;
        }
        return isReady;
    }

    /**
     * Returns true only when all three hold: a preferred device name is stored, the manager's
     * connected map has a processor under exactly that key, and that processor's data reports the
     * CONNECTED state value. A detached fragment, a null context, an empty name, no manager, a
     * null map or a missing entry each give false.
     */
    private boolean isPreferredConnected() {
        boolean isConnected = false;
        if (!isAdded()) {
            return isConnected;
        }
        Context context = getContext();
        if (context == null) {
            return isConnected;
        }
        String preferredDevice = SharedPrefUtils.getPreferredDevice(context);
        if (preferredDevice.length() > 0) {
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                writeLog(TAG, "isPreferredConnected btManager not null");
                ConcurrentHashMap<String, IDrarirelBtProcessor> connected =
                        btManager.getConnectedDosimeters();
                if (connected != null) {
                    writeLog(TAG, "isPreferredConnected connectedDosimeters not null, size=" +
                        connected.size());
                    IDrarirelBtProcessor btProcessor = connected.get(preferredDevice);
                    if (btProcessor != null) {
                        writeLog(TAG, "isPreferredConnected connectedDosimeters found " + preferredDevice);
                        Integer state = btProcessor.getData().getConnectionState();
                        writeLog(TAG, "isPreferredConnected state=" + state);
                        // The boxed Integer is compared with equals, so the match depends on the
                        // value and not on which Integer object is returned.
                        if (state.equals(DrarirelBtConnectionState.CONNECTED.getValue())) {
                            isConnected = true;
                        }
                    }
                } else {
                    writeLog(TAG, "isPreferredConnected connectedDosimeters null");
                }
            } else {
                writeLog(TAG, "isPreferredConnected btManager is null");
            }
        }
        writeLog(TAG, "isPreferredConnected connected=" + isConnected);
        return isConnected;
    }

    /**
     * Runs when the user presses Yes. If the neverAskLocation flag is stored, it opens this app's
     * system details screen through a package URI built from the activity's package name.
     * Otherwise it clears the dialog guard and passes the request to DeviceInfoUtil with the
     * LOCATION permission code.
     */
    private void setLocationPermission() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (SharedPrefUtils.neverAskLocation(this.getContext())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        activity.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                isLocationHelpShown = false;
                DeviceInfoUtil.showMergedLocationPermission(this.getActivity(), DrarirelPermission.LOCATION.getValue());
            }
        }
    }

    /**
     * Writes AppData's current location name after checking that the fragment is still attached.
     * It is held in a field so setLocationName can post the same instance on every update.
     */
    private Runnable setLocationNameRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            writeLog(TAG, "setLocationName");
            AppData appData = AppData.getInstance();
            tvCurrentLocation.setText(appData.getCurrenLocation().getLocationName());
        }
    };

    /**
     * Returns its input unchanged. renderNowData multiplies the result by BATTERY_PROGRESS_MAX to
     * get the bar progress.
     */
    private double convertVoltage(double n) {
        return n;
    }

    private static final String TAG = "NowFragment";
}
