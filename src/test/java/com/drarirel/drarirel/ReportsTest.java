package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drarirel.drarirel.api.DrarirelReading;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.AccountState;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        // A fresh start of the app: its state object outlives a test in this host, a process does not.
        AppData appData = AppData.getInstance();
        appData.setReportsDateRange(new ApiDateRange(TimeZone.getTimeZone("UTC")));
        appData.setReportsDosageTab(0);
        appData.setContactIndex(0);
        phone.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private void restart() {
        phone.top().finish();
        phone.settle();
        phone.launch();
    }

    /** A dose the dosimeter pushed to the server at the given hour of day (UTC). */
    private void push(String userId, String dosimeter, LocalDate day, int hour, String rate, String max, String lat, String lng) {
        JsonObject body = new JsonObject();
        body.addProperty("DosimeterId", dosimeter);
        body.addProperty("DateTime", day + "T" + String.format("%02d", hour) + ":00:00");
        body.addProperty("Dose", rate);
        body.addProperty("DoseRate", rate);
        body.addProperty("MaxDoseRate", max);
        if (lat != null) {
            body.addProperty("Latitude", lat);
            body.addProperty("Longitude", lng);
        }
        AccountState state = server.state();
        assertEquals("true", state.pushReading(state.findUser(userId), body).success);
    }

    /** The server's readings and totals of the user from the first day up to the next one. */
    private void assertShowsServerPeriod(String userId, LocalDate first, LocalDate next) {
        AppData appData = AppData.getInstance();
        DrarirelDb db = DrarirelDb.getInstance(phone.top());
        List<DrarirelReading> stored = appData.getReportsPeriod() == 0
                ? db.getDailyReadingsForUser(userId, appData.getReportsDateRange())
                : appData.getReportsPeriod() == 1
                ? db.getWeeklyReadingsForUser(userId, appData.getReportsDateRange())
                : db.getMonthlyReadingsForUser(userId, appData.getReportsDateRange());
        List<AccountState.Reading> held = server.state().readings(userId, null,
                first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                next.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        JsonObject totals = AccountState.totalsJson(held);
        assertEquals(held.size(), stored.size());
        // Rates come in tenths of mrem/hr and show in mrem/hr.
        assertEquals(String.format("%.3f", totals.get("average_dose_rate").getAsDouble() / 10), text("tvAverageDoseRate"));
        assertEquals(String.format("%.3f", totals.get("max_dose_rate").getAsDouble() / 10), text("tvMaxDoseRate"));
    }

    @Test
    public void reportsShowTheServersReadingsPerPeriodAndUserAndTheirPlace() {
        LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC).toLocalDate();
        push("2001", "100001", today, 0, "4", "6", "47.6062", "-122.3321");
        push("2001", "100001", today, 1, "8", "9", null, null);
        push("2002", "100002", today, 0, "30", "40", null, null);

        phone.logIn("alice@northside.example", "alice-pass1");
        phone.waitFor(1500);
        // The started app syncs the account's users; the user filter lists them from the next start.
        restart();
        phone.waitFor(1000);
        restart();
        if (phone.find("No") != null) phone.click("No");

        phone.click("Reports");
        phone.waitFor(1500);
        // The day: the newest reading is picked.
        assertShowsServerPeriod("2001", today, today.plusDays(1));
        assertEquals("0.800", text("tvDoseRate"));
        assertEquals("0.900", text("tvPeriodMaxDoseRate"));
        assertEquals("01:00 AM", text("tvTimeRead"));

        phone.click("WEEKLY");
        phone.waitFor(1500);
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        assertShowsServerPeriod("2001", sunday, sunday.plusDays(7));

        phone.click("MONTHLY");
        phone.waitFor(1500);
        assertShowsServerPeriod("2001", today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1));

        phone.click("Alice Walker");
        phone.click("Bob Chen");
        phone.waitFor(1500);
        assertShowsServerPeriod("2002", today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1));
        assertEquals("3.000", text("tvDoseRate"));

        phone.click("Bob Chen");
        phone.click("Alice Walker");
        // Her cached readings show first with the oldest selected, which makes that reading's day the
        // one every period opens on, until her fetched readings select the newest.
        phone.waitFor(1500);
        phone.click("DAILY");
        phone.waitFor(1500);
        assertShowsServerPeriod("2001", today, today.plusDays(1));
        // The first point of the day is the reading taken in Seattle.
        phone.touch("chart", 0f, 0.5f);
        phone.waitFor(1000);
        assertEquals("0.400", text("tvDoseRate"));
        assertEquals("Seattle", text("tvLocation"));

        phone.click("tvLocation");
        phone.waitFor(1000);
        assertEquals("Seattle", text("tvTitle"));
        assertEquals("0.400 mrem/hr", text("tvReading"));
        assertTrue(text("tvTime").endsWith("12:00 AM"));

        // The cumulative dose tab: the newest reading's dose summed since the dosimeter's reset.
        phone.back();
        phone.click("Cumulative Dose");
        phone.waitFor(1500);
        List<AccountState.Reading> held = server.state().readings("2001", null,
                today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), Long.MAX_VALUE);
        double cumulative = Double.parseDouble(held.get(held.size() - 1).CumulativeDose);
        assertEquals(String.format("%.3f", cumulative / 10), text("tvDoseRate"));
    }

    @Test
    public void aPlaceOpensOnlyForAReadingWithCoordinates() {
        LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC).toLocalDate();
        push("2001", "100001", today, 0, "4", "6", null, null);
        phone.logIn("alice@northside.example", "alice-pass1");
        // The app's first sync after the login.
        phone.waitFor(2000);
        if (phone.find("No") != null) phone.click("No");
        phone.click("Reports");
        phone.waitFor(1500);
        assertEquals("0.400", text("tvDoseRate"));
        phone.click("tvLocation");
        assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
        assertNull(phone.find("tvTitle"));

        // The day before holds no readings.
        phone.click("angleLeft");
        phone.waitFor(1500);
        assertEquals("---", text("tvDoseRate"));
        phone.click("tvLocation");
        assertEquals(phone.top().getString(R.string.dialog_message_no_readings), ShadowToast.getTextOfLatestToast());
        assertNull(phone.find("tvTitle"));
    }
}
