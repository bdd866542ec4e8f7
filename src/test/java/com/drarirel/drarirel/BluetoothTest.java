package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.AccountState;
import com.drarirel.drarirel.host.Dosimeter;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtManagerService;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String ADDRESS = "C4:BE:84:10:00:01";
    private static final String SERIAL = "100001";

    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private Phone phone;
    private Dosimeter dosimeter;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        // Alice's account holds dosimeter 100001, paired on this phone before; she allowed location for scans.
        server.state().pair("1001", "2001", SERIAL, "0.19.0", System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone = new Phone();
        dosimeter = new Dosimeter(context.getString(R.string.dosimeter_name), SERIAL, ADDRESS, "0.19.0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Alice logs in with Bluetooth off (her preferred dosimeter as the pairing saved it), then
     * switches Bluetooth on next to her dosimeter.
     */
    private void loginAndSwitchBluetoothOn() {
        phone.launch();
        phone.logIn("alice@northside.example", "alice-pass1");
        // Until the app has its Bluetooth manager and has set its clock by the server's.
        for (int i = 0; i < 50 && (AppData.getInstance().getBtManager() == null
                || SharedPrefUtils.getTimerServerTime(context) == null); i++) {
            phone.waitFor(100);
        }
        SharedPrefUtils.setPreferredDevice(context, ADDRESS);
        SharedPrefUtils.setPreferredDosimeterSerial(context, SERIAL);
        phone.bluetooth(true);
        for (int i = 0; i < 30 && !AppData.getInstance().getBtManager().isScanning(); i++) {
            phone.waitFor(100);
        }
    }

    @Test
    public void dosimeterIsFoundReadAndItsHourlyDoseReachesTheServer() {
        // An hourly record from 10 minutes ago: dose 1200 counts (3.0), dose rate 8000 counts (20.0,
        // below the alert level once divided by 10 as every alert check does).
        Calendar recorded = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        recorded.set(Calendar.SECOND, 0);
        recorded.set(Calendar.MILLISECOND, 0);
        recorded.add(Calendar.MINUTE, -10);
        dosimeter.recordHour(7, recorded, 1200, 8000, 9000);
        Dosimeter stranger = new Dosimeter(context.getString(R.string.dosimeter_name), "100009", "C4:BE:84:10:00:09", "0.19.0");
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                updates[0]++;
            }
        }, new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));

        loginAndSwitchBluetoothOn();
        assertTrue(stranger.advertise());
        assertTrue(dosimeter.advertise());
        phone.waitFor(1000);

        // Read: 400 and 2000 raw counts are 1.0 and 5.0 (times 0.0025); the stranger is left alone.
        LocalDosimeterData now = AppData.getInstance().getConnectedDosimeter();
        assertTrue(now.isConnected());
        assertEquals(1.0, now.getCdr(), 1e-9);
        assertEquals(5.0, now.getCcd(), 1e-9);
        assertTrue(updates[0] > 0);
        assertEquals(SERIAL, DrarirelDb.getInstance(context).getCachedDeviceInfoForAddress(ADDRESS).getSerialNumber());
        assertTrue(stranger.connections().isEmpty());

        // The dosimeter's status said it holds a record: after the read interval (4 s) the app takes
        // it, queues it and DrarirelBtHourlyDoseService sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        phone.waitFor(300);
        assertEquals(1, SharedPrefUtils.getHourlyDosages(context).size());
        phone.runJobs();
        phone.waitFor(1000);

        assertTrue(SharedPrefUtils.getHourlyDosages(context).isEmpty());
        List<AccountState.Reading> readings = server.state().readings("2001", "1001",
                recorded.getTimeInMillis() - 1000, recorded.getTimeInMillis() + 1000);
        assertEquals(1, readings.size());
        assertEquals(SERIAL, readings.get(0).DosimeterId);
        assertEquals("3", readings.get(0).Dose);
        assertEquals("7", readings.get(0).SequenceId);
        assertEquals(2, server.state().alertsPage("2001", 1).size());

        // Out of range: the app shows it, scans on, and reads the dosimeter again when it is back.
        dosimeter.leave();
        phone.waitFor(300);
        assertFalse(AppData.getInstance().getConnectedDosimeter().isConnected());
        assertEquals(DrarirelBtConnectionState.NOT_IN_RANGE.getValue(),
                DrarirelDb.getInstance(context).getCachedDeviceInfoForAddress(ADDRESS).getConnectionState());
        assertTrue(dosimeter.advertise());
        phone.waitFor(1000);
        assertTrue(AppData.getInstance().getConnectedDosimeter().isConnected());
    }

    @Test
    public void connectedDosimeterIsReadAgainAfterTheReadInterval() {
        loginAndSwitchBluetoothOn();
        assertTrue(dosimeter.advertise());
        assertEquals("0.100", doseRateShown("0.100", 20000));

        // 4000 raw counts are 10.0, shown as 1.000 mrem/hour: read again once a read interval (4 s) has
        // passed since the last read, and again after that.
        long interval = SharedPrefUtils.getDosimeterReadIntervalValue(context);
        dosimeter.doseRateRaw = 4000;
        assertEquals("1.000", doseRateShown("1.000", 3 * interval));
        dosimeter.doseRateRaw = 8000;
        assertEquals("2.000", doseRateShown("2.000", 3 * interval));
    }

    /** The Now tab's dose rate once it shows the expected one, or when the given time has passed. */
    private String doseRateShown(String expected, long millis) {
        String shown = null;
        for (long waited = 0; waited <= millis && !expected.equals(shown); waited += 250) {
            phone.waitFor(250);
            TextView view = (TextView) phone.find("tvDoseRateValue");
            shown = view == null ? null : view.getText().toString();
        }
        return shown;
    }

    @Test
    public void highDoseRatePushesAnAlert() {
        // With the service-based manager (a service setting) DrarirelBtManagerService does the scanning.
        SharedPrefUtils.setServiceBasedBtManager(context, true);
        dosimeter.doseRateRaw = 80000;

        loginAndSwitchBluetoothOn();
        assertTrue(AppData.getInstance().getBtManager() instanceof DrarirelBtManagerService);
        assertTrue(dosimeter.advertise());
        for (int i = 0; i < 30 && server.state().alertsPage("2001", 1).size() == 2; i++) {
            phone.waitFor(100);
        }

        assertEquals(200.0, AppData.getInstance().getConnectedDosimeter().getCdr(), 1e-9);
        AccountState.Alert alert = server.state().alertsPage("2001", 1).get(0);
        assertEquals(context.getString(R.string.title_high_dosage), alert.Subject);
        assertEquals("200", alert.DetectedDosage);
        assertTrue(SharedPrefUtils.getPushAlerts(context).isEmpty());
    }

    @Test
    public void anAlertThatCouldNotBePushedIsSentLater() throws Exception {
        SharedPrefUtils.setServiceBasedBtManager(context, true);
        dosimeter.doseRateRaw = 80000;
        loginAndSwitchBluetoothOn();
        server.stop();
        assertTrue(dosimeter.advertise());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 30 && shadowOf(notifications).getNotification(AlertsSyncManager.NOTIFICATION_ID) == null; i++) {
            phone.waitFor(100);
        }

        // The push failed and the phone showed the alert itself; the next tick (5 s) keeps it queued.
        assertNotNull(shadowOf(notifications).getNotification(AlertsSyncManager.NOTIFICATION_ID));
        phone.waitFor(6000);
        assertEquals(1, SharedPrefUtils.getPushAlerts(context).size());

        // With the server back and 30 s since the failed try (the clock runs on the looper's time), it is sent.
        server.listen(AccountServer.DEFAULT_PORT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        for (int i = 0; i < 100 && server.state().alertsPage("2001", 1).size() == 2; i++) {
            phone.waitFor(100);
        }
        assertEquals(context.getString(R.string.title_high_dosage), server.state().alertsPage("2001", 1).get(0).Subject);
    }
}
