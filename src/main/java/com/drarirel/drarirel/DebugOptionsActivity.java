/*
 * A debug settings screen whose switches, seek bars and text entries read their start state from
 * shared preferences, the AppData singleton or DrarirelBtProcTracker, and write every change
 * straight back to the same store. Each title label flips its switch with setChecked, and that
 * fires the switch's change listener, which does the actual write. Listeners are attached only
 * after each widget gets its first value, so the first render writes nothing back. Leaving the
 * screen by the back key or the back row opens an alert, and dismissing it restarts the whole app
 * so the new settings are read again from scratch.
 */
package com.drarirel.drarirel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.IInputDialogListener;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

/**
 * Activity holding the debug toggles; it keeps no settings of its own, and every widget mirrors a
 * value held in preferences or AppData.
 */
public class DebugOptionsActivity extends FragmentActivity {
    private final static String TAG = DebugOptionsActivity.class.getSimpleName();
    /**
     * Shared in-memory settings that the endpoint, JWT, priority and sync-interval controls change
     * alongside their persisted copies.
     */
    private AppData appData;

    private TextView tvSyncInterval;

    private Switch swEndpoint;
    private Switch swUseJwt;
    private TextView tvBtServiceBasedTitle;
    private Switch swBtServiceBased;
    private Switch swServicesPriority;
    private Switch swServicesPersistent;
    private TextView tvServicesPersistentTitle;
    private Switch swServicesForeground;
    private SeekBar sbSyncInterval;

    private Switch swNotificationListener;
    private TextView tvNotificationListenerTitle;

    private Switch swIgnoreScanFail;
    private Switch swIgnoreConnectFail;
    private Switch swIgnoreDeviceIdle;
    private TextView tvIgnoreScanFailTitle;
    private TextView tvIgnoreConnectFailTitle;
    private TextView tvIgnoreDeviceIdleTitle;

    private Switch swWarnWhenDosimeterDc;
    private TextView tvWarnWhenDosimeterDcTitle;

    private Switch swWarnWhenNoHourlyRec;
    private TextView tvWarnWhenNoHourlyRecTitle;

    private SeekBar sbUserSessionInterval;
    private TextView tvBtScanPriority;

    private TextView tvUserSessionInterval;

    private TextView tvSocketsEndpoint;
    private TextView tvSocketsDefaultKey;
    private Switch swSocketsRefreshKey;
    private Switch swSocketsSwitchProtocol;
    private TextView tvSocketsSwitchProtocolTitle;

    private Switch swSendNowData;
    private TextView tvSendNowDataTitle;

    /**
     * May be null, so writeLog checks it before each write.
     */
    private DrarirelLogger dLogger;

