package com.drarirel.drarirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.drarirel.drarirel.api.PairDosimeterRequestBody;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Dosimeter;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
// A tall phone: the account's dosimeter and the pairing rows all show without scrolling.
@Config(qualifiers = "h720dp")
public class DevicesTest {
    private static final String ADDRESS = "C4:BE:84:00:70:07";
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        // A phone with Bluetooth LE switched on, location allowed, and a dosimeter lying next to it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);

        phone = new Phone();
        phone.launch();
    }

    private void login() {
        phone.logIn("alice@northside.example", "alice-pass1");
        // The app's first sync after the login.
        phone.waitFor(1500);
    }

    /** Alice's account gets dosimeter 100007 elsewhere; she pulls the Devices list to see it. */
    private void devicesWith100007() {
        login();
        server.state().pair("1001", "2001", "100007", "1.2.8", System.currentTimeMillis());
        phone.click("Devices");
        phone.pull("srLayout");
        phone.waitFor(2000);
    }

    /** Devices' advertisements (address, name, ...) reach the scans that are running in one sweep (Robolectric's
     *  scanner does not hand results to a scan without filters by itself). */
    private void advertise(String... addressesAndNames) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(addressesAndNames[i]);
            shadowOf(device).setName(addressesAndNames[i + 1]);
            ScanResult result = new ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        phone.settle();
    }

    /** Opens the pairing list, hears dosimeter 100008 and asks to pair it. */
    private void askToPair100008() {
        phone.click("Pair new dosimeter");
        phone.waitFor(1000);
        advertise("C4:BE:84:00:70:08", "Drarirel100008");
        phone.click("Serial Number 100008");
        phone.click("Yes");
        phone.waitFor(1000);
    }

    private void dosimeterAdvertises() {
        advertise(ADDRESS, "Drarirel100007");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pairAScannedDosimeterThenUnpairIt() {
        login();
        phone.click("Devices");
        phone.waitFor(1000);
        assertNull(phone.find("Serial No. 100007"));

        phone.click("Pair new dosimeter");
        phone.waitFor(1000);
        dosimeterAdvertises();
        phone.click("Serial Number 100007");
        phone.click("Yes");
        phone.waitFor(1500);

        assertNotNull(phone.texts().toString(), phone.find("Serial No. 100007"));
        assertEquals(ADDRESS, SharedPrefUtils.getPreferredDevice(phone.top()));
        assertNotNull(server.state().findDosimeter("100007"));

        phone.click("Serial No. 100007");
        phone.click("Unpair dosimeter");
        phone.click("Yes");
        phone.waitFor(1500);

        assertNull(phone.texts().toString(), phone.find("Serial No. 100007"));
        assertNull(server.state().findDosimeter("100007"));
        assertEquals("", SharedPrefUtils.getPreferredDevice(phone.top()));
    }

    @Test
    public void pairingListsOnlyDosimetersNotYetOnTheAccount() {
        login();
        phone.click("Devices");
        phone.click("Pair new dosimeter");
        phone.waitFor(1000);
        advertise(ADDRESS, "Drarirel100007", "C4:BE:84:00:70:08", "DRARIREL100008",
                "C4:BE:84:00:10:02", "Drarirel100002", // Bob's, on the same account
                "C4:BE:84:00:50:01", "Cradle5001", "C4:BE:84:00:99:99", "Kitchen scale");

        assertNotNull(phone.find("Serial Number 100007"));
        assertNotNull(phone.find("Serial Number 100008"));
        assertNull(phone.find("Serial Number 100002"));
        assertNull(phone.find("Serial Number 5001"));
        assertNull(phone.find("Serial Number Kitchen scale"));
    }

    @Test
    public void setAsDefaultNeedsTheDosimeterNearbyThenUpdatesItsFirmware() throws IOException {
        Dosimeter dosimeter = new Dosimeter("Drarirel", "100007", ADDRESS, "1.2.8");
        devicesWith100007();
        phone.click("Serial No. 100007");
        assertNull(phone.find("Update firmware"));

        phone.click("Set as default");
        assertNotNull(phone.find("Unable to find this dosimeter nearby"));
        phone.click("OK");
        phone.click("Back");

        dosimeter.advertise();
        phone.click("Serial No. 100007");
        phone.click("Set as default");
        phone.click("Yes");
        assertEquals(ADDRESS, SharedPrefUtils.getPreferredDevice(phone.top()));
        assertNotNull(phone.find("Default dosimeter"));

        // The default dosimeter gets a firmware row; the update is queued and waits for the dosimeter.
        phone.click("Update firmware");
        assertNotNull(phone.find("Do you wish to continue firmware update?"));
        phone.click("Yes");
        assertTrue(AppData.getInstance().getOadSet().contains(ADDRESS));
        assertNotNull(phone.find("Waiting for dosimeter..."));

        // The dosimeter, advertising, takes the app's connection and asks for the image; the link drops partway.
        advertiseUntil(dosimeter, () -> dosimeter.received > 0);
        assertTrue(dosimeter.received < 256);
        dosimeter.leave();
        phone.waitFor(300);
        assertNotNull(phone.find("Firmware update has failed, do you want to retry?"));

        // Retried, the update runs to its end (in 16-byte blocks): the dosimeter holds the app's newest image
        // and restarts with it, and the app queues the new version for the account's dosimeter record.
        phone.click("Yes");
        advertiseUntil(dosimeter, () -> dosimeter.image != null);
        phone.waitFor(300);
        assertTrue(phone.texts().toString(), phone.texts().stream().anyMatch(t -> t.contains("Update finished in") && !t.contains("%s")));
        assertArrayEquals(asset("firmware/dosimeter_1_2_9.bin"), dosimeter.image);
        PairDosimeterRequestBody update = SharedPrefUtils.getDosimeterUpdates(phone.top()).get(0);
        assertEquals("100007", update.DosimeterId);
        assertEquals("1.2.9", update.FwVersion);

        phone.click("Done");
        advertiseUntil(dosimeter, () -> phone.find("Firmware version 1.2.9") != null);
        assertNotNull(phone.find("Firmware version 1.2.9"));
        // DrarirelBtDosimeterDataUpdateService sends the queue to the server: first 90 s after it starts.
        for (int i = 0; i < 120 && !"1.2.9".equals(server.state().findDosimeter("100007").FwVersion); i++) {
            phone.waitFor(1000);
        }
        assertEquals("1.2.9", server.state().findDosimeter("100007").FwVersion);
    }

    /** The device advertises, as it does all the time it is in range, until the condition holds (10 s at most). */
    private void advertiseUntil(Dosimeter device, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            device.advertise();
            phone.waitFor(50);
        }
    }

    private static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aNearbyCradleTakesNewFirmware() throws IOException {
        // The phone's settings ask for the fast update (64-byte blocks).
        SharedPrefUtils.setOadFastAlgo(RuntimeEnvironment.getApplication(), true);
        Dosimeter cradle = new Dosimeter("Cradle", "5001", "C4:BE:84:00:50:01", "1.0.4");
        login();
        phone.click("Devices");
        phone.click("See nearby cradles");
        phone.waitFor(1000);
        cradle.advertise();
        phone.settle();

        phone.click("Serial No. 5001");
        assertNotNull(phone.find("Do you wish to continue firmware update?"));
        phone.click("Yes");
        assertTrue(AppData.getInstance().getOadSet().contains("C4:BE:84:00:50:01"));
        assertNotNull(phone.find("Waiting for cradle..."));

        advertiseUntil(cradle, () -> cradle.image != null);
        phone.waitFor(300);
        assertTrue(phone.texts().toString(), phone.texts().stream().anyMatch(t -> t.contains("Update finished in") && !t.contains("%s")));
        assertArrayEquals(asset("firmware/cradle_1_0_5.bin"), cradle.image);
    }

    @Test
    public void aDosimeterOnAnotherAccountIsNotPaired() {
        server.state().pair("1002", "2003", "100008", "1.2.8", System.currentTimeMillis());
        login();
        phone.click("Devices");
        askToPair100008();
        assertNotNull(phone.find("Serial Number 100008"));
        assertEquals("", SharedPrefUtils.getPreferredDevice(phone.top()));
    }

    @Test
    public void serverFailuresKeepTheDevicesAsTheyWere() {
        // Pairing comes first, while the scan that opening Devices started still runs (it stops after its active
        // period, and a dosimeter advertising in the pause that follows is not heard).
        server.state().pair("1001", "2001", "100007", "1.2.8", System.currentTimeMillis());
        login();
        phone.click("Devices");
        server.stop();

        askToPair100008();
        assertEquals("Failed to connect to /127.0.0.1:18080", ShadowToast.getTextOfLatestToast());
        assertNotNull(phone.find("Serial Number 100008"));
        assertEquals("", SharedPrefUtils.getPreferredDevice(phone.top()));

        ShadowToast.reset();
        phone.back();
        phone.click("Serial No. 100007");
        phone.click("Unpair dosimeter");
        phone.click("Yes");
        phone.waitFor(1000);
        assertEquals("Failed to connect to /127.0.0.1:18080", ShadowToast.getTextOfLatestToast());
        assertNotNull(phone.find("Unpair dosimeter"));
    }
}
