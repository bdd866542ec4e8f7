/*
 * Robolectric tests of the More tab, run against a local account server that is started before
 * each test and stopped after it. Each test logs in a fixed test user, declines the location
 * prompt and opens More, then drives Settings, Debug Options, the help pages or About. Results are
 * checked in three places: the server's state (users, readings, dosimeters), the app's cached
 * login response and local database, and the app's shared preferences. Preferences that change the
 * menus are set before `openMore` so the screens are built with them.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.AccountState;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.fragments.DosageReviewFragment;
import com.drarirel.drarirel.shared.fragments.TimezoneSettingsFragment;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * The application context used to read and seed the app's preferences, resources and database.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        phone.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs alice in, declines the location prompt and opens the More tab. */
    private void openMore() {
        phone.logIn("alice@northside.example", "alice-pass1");
        // The app's first sync after the login.
        phone.waitFor(1500);
        phone.click("No");
        phone.click("More");
    }

    /**
     * Casts the view found under that id name to a TextView, so a view of another type fails with
     * a cast error.
     */
    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The list of the screen (fragment) with that tag; the More menu under it has the same id. */
    private ListView list(String tag) {
        // Looks the fragment up by tag in the top activity's support fragment manager. If no
        // fragment with that tag is shown, `f` is null and the next line throws.
        Fragment f = ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) f.getView().findViewById(R.id.listView);
    }

    /**
     * The server keys the test user by this id.
     */
    private AccountState.User alice() {
        return server.state().findUser("2001");
    }

    private List<AccountState.Reading> serverReadings() {
        // Takes the user's readings over the widest possible time range, so counts taken before
        // and after an action can be compared.
        return server.state().readings("2001", null, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Builds one stashed hourly record for the test user and account. The dose rate is set equal
     * to the dose.
     */
    private static HourlyRecordRequestBody record(String dosimeterId, String dateTime, double dose, String uuid) {
        HourlyRecordRequestBody r = new HourlyRecordRequestBody();
        r.DosimeterId = dosimeterId;
        r.User = "2001";
        r.Account = "1001";
        r.Dose = dose;
        r.DoseRate = dose;
        r.DateTime = dateTime;
        r.UUID = uuid;
        return r;
    }

    @Test
    public void nameSavedInSettingsReachesTheServerAndStays() {
        openMore();
        phone.click("Settings");
        // The email field is filled from the logged-in account.
        assertEquals("alice@northside.example", text("etEmail"));
        phone.type("etFirstName", "Alicia");
        phone.click("llSave");
        phone.waitFor(2000);

        // A save that succeeds reaches the server, the cached login response and the local
        // database alike. The server's time zone keeps its value because only the name changed.
        assertEquals("Alicia", alice().FirstName);
        assertEquals("7", alice().Timezone);
        assertEquals("Alicia", UserDataUtils.getLoginResponse(app).FirstName);
        assertEquals("Alicia", DrarirelDb.getInstance(app).getSavedUserData("alice@northside.example").FirstName);

        // Without the server nothing changes on the phone.
        server.stop();
        // The field changes on screen, but the cached login response keeps the name from the last
        // save the server accepted.
        phone.type("etFirstName", "Ally");
        phone.click("llSave");
        phone.waitFor(2000);
        assertEquals("Alicia", UserDataUtils.getLoginResponse(app).FirstName);
    }

    @Test
    public void timeZoneIsChosenFromTheServersList() {
        openMore();
        phone.click("Settings");
        // The label is the server's name for the user's stored time zone id.
        assertEquals("(GMT-08:00) Pacific Time (US & Canada)", text("tvTimeZone"));
        phone.click("rlTimeZone");
        ListView list = list(TimezoneSettingsFragment.TAG);
        // The picker lists every time zone the server offers.
        assertEquals(server.state().timezones().size(), list.getCount());

        // The filter ignores case: "tokyo" matches "(GMT+09:00) Tokyo" and leaves exactly one row.
        phone.type("etFilter", "tokyo");
        assertEquals(1, list.getCount());
        phone.click("(GMT+09:00) Tokyo");
        phone.waitFor(2000);

        // Picking a row saves its id on the server, in the cached login response and in the local
        // database, without a separate save tap.
        assertEquals("10", alice().Timezone);
        assertEquals("10", UserDataUtils.getLoginResponse(app).Timezone);
        assertEquals("10", DrarirelDb.getInstance(app).getSavedUserData("alice@northside.example").Timezone);
        // The filter field's hint shows the zone just chosen.
        assertEquals("(GMT+09:00) Tokyo", ((TextView) phone.find("etFilter")).getHint().toString());
        phone.back();
        assertEquals("(GMT+09:00) Tokyo", text("tvTimeZone"));
    }

    @Test
    public void doseUnitAndAlertLevelAreKeptOnThePhone() {
        // Set before login so the More menu is built with the Debug Options entry.
        SharedPrefUtils.setShowDebugOptions(app, true);
        openMore();
        phone.click("Settings");
        // The dose unit row stays hidden in Settings until it is switched on from Debug Options.
        assertNull(phone.find("rlDosageUnitPanel"));
        phone.back();

        phone.click("Debug Options");
        phone.click("tvShowDosageUnitToggle");
        phone.click("tvAlertLevel");
        // The Significant level sets the alert threshold to 100.
        phone.click("Significant");
        phone.click("OK");
        assertEquals("Alert whenever Significant dosage is detected", text("tvAlertLevel"));
        assertEquals(100.0, DosageUtil.getAlertWarningThreshhold(app), 0.0);
        phone.back();

        phone.click("Settings");
        assertEquals("mrem", text("tDosageUnitValue"));
        phone.click("tDosageUnitValue");
        phone.click("µSv");
        phone.click("OK");
        assertEquals("µSv", text("tDosageUnitValue"));
        // µSv is stored as unit 1, and conversion multiplies by ten: 2.5 gives 25.0.
        assertEquals(1, SharedPrefUtils.getDosageUnit(app));
        assertEquals(25.0, DosageUtil.getDosageConversion(app, 2.5), 1e-9);
    }

    @Test
    public void resetDoseRestartsTheDosimetersDoseOnTheServer() {
        // Shows the reset button in Settings.
        SharedPrefUtils.setShowResetDoseToggle(app, true);
        openMore();
        // Sets the dosimeter that the reset applies to.
        SharedPrefUtils.setPreferredDosimeterSerial(app, "100001");
        int before = serverReadings().size();
        phone.click("Settings");

        // Only the second endpoint takes resets.
        phone.click("btnResetDose");
        phone.waitFor(1500);
        // On the default endpoint, index 0, the app only shows the unavailable toast and the
        // server adds no reading.
        assertEquals(app.getString(R.string.dialog_message_endpoint_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(before, serverReadings().size());

        // Switches to the second endpoint, index 1.
        SharedPrefUtils.setEndpointIndex(app, 1);
        phone.click("btnResetDose");
        phone.waitFor(1500);
        List<AccountState.Reading> readings = serverReadings();
        assertEquals(before + 1, readings.size());
        // The reset is stored as one new reading flagged "1". The dosimeter's cumulative dose
        // restarts at zero from that reading's time.
        assertEquals("1", readings.get(before).DoseReset);
        AccountState.Dosimeter d = server.state().findDosimeter("100001");
        assertEquals(readings.get(before).DateTime, d.CumulativeStartDate);
        assertEquals(0.0, Double.parseDouble(d.CumulativeDose), 0.0);
    }

    @Test
    public void helpPagesOpenOnTheirAddressesAndAboutShowsTheVersion() {
        openMore();
        // Pairs each menu label with the name of the string resource holding its address; the
        // resource id is looked up by name at run time.
        String[][] pages = {{"FAQs", "url_faq"}, {"Help", "url_general"}, {"Learn about Drarirel", "url_experiences"}};
        for (String[] page : pages) {
            phone.click(page[0]);
            WebView web = (WebView) phone.find("webView");
            String url = app.getString(app.getResources().getIdentifier(page[1], "string", app.getPackageName()));
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            // Each help address points under /web/ on the local server's default port.
            assertTrue(url.startsWith("http://127.0.0.1:" + AccountServer.DEFAULT_PORT + "/web/"));
            // Tapping the bottom panel closes the page.
            phone.click("bottomPanel");
            assertNull(phone.find("webView"));
        }

        phone.click("About");
        // The version line is built from the build's version name.
        assertEquals("APP VERSION " + BuildConfig.VERSION_NAME, text("tvVersion"));
        phone.click("llBack");
        assertNull(phone.find("tvVersion"));
    }

    @Test
    public void reviewedHourlyDoseIsPushedToTheServer() {
        SharedPrefUtils.setShowDebugOptions(app, true);
        // Two records are stashed before login, so the review list finds them when it opens.
        SharedPrefUtils.saveHourlyDosageStash(app, new ArrayList<>(Arrays.asList(
                record("100001", "2026-12-16T09:00:00", 2.5, "rev-1"),
                record("100001", "2026-12-16T10:00:00", 3.25, "rev-2"))));
        int before = serverReadings().size();
        openMore();
        phone.click("Debug Options");
        phone.click("Dosage review");
        // The review list shows one row per stashed record.
        assertEquals(2, list(DosageReviewFragment.TAG).getCount());

        // Rows are labelled by their DateTime. Tapping a row opens its details, where the dose
        // appears as a JSON string.
        phone.click("2026-12-16T10:00:00");
        assertTrue(text("tvDosageDetails").contains("\"Dose\":\"3.25\""));
        phone.click("btnSendData");
        phone.waitFor(1500);

        // On success the server gains exactly the sent record, and the other record stays in the
        // stash.
        assertEquals("Success=true", ShadowToast.getTextOfLatestToast());
        List<AccountState.Reading> readings = serverReadings();
        assertEquals(before + 1, readings.size());
        assertEquals("rev-2", readings.get(readings.size() - 1).UUID);
        List<HourlyRecordRequestBody> stash = SharedPrefUtils.getHourlyDosagesStash(app);
        assertEquals(1, stash.size());
        assertEquals("rev-1", stash.get(0).UUID);

        phone.back();
        // After going back, the list is rebuilt from the shrunken stash.
        assertEquals(1, list(DosageReviewFragment.TAG).getCount());
    }

    @Test
    public void refusedDoseStaysForReviewAndJwtPushesAreSigned() {
        SharedPrefUtils.setShowDebugOptions(app, true);
        // The first record names a dosimeter the server does not link to this account.
        SharedPrefUtils.saveHourlyDosageStash(app, new ArrayList<>(Arrays.asList(
                record("DS999999", "2026-12-16T09:00:00", 2.5, "rev-x"),
                record("100001", "2026-12-16T10:00:00", 3.25, "rev-j"),
                record("100001", "2026-12-16T11:00:00", 1.0, "rev-d"))));
        int before = serverReadings().size();
        openMore();
        phone.click("Debug Options");
        phone.click("Dosage review");

        // A dosimeter of another account: the server refuses it and the record stays.
        phone.click("2026-12-16T09:00:00");
        phone.click("btnSendData");
        phone.waitFor(1500);
        // A refused push shows "Success=0" and keeps all three records.
        assertEquals("Success=0", ShadowToast.getTextOfLatestToast());
        assertEquals(3, SharedPrefUtils.getHourlyDosagesStash(app).size());
        phone.back();

        // Delete drops the shown record only.
        phone.click("2026-12-16T11:00:00");
        phone.click("btnDelete");
        assertEquals(2, list(DosageReviewFragment.TAG).getCount());
        // The records that remain keep their order.
        assertEquals("rev-x", SharedPrefUtils.getHourlyDosagesStash(app).get(0).UUID);
        assertEquals("rev-j", SharedPrefUtils.getHourlyDosagesStash(app).get(1).UUID);

        // With JWT on, the record goes signed with the user's key.
        SharedPrefUtils.setJwtEndpointOn(app, true);
        phone.click("2026-12-16T10:00:00");
        phone.click("btnSendData");
        phone.waitFor(1500);
        assertEquals("Success=true", ShadowToast.getTextOfLatestToast());
        // The signed push is stored under its UUID, and the stash drops it, leaving only the
        // refused record.
        assertEquals(before + 1, serverReadings().size());
        assertEquals("rev-j", serverReadings().get(before).UUID);
        assertEquals(1, SharedPrefUtils.getHourlyDosagesStash(app).size());
    }

    @Test
    public void debugOptionsTurnOffFromTheMoreTitle() {
        SharedPrefUtils.setShowDebugOptions(app, true);
        openMore();
        assertNotNull(phone.find("Debug Options"));

        // Away from the app and back first: the menu must still hear the change.
        phone.home();
        phone.reopen();
        // A long press on the More tab's title turns debug options off. `settle` lets the
        // resulting work finish before the checks.
        phone.find("tab5Title").performLongClick();
        phone.settle();
        assertFalse(SharedPrefUtils.showDebugOptions(app));
        assertEquals(app.getString(R.string.dialog_message_debug_options_disabled), ShadowToast.getTextOfLatestToast());
        // The menu is rebuilt without Debug Options, while the other entries stay.
        assertNull(phone.find("Debug Options"));
        assertNotNull(phone.find("Log Out"));
    }
}