    /**
     * Wires every control in a fixed order: find the view, show the stored value, then attach the
     * listener, so the first setChecked or setProgress does not store the value again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_options);

        appData = AppData.getInstance();
        dLogger = DrarirelLogger.getInstance(this);

        tvSyncInterval = (TextView) findViewById(R.id.tvSyncInterval);

        swEndpoint = (Switch) findViewById(R.id.swEndpoint);
        renderEndpoint();

        swUseJwt = findViewById(R.id.swUseJwt);
        renderUseJWT();

        tvBtServiceBasedTitle = findViewById(R.id.tvBtServiceBasedTitle);
        swBtServiceBased = findViewById(R.id.swBtServiceBased);
        // Checked before the listener below is attached, so this initial state is not written
        // back.
        swBtServiceBased.setChecked(SharedPrefUtils.isServiceBasedBtManager(getApplicationContext()));
        // Tapping the title sets the switch to the opposite of the stored flag; the switch
        // listener then saves it.
        tvBtServiceBasedTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swBtServiceBased.setChecked(!SharedPrefUtils.isServiceBasedBtManager(getApplicationContext()));
            }
        });
        swBtServiceBased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPrefUtils.setServiceBasedBtManager(getApplicationContext(), b);
            }
        });

        swServicesPriority = (Switch) findViewById(R.id.swServicesPriority);
        renderSyncPriority();
        final TextView tvServicesForegroundTitle = findViewById(R.id.tvServicesForegroundTitle);
        swServicesForeground = findViewById(R.id.swServicesForeground);
        swServicesForeground.setChecked(SharedPrefUtils.getServicesForeground(getApplicationContext()));
        tvServicesPersistentTitle = findViewById(R.id.tvServicesPersistentTitle);

        // This listener uses swServicesPersistent, which is assigned below; it runs only on a
        // later tap, by which time the field is set.
        tvServicesPersistentTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isPersistent = SharedPrefUtils.isPersistentServices(getApplicationContext());
                swServicesPersistent.setChecked(!isPersistent);
            }
        });

        // The persistent flag is saved with the activity as context, while the foreground and
        // BT-manager flags use the application context.
        swServicesPersistent = findViewById(R.id.swServicesPersistent);
        swServicesPersistent.setChecked(SharedPrefUtils.isPersistentServices(getApplicationContext()));
        swServicesPersistent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPrefUtils.setPersistentServices(DebugOptionsActivity.this, b);
            }
        });

        tvNotificationListenerTitle = findViewById(R.id.tvNotificationListenerTitle);
        swNotificationListener = findViewById(R.id.swNotificationListener);
        swNotificationListener.setChecked(SharedPrefUtils.shouldListenToNotifications(DebugOptionsActivity.this));

        tvNotificationListenerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swNotificationListener.setChecked(!SharedPrefUtils.shouldListenToNotifications(DebugOptionsActivity.this));
            }
        });

        swNotificationListener.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPrefUtils.setShouldListenToNotifications(DebugOptionsActivity.this, b);
            }
        });

        // Debug only - allow skipping of bt fail/disconnect functions
        tvIgnoreScanFailTitle = findViewById(R.id.tvIgnoreScanFailTitle);
        // The same pattern as the title rows above: the title inverts the stored BT tracker flag,
        // and the switch listener stores it in DrarirelBtProcTracker.
        tvIgnoreScanFailTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swIgnoreScanFail.setChecked(!DrarirelBtProcTracker.shouldIgnoreScanFailure(DebugOptionsActivity.this));
            }
        });
        swIgnoreScanFail = findViewById(R.id.swIgnoreScanFail);
        renderIgnoreScanFail();
        swIgnoreScanFail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DrarirelBtProcTracker.setIgnoreScanFailure(DebugOptionsActivity.this, b);
            }
        });

        tvIgnoreConnectFailTitle = findViewById(R.id.tvIgnoreConnectFailTitle);
        tvIgnoreConnectFailTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swIgnoreConnectFail.setChecked(!DrarirelBtProcTracker.shouldIgnoreConnectionFailure(DebugOptionsActivity.this));
            }
        });
        swIgnoreConnectFail = findViewById(R.id.swIgnoreConnectFail);
        renderIgnoreConnectFail();
        swIgnoreConnectFail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DrarirelBtProcTracker.setIgnoreConnectionFailure(DebugOptionsActivity.this, b);
            }
        });

        tvWarnWhenDosimeterDcTitle = findViewById(R.id.tvWarnWhenDosimeterDcTitle);
        tvWarnWhenDosimeterDcTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldNotify = SharedPrefUtils.shouldEnableDosimeterDcNotification(DebugOptionsActivity.this);
                swWarnWhenDosimeterDc.setChecked(!shouldNotify);
            }
        });
        // Dosimeter-disconnect and missing-hourly-record warnings both follow the
        // title-toggles-switch, switch-saves-pref pattern.
        swWarnWhenDosimeterDc = findViewById(R.id.swWarnWhenDosimeterDc);
        swWarnWhenDosimeterDc.setChecked(SharedPrefUtils.shouldEnableDosimeterDcNotification(DebugOptionsActivity.this));
        swWarnWhenDosimeterDc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPrefUtils.setEnableDosimeterDcNotification(DebugOptionsActivity.this, isChecked);
            }
        });

        tvWarnWhenNoHourlyRecTitle = findViewById(R.id.tvWarnWhenNoHourlyRecTitle);
        tvWarnWhenNoHourlyRecTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasHourlyNotification = SharedPrefUtils.shouldEnableNoHourlyRecordNotification(DebugOptionsActivity.this);
                swWarnWhenNoHourlyRec.setChecked(!hasHourlyNotification);
            }
        });
        swWarnWhenNoHourlyRec = findViewById(R.id.swWarnWhenNoHourlyRec);
        swWarnWhenNoHourlyRec.setChecked(SharedPrefUtils.shouldEnableNoHourlyRecordNotification(DebugOptionsActivity.this));
        swWarnWhenNoHourlyRec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPrefUtils.setEnableNoHourlyRecordNotification(DebugOptionsActivity.this, isChecked);
            }
        });


        tvIgnoreDeviceIdleTitle = findViewById(R.id.tvIgnoreDeviceIdleTitle);
        tvIgnoreDeviceIdleTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the switch shows the inverse of the stored value, so this toggles it
                swIgnoreDeviceIdle.setChecked(DrarirelBtProcTracker.shouldIgnoreDeviceIdle(DebugOptionsActivity.this));
            }
        });
        swIgnoreDeviceIdle = findViewById(R.id.swIgnoreDeviceIdle);
        renderIgnoreDeviceIdle();
        swIgnoreDeviceIdle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The switch shows "do not ignore idle", so the stored flag is the inverse:
                // checked stores false, unchecked stores true.
                DrarirelBtProcTracker.setIgnoreDeviceIdle(DebugOptionsActivity.this, !b);
            }
        });

        // The sync-interval bar's progress is the stored background interval in whole minutes, and
        // the label adds 3 minutes on top.
        sbSyncInterval = (SeekBar) findViewById(R.id.sbSyncInterval);
        long intervalLong = appData.getBgServiceInterval();
        // Converts ms to minutes, then adds the 3-minute base; for example, 600000 ms gives 10 + 3
        // = 13.
        long intervalCurrent = (intervalLong / 60000) + 3;
        // The bar spans 0..57, so the displayed interval runs from 3 to 60 minutes.
        long intervalMax = 60 - 3;
        writeLog(TAG, "intervalMax=" + intervalMax + ", intervalCurrent=" + intervalCurrent);

        sbSyncInterval.setMax((int) intervalMax);
        // Taking the 3 back off leaves progress = stored minutes; with 600000 ms that is progress
        // 10, shown as 13 minutes.
        sbSyncInterval.setProgress((int)intervalCurrent - 3);
        renderMasterSyncInterval();

        // BT SCANNING
        tvBtScanPriority = (TextView) findViewById(R.id.tvBtScanPriority);
        // This row has no switch: each tap flips the stored "always high" flag itself and redraws
        // the label from the stored value.
        tvBtScanPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAlways = SharedPrefUtils.isBtScanningAlwaysHigh(DebugOptionsActivity.this);
                SharedPrefUtils.setBtScanningAlwaysHigh(DebugOptionsActivity.this, !isAlways);
                renderBtScanPriority();
            }
        });
        renderBtScanPriority();

        tvUserSessionInterval = (TextView) findViewById(R.id.tvUserSessionInterval);
        sbUserSessionInterval = (SeekBar) findViewById(R.id.sbUserSessionInterval);
        renderUserSessionText();
        renderUserSessionValue();
        // Attached after renderUserSessionValue sets the bar, so the first render does not store a
        // value.
        sbUserSessionInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The bar measures seconds above a 5-minute base; progress 90 gives 300000 + 90000
                // = 390000 ms, which is 6.5 minutes.
                long minutesMillis = 5 * 60 * 1000;
                long extraMillis = i * 1000L;
                long totalSessionWait = minutesMillis + extraMillis;
                SharedPrefUtils.setUserSessionWaitLong(DebugOptionsActivity.this, totalSessionWait);
                renderUserSessionText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A checked switch means endpoint index 0, unchecked means 1; renderEndpoint uses the same
        // mapping the other way.
        swEndpoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appData.setEndpointIndex(0);
                } else {
                    appData.setEndpointIndex(1);
                }

                // The index is set in AppData first and then stored, so memory and prefs hold the
                // same value before the API wrapper rebuilds its endpoints.
                SharedPrefUtils.setEndpointIndex(DebugOptionsActivity.this, appData.getEndpointIndex());
                resetEndpoint();
            }
        });

        // The JWT choice is kept in AppData for the running process and in prefs for later
        // launches.
        swUseJwt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                appData.setUseJwtEndpoint(b);

                SharedPrefUtils.setJwtEndpointOn(getApplicationContext(), b);
            }
        });

        swServicesPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unlike the other switches, priority is written with a direct editor on the prefs
                // file named by a string resource, with a fallback name when the resource lookup
                // gives none.
                appData.setBgServicePriorityHigh(b);

                // Save to shared preference
                SharedPreferences.Editor sharedpPrefsEditor = getSharedPreferences(AppUtils.getStringFromResource(getApplicationContext(), R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE).edit();
                sharedpPrefsEditor.putBoolean(SharedPrefKey.BG_SERVICE_PRIORITY_HIGH.getValue(), appData.isBgServicePriorityHigh());
                // commit writes to disk synchronously on the UI thread before the listener
                // returns.
                sharedpPrefsEditor.commit();
            }
        });

        tvServicesForegroundTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swServicesForeground.setChecked(!SharedPrefUtils.getServicesForeground(getApplicationContext()));
            }
        });
        swServicesForeground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPrefUtils.setServicesForeground(getApplicationContext(), b);
            }
        });

        sbSyncInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Reads progress from the field rather than the callback argument; both hold the
                // same value here.
                long intervalMult = sbSyncInterval.getProgress();
                // Stores progress alone as ms, for example 10 gives 600000, so the 3-minute base
                // is never part of the stored value.
                long interval = intervalMult * 60 * 1000;
                appData.setBgServiceInterval(interval);

                // Save to shared preference
                SharedPreferences.Editor sharedpPrefsEditor = getSharedPreferences(AppUtils.getStringFromResource(getApplicationContext(), R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE).edit();
                sharedpPrefsEditor.putLong(SharedPrefKey.BG_SERVICE_INTERVAL.getValue(), appData.getBgServiceInterval());
                sharedpPrefsEditor.commit();

                // The label is redrawn from AppData, which was just updated, so it shows the
                // stored value plus 3 minutes.
                renderMasterSyncInterval();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // SEND NOW
        tvSendNowDataTitle = (TextView) findViewById(R.id.tvSendNowDataTitle);
        swSendNowData = (Switch) findViewById(R.id.swSendNowData);
        tvSendNowDataTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldUseRealtime = SharedPrefUtils.useRealtimeData(getApplicationContext());
                swSendNowData.setChecked(!shouldUseRealtime);
            }
        });
        // Set before the listener is attached, so opening the screen does not rewrite the realtime
        // flag.
        swSendNowData.setChecked(SharedPrefUtils.useRealtimeData(getApplicationContext()));
        swSendNowData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPrefUtils.setUseRealtimeData(getApplicationContext(), b);

            }
        });

        // SOCKETS
        tvSocketsEndpoint = findViewById(R.id.tvSocketsEndpoint);
        // Both socket text rows open an input dialog instead of toggling; their labels show the
        // stored value through a format string.
        tvSocketsEndpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSocketsEndpointDialog();
            }
        });
        renderSocketsEndpoint();

        tvSocketsDefaultKey = findViewById(R.id.tvSocketsDefaultKey);
        tvSocketsDefaultKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSocketsDefaultKeyDialog();
            }
        });
        renderSocketsDefaultKey();

        TextView tvSocketsRefreshKeyTitle = findViewById(R.id.tvSocketsRefreshKeyTitle);
        tvSocketsRefreshKeyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swSocketsRefreshKey.setChecked(!SharedPrefUtils.socketShouldRefreshApiKey(DebugOptionsActivity.this));
            }
        });
        // Assigned after the title listener above is created, but that listener runs only on a
        // later tap.
        swSocketsRefreshKey = findViewById(R.id.swSocketsRefreshKey);
        swSocketsRefreshKey.setChecked(SharedPrefUtils.socketShouldRefreshApiKey(DebugOptionsActivity.this));
        swSocketsRefreshKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPrefUtils.setSocketShouldRefreshApiKey(DebugOptionsActivity.this, b);
            }
        });

        tvSocketsSwitchProtocolTitle = findViewById(R.id.tvSocketsSwitchProtocolTitle);
        tvSocketsSwitchProtocolTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swSocketsSwitchProtocol.setChecked(!DrarirelBtProcTracker.shouldSwitchNowScreenProtocols(getApplicationContext()));
            }
        });
        // The protocol flag lives in DrarirelBtProcTracker; the title reads it from there, and the
        // switch writes it there.
        swSocketsSwitchProtocol = findViewById(R.id.swSocketsSwitchProtocol);
        swSocketsSwitchProtocol.setChecked(DrarirelBtProcTracker.shouldSwitchNowScreenProtocols(getApplicationContext()));
        swSocketsSwitchProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                DrarirelBtProcTracker.switchNowScreenProtocols(getApplicationContext(), isChecked);
            }
        });

        // The back row goes through the same restart path as the system back key.
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkChanges();
            }
        });

        Button btnPull = (Button) findViewById(R.id.btnPull);
        btnPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        Button btnPush = (Button) findViewById(R.id.btnPush);
        btnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        TextView tvDebugOptionsTitle = findViewById(R.id.tvDebugOptionsTitle);
        TextView tvEndpoint = findViewById(R.id.tvEndpoint);
        TextView tvUseJwt = findViewById(R.id.tvUseJwt);
        TextView tvBgServicesTitle = findViewById(R.id.tvBgServicesTitle);
        TextView tvServicesPriority = findViewById(R.id.tvServicesPriority);
        TextView tvSocketsTitle = findViewById(R.id.tvSocketsTitle);

        // Applies the app's typeface to these labels only; the other titles keep the layout font.
        FontUtils.setTypeface(this, new TextView[]{
                tvDebugOptionsTitle, tvEndpoint, tvUseJwt, tvBgServicesTitle, tvServicesPriority,
                tvSyncInterval, tvServicesForegroundTitle, tvWarnWhenDosimeterDcTitle, tvWarnWhenNoHourlyRecTitle,
                tvSocketsTitle}, null, null);
    }

    /**
     * super is not called, so the back key never finishes the activity directly; it only shows the
     * restart alert.
     */
    @Override
    public void onBackPressed() {
        checkChanges();
    }

