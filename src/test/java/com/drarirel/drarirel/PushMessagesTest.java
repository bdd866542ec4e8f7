/*
 * Robolectric tests of how the app handles Firebase pushes, run against a local account server. A
 * push is imitated by starting DrarirelFBaseMessagingService with a messaging-event intent. An
 * intent without a COMMAND extra leads to an alert sync, recorded as SYNC_ALERTS. The effects are
 * checked in the local database, posted notifications, shared preferences, the Firebase database
 * (delivery records under the hashed email, device id and command name) and the server's state.
 * Each test logs in first and waits for the first alert sync, so later syncs have a starting
 * point.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.AccountState;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.services.ServiceSettingsUtil;
import com.drarirel.drarirel.shared.services.alerts.AlertUtils;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseDataUtil;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseMessagingService;
import com.drarirel.drarirel.shared.services.firebase.FBaseDeviceSettingsData;
import com.drarirel.drarirel.shared.utils.MD5;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private static final String EMAIL = "alice@northside.example";

    private AccountServer server;
    private Phone phone;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        phone.launch();
        phone.logIn(EMAIL, "alice-pass1");
        // Login counts as finished once an alert sync time has been stored.
        until(() -> AlertUtils.getLastAlertSync(app) > 0);
    }

    private void until(BooleanSupplier condition) {
        // Polls up to 100 times, 100 ms apart, about ten seconds, then asserts so a timeout fails
        // right here.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.waitFor(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A push from the messaging servers, as the system hands it to the app, and time to act on it. */
    private void push(String command) {
        send(command);
        phone.waitFor(300);
    }

    private void send(String command) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(app, DrarirelFBaseMessagingService.class)
                .putExtra("from", "1234567890");
        // A null command sends no COMMAND extra, which the app handles as an alert sync.
        if (command != null) {
            intent.putExtra("COMMAND", command);
        }
        app.startService(intent);
    }

    /** What the Firebase database holds at the path, read as the app reads it. */
    private DataSnapshot read(String path) {
        // Holds the snapshot the listener delivers; `settle` lets the listener run. The result is
        // null if no snapshot arrived.
        final DataSnapshot[] shot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                shot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        phone.settle();
        return shot[0];
    }

    private Notification notification(int id) {
        // The notification posted under that id, or null when none has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String deviceId() {
        // The device's ANDROID_ID keys both the delivery records and the server's record of the
        // phone.
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Test
    public void aPushFetchesNewAlertsAndIsRecorded() {
        login();
        // The alert comes a moment after the last one the phone was told about.
        phone.waitFor(1000);
        JsonObject body = new JsonObject();
        body.addProperty("Title", "Dose rate alarm");
        body.addProperty("Message", "Alice Walker's dosimeter measured a high dose rate.");
        body.addProperty("Dosage", "900");
        // Queues an alert for the test user on the server, stamped with the current time.
        server.state().pushAlert(server.state().findUser("2001"), body, System.currentTimeMillis());

        push(null);
        until(() -> notification(AlertsSyncManager.NOTIFICATION_ID) != null);
        assertEquals("Dose rate alarm", shadowOf(notification(AlertsSyncManager.NOTIFICATION_ID)).getContentTitle().toString());
        // The local store now holds three alerts for the user, the pushed one included.
        assertEquals(3, DrarirelDb.getInstance(app).getAlerts("2001", 0L, null).size());

        // Each handled command leaves one child under the hashed email, the device id and the
        // command name.
        DataSnapshot delivered = read("delivered_notifications/" + MD5.generateHash(EMAIL) + "/" + deviceId() + "/SYNC_ALERTS");
        assertEquals(1, delivered.getChildrenCount());
        DataSnapshot record = delivered.getChildren().iterator().next();
        // The record names the user as email followed by full name, and the device as the
        // upper-case config name.
        assertEquals("alice@northside.example (Alice Walker)", record.child("user").getValue());
        assertEquals(ServiceSettingsUtil.getCfgNameAllCaps(app), record.child("device").getValue());
    }

    @Test
    public void commandsAreCarriedOut() {
        login();
        // Non-zero values, so the resets below show.
        SharedPrefUtils.setLastGmtSync(app, 12345L);
        SharedPrefUtils.setSocketReconCounter(app, 4);

        // Two pushes arrive together; commands are matched whatever their case.
        send("sync_time");
        push("RESET_COUNTERS");
        assertEquals(0L, SharedPrefUtils.getLastGmtSync(app));
        assertEquals(0, SharedPrefUtils.getSocketReconCounter(app));

        // Settings are pulled only when some are stored for this device.
        push("SYNC_SERVICE_SETTINGS");
        // Nothing is stored yet under this device's config name, so no update is flagged.
        assertFalse(SharedPrefUtils.isCfgUpdateNeeded(app));
        // Stores the device's current local settings under its config name in the Firebase
        // database.
        FirebaseDatabase.getInstance().getReference("device_settings").child(ServiceSettingsUtil.getCfgNameAllCaps(app))
                .setValue(FBaseDeviceSettingsData.convertLocalSettings(app));
        push("SYNC_SERVICE_SETTINGS");
        assertTrue(SharedPrefUtils.isCfgUpdateNeeded(app));
        assertEquals(app.getString(R.string.notification_message_service_settings_update),
                shadowOf(notification(DrarirelFBaseDataUtil.NOTIFICATION_ID)).getContentText().toString());
        // Both settings pushes are recorded, including the one that found no settings.
        assertEquals(2, read("delivered_notifications/" + MD5.generateHash(EMAIL) + "/" + deviceId() + "/SYNC_SERVICE_SETTINGS").getChildrenCount());
    }

    @Test
    public void debugLogsAreUploadedForTheSignedInUser() {
        // Storage permissions are granted so the log export can run.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // In this test setup, uploads to Firebase storage land under the app's files directory, in
        // a folder named by the user's email.
        File uploads = new File(app.getFilesDir(), "firebase_storage/debug_logs/" + EMAIL);

        login();
        push("PUSH_DEBUG_LOGS");
        until(() -> uploads.isDirectory() && uploads.list().length == 1);
        // The upload is a single zip file.
        assertTrue(uploads.list()[0].endsWith(".zip"));
    }

    @Test
    public void theTokenReachesTheServer() {
        login();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Waits until the server has a mobile record for this device, then checks that it holds
        // the app's current token and the test user's id.
        until(() -> server.state().mobile(deviceId()) != null);
        AccountState.MobileDevice mobile = server.state().mobile(deviceId());
        assertEquals(token, mobile.DeviceToken);
        assertEquals("2001", mobile.User);
        // The same token is written to the Firebase database under the hashed email and the device
        // id.
        assertEquals(token, read("debug_users/" + MD5.generateHash(EMAIL) + "/" + deviceId()).child("token").getValue());
    }
}
