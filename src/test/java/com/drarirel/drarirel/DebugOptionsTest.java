/*
 * Opens DebugOptionsActivity by an explicit intent, with the app launched and logged in against a
 * local AccountServer. The test then works its controls one by one: the endpoint switch, the
 * device-idle title, and the sync interval seek bar. Each change is checked in the stores it
 * should reach. Leaving the screen must show the restart dialog.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DebugOptionsActivity: nothing in the app opens it, so it is started as the system starts a declared screen. */
@RunWith(RobolectricTestRunner.class)
public class DebugOptionsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // The server must be up before logIn, which signs in against it.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        phone.launch();
        phone.logIn("alice@northside.example", "alice-pass1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changesAreStoredAndARestartIsAsked() {
        // No screen of the app leads here, so the test opens it by class.
        phone.open(new Intent(app, DebugOptionsActivity.class));
        assertTrue(phone.top() instanceof DebugOptionsActivity);

        // Checked in two places: the endpoint index is stored in SharedPrefUtils and also set on
        // the AppData singleton.
        phone.click("swEndpoint");
        assertEquals(1, SharedPrefUtils.getEndpointIndex(app));
        assertEquals(1, AppData.getInstance().getEndpointIndex());

        // The device idle switch shows the opposite of the stored flag; its title flips the flag.
        boolean ignoreIdle = DrarirelBtProcTracker.shouldIgnoreDeviceIdle(app);
        // Clicking the title twice must bring the flag back to where it started.
        phone.click("tvIgnoreDeviceIdleTitle");
        assertEquals(!ignoreIdle, DrarirelBtProcTracker.shouldIgnoreDeviceIdle(app));
        phone.click("tvIgnoreDeviceIdleTitle");
        assertEquals(ignoreIdle, DrarirelBtProcTracker.shouldIgnoreDeviceIdle(app));

        // The refresh interval is 3 minutes more than the stored one.
        ((SeekBar) phone.find("sbSyncInterval")).setProgress(10);
        assertEquals(10 * 60 * 1000, SharedPrefUtils.getBgServiceInterval(app));
        String label = ((TextView) phone.find("tvSyncInterval")).getText().toString();
        // The label is passed as the failure message, so a failed check shows what it said.
        assertTrue(label, label.contains("13"));

        phone.back();
        // The restart message is looked up by its text in the current window.
        assertNotNull(phone.find(app.getString(R.string.dialog_message_application_needs_restart)));
    }
}