    /**
     * Writes to the shared logger if one exists, and otherwise drops the message.
     */
    public void writeLog(String tag, String msg) {
        if(dLogger != null) {
            dLogger.write(tag, msg);
        }
    }

    /**
     * Endpoint index 0 shows as checked; any other index shows as unchecked.
     */
    private void renderEndpoint() {
        if(appData.getEndpointIndex() == 0) {
            swEndpoint.setChecked(true);
        } else {
            swEndpoint.setChecked(false);
        }
    }

    private void renderUseJWT() {
        boolean jwtEndpointOn = SharedPrefUtils.jwtEndpointOn(getApplicationContext());
        if(jwtEndpointOn) {
            swUseJwt.setChecked(true);
        } else {
            swUseJwt.setChecked(false);
        }
    }

    private void renderSyncPriority() {
        if(appData.isBgServicePriorityHigh()) {
            swServicesPriority.setChecked(true);
        } else {
            swServicesPriority.setChecked(false);
        }
    }

    /**
     * Rebuilds the sync label from the stored interval plus the fixed 3-minute base, matching the
     * +3 used for the bar.
     */
    private void renderMasterSyncInterval() {
        long intervalLong = appData.getBgServiceInterval();
        long intervalMin = 180000; //get minimum interval by default
        // For example, a stored 600000 ms shows as 780000 ms, which is 13 minutes.
        intervalMin = intervalMin + intervalLong;
        tvSyncInterval.setText(getString(R.string.label_sync_interval) + " " + DosageUtil.convertDuration(this, intervalMin, false));
    }

