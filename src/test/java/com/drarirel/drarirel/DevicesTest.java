package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private static final String ADDRESS = "C4:BE:84:00:70:07";
    private AccountServer server;
    private ScanResult dosimeter;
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
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(app.getString(R.string.dosimeter_name) + "100007");
        dosimeter = new ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos());

        phone = new Phone();
        phone.launch();
        phone.type("username", "alice@northside.example");
        phone.type("password", "alice-pass1");
        phone.click("btnLogin");
        phone.waitFor(1500);
    }

    /** The dosimeter's advertisement reaches the scans that are running (Robolectric's scanner does not hand
     *  results to a scan without filters by itself). */
    private void dosimeterAdvertises() {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, dosimeter);
        }
        phone.settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pairAScannedDosimeterThenUnpairIt() {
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
}
