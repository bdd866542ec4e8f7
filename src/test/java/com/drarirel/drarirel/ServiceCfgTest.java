/*
 * Runs the service-settings sync end to end against the Firebase database. Settings are written
 * under a device name, and a messaging-service start with the SYNC_SERVICE_SETTINGS command sets
 * the phone's update flag. ServiceCfgActivity then pulls what is stored for this device and
 * applies it to the shared preferences. One test pushes for this device and follows the
 * notification. The other pushes for a different name, shows nothing is flagged, and then forces
 * the flag to see that the screen pulls nothing. outcome() reads the screen's message once its
 * delayed result is shown.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.services.ServiceSettingsUtil;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseDataUtil;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseMessagingService;
import com.drarirel.drarirel.shared.services.firebase.FBaseDeviceSettingsData;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Service settings: a push tells the phone that its settings changed; ServiceCfgActivity pulls them and offers a restart. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCfgTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        // The settings store outlives a test in this process.
        FirebaseDatabase.getInstance().getReference("device_settings").setValue(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        phone.launch();
        phone.logIn("alice@northside.example", "alice-pass1");
    }

    /** The screen shows its outcome 5 s after the pull. */
    private String outcome() {
        // Runs pending work for half a second, then moves the main looper 5 s ahead so the delayed
        // outcome is posted.
        phone.waitFor(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(phone.top() instanceof ServiceCfgActivity);
        return ((TextView) phone.find("tvMessage")).getText().toString();
    }

    @Test
    public void pushedSettingsArePulledAndARestartOffered() {
        login();
        // Starts from the phone's current settings and flips the scan-failure flag, so the pulled
        // value differs from the local one and its arrival shows.
        FBaseDeviceSettingsData settings = FBaseDeviceSettingsData.convertLocalSettings(app);
        boolean ignore = !DrarirelBtProcTracker.shouldIgnoreScanFailure(app);
        settings.IGNORE_SCAN_FAILURE = ignore;
        // 10 * 60 * 1000 ms is ten minutes.
        settings.BG_SERVICE_INTERVAL = 10 * 60 * 1000;
        // Stored under this device's config name, the one the screen pulls.
        DrarirelFBaseDataUtil.pushConfigForDevice(app, ServiceSettingsUtil.getCfgNameAllCaps(app), settings, null);

        // Delivers the push as the messaging service's intent with the command extra; the wait
        // lets it set the update flag.
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, DrarirelFBaseMessagingService.class)
                .putExtra("COMMAND", "SYNC_SERVICE_SETTINGS"));
        phone.waitFor(1000);
        assertTrue(SharedPrefUtils.isCfgUpdateNeeded(app));

        // The notification opens ServiceCfgActivity, which pulls and applies the settings.
        phone.tapNotification(DrarirelFBaseDataUtil.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.dialog_message_sync_services_settings_updated), outcome());
        assertNotNull(phone.find("btnDone"));
        assertEquals(settings.SERVICE_CFG_VERSION, SharedPrefUtils.getServiceCfgVersion(app));
        assertEquals(ignore, DrarirelBtProcTracker.shouldIgnoreScanFailure(app));
        assertEquals(10 * 60 * 1000, SharedPrefUtils.getBgServiceInterval(app));
        // Applying clears the flag, so the next start does not open the settings screen again.
        assertFalse(SharedPrefUtils.isCfgUpdateNeeded(app));
    }

    @Test
    public void settingsOfAnotherDeviceAreNotPulled() {
        login();
        FBaseDeviceSettingsData settings = FBaseDeviceSettingsData.convertLocalSettings(app);
        boolean ignore = !DrarirelBtProcTracker.shouldIgnoreScanFailure(app);
        settings.IGNORE_SCAN_FAILURE = ignore;
        // Stored under another name, this push does not match the device, so the command leaves
        // the flag unset.
        DrarirelFBaseDataUtil.pushConfigForDevice(app, "OTHER_PHONE", settings, null);
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, DrarirelFBaseMessagingService.class)
                .putExtra("COMMAND", "SYNC_SERVICE_SETTINGS"));
        phone.waitFor(1000);
        assertFalse(SharedPrefUtils.isCfgUpdateNeeded(app));

        // Flagged by an earlier push: the next start goes to the service settings screen, which finds none.
        SharedPrefUtils.setCfgUpdateNeeded(app, true);
        phone.top().finish();
        phone.settle();
        phone.launch();
        assertEquals(app.getString(R.string.dialog_message_sync_services_settings_updated), outcome());
        // Nothing was pulled: the version stays 0 and the scan-failure flag keeps its local value,
        // although the message is the same as after a real update.
        assertEquals(0, SharedPrefUtils.getServiceCfgVersion(app));
        assertEquals(!ignore, DrarirelBtProcTracker.shouldIgnoreScanFailure(app));
        assertFalse(SharedPrefUtils.isCfgUpdateNeeded(app));
    }
}