    /**
     * These render helpers set each switch from its stored flag and are called before the
     * listeners exist.
     */
    private void renderIgnoreScanFail() {
        swIgnoreScanFail.setChecked(DrarirelBtProcTracker.shouldIgnoreScanFailure(this));
    }
    private void renderIgnoreConnectFail() {
        swIgnoreConnectFail.setChecked(DrarirelBtProcTracker.shouldIgnoreConnectionFailure(this));
    }
    private void renderIgnoreDeviceIdle() {
        // swIgnoreDeviceIdle should NOT ignore idle
        swIgnoreDeviceIdle.setChecked(!DrarirelBtProcTracker.shouldIgnoreDeviceIdle(this));
    }

    /**
     * Shows one of two labels for the stored scanning mode; the text is the only thing that marks
     * the current mode.
     */
    private void renderBtScanPriority() {
        boolean isAlways = SharedPrefUtils.isBtScanningAlwaysHigh(this);
        if(isAlways) {
            tvBtScanPriority.setText(R.string.label_bt_scanning_high_priority);
        } else {
            tvBtScanPriority.setText(R.string.label_bt_scanning_optimized);
        }
    }

    /**
     * Makes the API wrapper singleton reset its endpoints after the endpoint index changes.
     */
    public void resetEndpoint() {
        DrarirelApiWrapper.getInstance(this).resetEndpoints(this);
    }

