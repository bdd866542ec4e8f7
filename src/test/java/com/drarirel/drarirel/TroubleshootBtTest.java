/*
 * Robolectric tests that push the phone into TroubleshootBtActivity by faking the Bluetooth
 * manager's failure counts and its scan-failing broadcast, then check what OK and Cancel do. Each
 * test gets a fresh account server, a logged-in phone, an adapter that is on and a saved preferred
 * dosimeter.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main tabs open TroubleshootBtActivity when the Bluetooth manager reports failing scans. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootBtTest {
    /**
     * Saved as the preferred device and used as the key of the per-device failed-connection count,
     * so these two must match.
     */
    private static final String DOSIMETER = "F0:00:00:00:00:01";
    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // This binds the fixed default port, so setUp fails if the port is already in use.
        // tearDown must stop the server so that the next test can bind it again.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        phone.launch();
        phone.logIn("alice@northside.example", "alice-pass1");
        // The adapter starts on so that the OK path can be seen turning it off and back on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        SharedPrefUtils.setPreferredDevice(app, DOSIMETER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The Bluetooth manager's counts, and its broadcast once they pass the limit. */
    private void scansFail(int emptyScans, int failedConnections) {
        // The counts are written before the broadcast so that they are in place when the screen
        // lists its issues. settle runs the queued main-thread work before the top activity is
        // checked.
        SharedPrefUtils.setEmptyScans(app, emptyScans);
        DrarirelBtProcTracker.setFailedConnections(app, DOSIMETER, failedConnections);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DrarirelBtManagerBroadcast.ADAPTER_SCAN_FAILING.getValue()));
        phone.settle();
        assertTrue(phone.top() instanceof TroubleshootBtActivity);
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void okRestartsBluetoothAndClosesWhenItIsBackOn() {
        // The other test passes 100 and 100 and gets one issue under the singular title. Here,
        // moving failed connections from 100 to 101 adds the second issue and the plural title.
        scansFail(100, 101);
        assertEquals(app.getString(R.string.label_bt_issues_title), text("tvBtIssuesTitle"));
        assertNotNull(phone.find("tvIssue1"));
        assertNotNull(phone.find("tvIssue2"));

        // OK clears both counts, turns the adapter off and replaces the OK button with the
        // restarting panel.
        phone.click("btnOk");
        assertEquals(0, SharedPrefUtils.getEmptyScans(app));
        assertEquals(0, DrarirelBtProcTracker.getFailedConnections(app, DOSIMETER));
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertNotNull(phone.find("llRestartingPanel"));
        assertNull(phone.find("btnOk"));

        // After the first state report the adapter is on again. Only the second report brings the
        // main activity back to the top.
        phone.reportBluetoothState();
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        phone.reportBluetoothState();
        assertTrue(phone.top() instanceof PhoneMainActivity);
    }

    @Test
    public void oneIssueIsNamedAndCancelLeavesBluetoothAlone() {
        scansFail(100, 100);
        assertEquals(app.getString(R.string.label_bt_issue_title), text("tvBtIssuesTitle"));
        assertNotNull(phone.find("tvIssue1"));
        assertNull(phone.find("tvIssue2"));

        // Cancel also clears both counts, but unlike OK it leaves the adapter on.
        phone.click("btnCancel");
        assertTrue(phone.top() instanceof PhoneMainActivity);
        assertEquals(0, SharedPrefUtils.getEmptyScans(app));
        assertEquals(0, DrarirelBtProcTracker.getFailedConnections(app, DOSIMETER));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }
}
