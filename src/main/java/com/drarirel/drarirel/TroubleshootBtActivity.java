/*
 * Offers a Bluetooth adapter restart when stored counters show repeated empty scans or repeated
 * connection failures to the preferred device. onCreate shows one line for each failed check, and
 * OK or Cancel both set those counters to zero. OK then turns the adapter off and back on through
 * a state-change receiver that is registered between onResume and onPause, with hasStarted marking
 * a restart in progress. The screen closes once the adapter reports ON.
 */
package com.drarirel.drarirel;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

public class TroubleshootBtActivity extends FragmentActivity {
    private static final String TAG = TroubleshootBtActivity.class.getSimpleName();
    private TextView btnOk;
    private TextView btnCancel;
    private View llRestartingPanel;
    /**
     * True from the moment OK starts an adapter restart until the adapter reports STATE_ON. It is
     * not saved with the instance state, so a recreated activity starts with false.
     */
    private boolean hasStarted;
    private TextView tvBtIssuesTitle;
    private TextView tvIssue1;
    private TextView tvIssue2;

    private void writeLog(String tag, String msg) {
        // Looks the logger up on every call instead of keeping a field. A NullPointerException
        // thrown inside write is printed and swallowed, so it does not propagate.
        DrarirelLogger dLogger = DrarirelLogger.getInstance(this);
        if (dLogger != null) {
            try {
                dLogger.write(tag, msg);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot_bt);

        llRestartingPanel = findViewById(R.id.llRestartingPanel);

        tvBtIssuesTitle = (TextView) findViewById(R.id.tvBtIssuesTitle);
        tvIssue1 = (TextView) findViewById(R.id.tvIssue1);
        tvIssue2 = (TextView) findViewById(R.id.tvIssue2);

        // Parallel arrays: index 0 pairs the scanner check with tvIssue1, and index 1 pairs the
        // connection check with tvIssue2. Example: only the scanner failing gives failures 1 and
        // the singular title; both failing gives 2 and the plural title; none failing still shows
        // the singular title, with both issue lines hidden.
        TextView[] tvIssues = {tvIssue1, tvIssue2};
        boolean[] checks = { isScannerFailing(), isConnectionUnstable() };
        int failures = 0;
        for (int i = 0; i < checks.length; i++) {
            if(checks[i]) {
                tvIssues[i].setVisibility(View.VISIBLE);
                failures++;
            } else {
                tvIssues[i].setVisibility(View.GONE);
            }
        }
        if(failures > 1) {
            tvBtIssuesTitle.setText(R.string.label_bt_issues_title);
        } else {
            tvBtIssuesTitle.setText(R.string.label_bt_issue_title);
        }


        btnOk = (TextView)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressOk();
            }
        });

        btnCancel = (TextView)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressNo();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so adapter changes made while the screen is
        // paused are not seen.
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btAdapterStateListener, f);

        writeLog(TAG, "onResume");
        // After coming back, shows either the buttons or the restarting panel according to
        // hasStarted.
        renderHint();

    }


    @Override
    protected void onPause() {
        super.onPause();
        writeLog(TAG, "onPause");
        unregisterReceiver(btAdapterStateListener);
    }

    private BroadcastReceiver btAdapterStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int value = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (value) {
                    // Any switch to ON closes the screen, whether or not this screen started the
                    // restart.
                    case BluetoothAdapter.STATE_ON:
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_ON");
                        hasStarted = false;
                        finish();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_OFF");
                        // When a restart was requested, OFF requests enable, which completes the
                        // off-then-on cycle started by disable().
                        if (hasStarted) {
                            turnAdapterOn();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                }
            }
        }
    };

    private void renderHint() {
        if(hasStarted) {
            llRestartingPanel.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        } else {
            llRestartingPanel.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    private void onPressOk() {
        // reset to 0
        SharedPrefUtils.setEmptyScans(this, 0);
        // Clears the failure counts first, so isScannerFailing and isConnectionUnstable read zero
        // until new failures are recorded.
        DrarirelBtProcTracker.setFailedConnections(getApplicationContext(),
                SharedPrefUtils.getPreferredDevice(getApplicationContext()), 0);

        checkBtAdapter();
    }

    /**
     * Cancel clears the same counters as OK but leaves the adapter alone.
     */
    private void onPressNo() {
        // reset to 0
        SharedPrefUtils.setEmptyScans(this, 0);
        DrarirelBtProcTracker.setFailedConnections(getApplicationContext(),
                SharedPrefUtils.getPreferredDevice(getApplicationContext()), 0);

        finish();
    }

    private void checkBtAdapter() {
        writeLog(TAG, "checkBtAdapter");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            int state = adapter.getState();
            // If the adapter is on, it is disabled and the STATE_OFF broadcast turns it back on.
            // Any other state, including turning on or turning off, goes straight to enable.
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    writeLog(TAG, "Turn adapter off");
                    adapter.disable();
                    break;
                default:
                    turnAdapterOn();
                    break;
            }
            // Set after disable() returns, which is enough because the state broadcast is
            // delivered later on the main thread, so the flag is already true when STATE_OFF
            // arrives. With no adapter nothing changes and the buttons stay shown.
            hasStarted = true;
            renderHint();
        }
    }

    private void turnAdapterOn() {
        writeLog(TAG, "turnAdapterOn");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    private boolean isScannerFailing() {
        int emptyScans = SharedPrefUtils.getEmptyScans(getApplicationContext());
        // A count equal to the limit already counts as failing.
        return (emptyScans >= IDrarirelBtManager.MAX_ALLOWED_SCAN_FAIL);
    }

    private boolean isConnectionUnstable() {
        final String lastDevice = SharedPrefUtils.getPreferredDevice(getApplicationContext());
        // An empty preferred-device string means there is no device to check, so the result is
        // false. Unlike the scan check, the failure count must exceed the limit, not just reach
        // it.
        if ((lastDevice.length() > 0)
                && (DrarirelBtProcTracker.getFailedConnections(getApplicationContext(), lastDevice) > IDrarirelBtManager.MAX_ALLOWED_DOSIMETER_DISCONNECTION)) {
            return true;
        } else {
            return false;
        }
    }
}