    /**
     * Every exit from this screen passes through here and always leads to the restart alert,
     * whether or not anything changed.
     */
    private void checkChanges() {
        restartActivity();
    }

    /**
     * The reverse of the bar's listener: it turns the stored wait in ms back into seconds above 5
     * minutes.
     */
    private void renderUserSessionValue() {
        long wait = SharedPrefUtils.getUserSessionWaitLong(this);
        long min = (5 * 60 * 1000);
        // For example, 420000 ms gives (420000 - 300000) / 1000 = 120; a wait under 5 minutes
        // gives a negative value, which SeekBar clamps to 0.
        long val = (wait - min) / 1000;

        sbUserSessionInterval.setProgress((int) val);
    }

    /**
     * Shows the full stored wait, with the 5-minute base included.
     */
    private void renderUserSessionText() {
        long interval = SharedPrefUtils.getUserSessionWaitLong(this);
        String waitBase = getString(R.string.label_user_session_interval);
        String waitLabel = String.format(waitBase, DosageUtil.convertDuration(this, interval, false));
        tvUserSessionInterval.setText(waitLabel);
    }

    private void showSocketsEndpointDialog() {
        String initial = SharedPrefUtils.getSocketEndpoint(this);
        DialogUtil.displayInputDialog(this, getString(R.string.dialog_title_set_socket_endpoint), initial, getString(R.string.button_done), getString(R.string.button_cancel), new IInputDialogListener() {
            @Override
            public void onSubmit(String value) {
                // An empty or null entry is ignored, so the endpoint can be changed but not
                // cleared here.
                if(value != null && value.length() > 0) {
                    SharedPrefUtils.setSocketEndpoint(DebugOptionsActivity.this, value);
                    renderSocketsEndpoint();
                }
            }
        });
    }

