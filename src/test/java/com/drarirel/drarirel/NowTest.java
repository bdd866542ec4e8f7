/*
 * Robolectric tests of the Now tab and of NowDataSimulator. A reading lives in AppData's connected
 * dosimeter, and each local UPDATE_DATA broadcast makes the tab redraw its values and background
 * band. The background is coloured only while a dosimeter is connected, Bluetooth is on and the
 * Now tab is shown. DosageUtil's band colours and unit formatting are checked on their own. The
 * phone is created but not launched in setUp, so tests can set preferences and the Bluetooth state
 * before the app starts.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.simulators.NowDataSimulator;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
    }

    @After
    public void tearDown() {
        // The simulator and the connected dosimeter are process-wide; leave neither to later tests.
        NowDataSimulator simulator = NowDataSimulator.getInstance(null);
        if (simulator != null) simulator.stop();
        AppData.getInstance().setConnectedDosimeter(new LocalDosimeterData(""));
        server.stop();
    }

    private void bluetooth(int state) {
        // Sets the default Bluetooth adapter's state through its Robolectric shadow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
    }

    private void login() {
        phone.launch();
        phone.logIn("alice@northside.example", "alice-pass1");
        // The wait is long enough for the post-login screen to offer the location question.
        waitUntil(() -> phone.find("No") != null);
        phone.click("No"); // to the location permission question
    }

    /** Waits for the app's background work (server, timers) up to five seconds. */
    private void waitUntil(BooleanSupplier condition) {
        // Polls at most 20 times, 250 ms apart. On timeout it returns quietly, and the assertions
        // that follow report the failure.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) phone.waitFor(250);
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private int background() {
        // The panel's background is read as a ColorDrawable. A value of 0 is fully transparent,
        // which the tests take as no band shown.
        return ((ColorDrawable) phone.top().findViewById(R.id.rlNowBgPanel).getBackground()).getColor();
    }

    private int color(int id) {
        // Resolves a colour resource to the int the panel would hold.
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void simulatedReadingsShowOnTheNowTab() {
        // Writes the simulate flag straight into the app's preference file before the app is
        // launched.
        app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE).edit()
                .putBoolean(SharedPrefKey.SIMULATE_NOW.getValue(), true).commit();
        bluetooth(BluetoothAdapter.STATE_ON);
        login();
        // The simulator's first reading comes a second after the tabs open.
        waitUntil(() -> background() != 0);

        assertTrue(phone.top() instanceof PhoneMainActivity);
        assertNotNull(phone.find("tvTab1Title"));
        LocalDosimeterData reading = AppData.getInstance().getConnectedDosimeter();
        assertTrue(reading.isConnected());
        // Simulated dose rates stay below 60, i.e. below 6 mrem/hour: the low band.
        assertEquals(color(R.color.dose_plot_low_transparent), background());
        // The rate shows as cdr / 10 with three decimals; for example, cdr 25 gives "2.500". The
        // cumulative dose shows as round(ccd * 10) / 100; ccd 12.345 gives round(123.45) = 123,
        // then 1.23, shown as "1.230 mrem".
        assertEquals(String.format(Locale.US, "%.3f", reading.getCdr() / 10), text(R.id.tvDoseRateValue));
        assertEquals("Low", text(R.id.tvDoseRateLevelValue));
        assertEquals(String.format(Locale.US, "%.3f mrem", Math.round(reading.getCcd() * 10) / 100.0),
                text(R.id.tvCumulativeDoseValue));
    }

    @Test
    public void backgroundPanelFollowsTheDoseBands() {
        bluetooth(BluetoothAdapter.STATE_ON);
        login();
        LocalDosimeterData dosimeter = AppData.getInstance().getConnectedDosimeter();
        // Marked connected by hand, so the panel reacts without the simulator running.
        dosimeter.setConnected(true);
        // The values sit on each side of the band edges: below 100 is low, 100 to 999.9 is medium,
        // and 1000 is high.
        double[] doses = {99.9, 100, 999.9, 1000};
        int[] colors = {R.color.dose_plot_low_transparent, R.color.dose_plot_medium_transparent,
                R.color.dose_plot_medium_transparent, R.color.dose_plot_high_transparent};
        for (int i = 0; i < doses.length; i++) {
            dosimeter.setCdr(doses[i]);
            update();
            assertEquals("dose " + doses[i], color(colors[i]), background());
        }

        // No colour without a connected dosimeter, nor with Bluetooth off, nor on another tab.
        dosimeter.setConnected(false);
        update();
        assertEquals(0, background());
        dosimeter.setConnected(true);
        bluetooth(BluetoothAdapter.STATE_OFF);
        update();
        assertEquals(0, background());
        bluetooth(BluetoothAdapter.STATE_ON);
        // Switching to another tab clears the colour.
        phone.click("Reports");
        assertEquals(0, background());
    }

    private void update() {
        // Sends the same action the Bluetooth processor broadcasts, then lets the receivers run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));
        phone.settle();
    }

    @Test
    public void doseBandsAndUnits() {
        assertEquals(color(R.color.dose_plot_low), DosageUtil.getColorForValue(app, 99.9));
        assertEquals(color(R.color.dose_plot_medium), DosageUtil.getColorForValue(app, 100));
        assertEquals(color(R.color.dose_plot_medium), DosageUtil.getColorForValue(app, 999.9));
        assertEquals(color(R.color.dose_plot_high), DosageUtil.getColorForValue(app, 1000));

        // In the default mrem unit a value is divided by ten: 25 shows as "2.500".
        assertEquals("2.500", DosageUtil.getFormattedNowDosage(app, 25));
        assertEquals("2.500", DosageUtil.getFormattedCumulativeDosage(app, 25));
        assertEquals("mrem/hour", DosageUtil.getDoseUnitPerHour(app));
        assertEquals("mrem", DosageUtil.getCumulativeDoseUnit(app));

        SharedPrefUtils.setDosageUnit(app, 1); // 1 mrem = 10 µSv
        assertEquals("25.000", DosageUtil.getFormattedNowDosage(app, 25));
        assertEquals("25.000", DosageUtil.getFormattedCumulativeDosage(app, 25));
        assertEquals("µSv/hour", DosageUtil.getDoseUnitPerHour(app));
        assertEquals("µSv", DosageUtil.getCumulativeDoseUnit(app));
        // The bands are on the dosimeter's own scale, whatever unit is shown.
        assertEquals(color(R.color.dose_plot_low), DosageUtil.getColorForValue(app, 99.9));
    }

    @Test
    public void simulatorPublishesOneReadingPerPeriodAndRestartsAfterStop() {
        // An array, so the anonymous receiver can increment the count.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));
        NowDataSimulator simulator = NowDataSimulator.getInstance(app);

        simulator.start();
        simulator.start(); // a second start keeps the one timer
        waitUntil(() -> broadcasts[0] > 0);
        // Exactly one broadcast arrives, so the doubled start did not add a second timer.
        assertEquals(1, broadcasts[0]);
        LocalDosimeterData reading = AppData.getInstance().getConnectedDosimeter();
        assertTrue(reading.isConnected());
        // Simulated rates fall in [0, 60) and cumulative doses in [0, 100).
        assertTrue(reading.getCdr() >= 0 && reading.getCdr() < 60);
        assertTrue(reading.getCcd() >= 0 && reading.getCcd() < 100);
        assertTrue(reading.getTimeFromLastChange() <= System.currentTimeMillis());

        simulator.stop();
        // After a stop, a new start publishes again.
        simulator.start();
        waitUntil(() -> broadcasts[0] > 1);
        assertEquals(2, broadcasts[0]);
    }
}