    /**
     * Shows the stored endpoint inside the resource format string.
     */
    private void renderSocketsEndpoint() {
        tvSocketsEndpoint.setText(String.format(getString(R.string.label_debug_section_socket_endpoint), SharedPrefUtils.getSocketEndpoint(this)));
    }

    /**
     * The same flow as the endpoint dialog: prefill the stored secret, and store only a non-empty
     * entry.
     */
    private void showSocketsDefaultKeyDialog() {
        String initial = SharedPrefUtils.getSocketDefaultSecret(this);
        DialogUtil.displayInputDialog(this, getString(R.string.dialog_title_set_default_api_key), initial, getString(R.string.button_done), getString(R.string.button_cancel), new IInputDialogListener() {
            @Override
            public void onSubmit(String value) {
                if(value != null && value.length() > 0) {
                    SharedPrefUtils.setSocketDefaultSecret(DebugOptionsActivity.this, value);
                    renderSocketsDefaultKey();
                }
            }
        });
    }

    /**
     * Shows the stored secret on screen as plain text.
     */
    private void renderSocketsDefaultKey() {
        tvSocketsDefaultKey.setText(String.format(getString(R.string.label_debug_section_socket_default_secret), SharedPrefUtils.getSocketDefaultSecret(this)));
    }

    /**
     * Runs when the user leaves this screen; the restart only happens once the alert is dismissed.
     */
    private void restartActivity() {
        // All the work is in onDismiss, so it runs however the alert is closed.
        DialogUtil.displayAlert(this, AppUtils.getStringFromResource(getApplicationContext(), R.string.dialog_title_warning, "Warning"), getString(R.string.dialog_message_application_needs_restart), getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // reset endpoint SOCKET failure counter
                SharedPrefUtils.setSocketReconCounter(DebugOptionsActivity.this, 0);

                //restart app
                Intent mStartActivity = new Intent(DebugOptionsActivity.this, SplashScreen.class);
                // A fixed request code, so each restart replaces the pending intent from any
                // earlier one.
                int mPendingIntentId = 123456;
                // FLAG_CANCEL_CURRENT cancels any pending intent with the same code and intent
                // before this one is made.
                PendingIntent mPendingIntent = PendingIntent.getActivity(DebugOptionsActivity.this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The alarm is set 100 ms ahead so the system opens the splash screen after this
                // process has exited.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                // Kills the process so that AppData and the other singletons start fresh and read
                // the saved settings again.
                System.exit(0);
            }
        });
    }
}
