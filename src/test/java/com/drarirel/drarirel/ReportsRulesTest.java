/*
 * Checks, under Robolectric and in UTC, the rules behind the reports screens. It covers how a
 * period index and an instant become a whole-day, week or month range, and how the database caches
 * readings, totals and reverse-geocoded place names. It also covers how a place name is picked
 * from geocode components, and how dose rates are scaled and shown in either unit. Ranges built
 * here feed the cache queries, so range bounds and cache contents are checked together. The dosage
 * test changes a shared preference and sets it back to unit 0 at its end.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.drarirel.drarirel.api.API2TotalsData;
import com.drarirel.drarirel.api.AddressComponent;
import com.drarirel.drarirel.api.DrarirelReading;
import com.drarirel.drarirel.api.GeocodeResponse;
import com.drarirel.drarirel.api.GoogleAPIUtils;
import com.drarirel.drarirel.api.ReverseGeoResult;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The rules the reports screens rest on: period ranges, the readings and geo caches, place names, units. */
@RunWith(RobolectricTestRunner.class)
public class ReportsRulesTest {
    /**
     * Every range and format here uses UTC, so the expected strings do not depend on the host's
     * time zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** 2026-12-15T08:00:00Z, a Tuesday. */
    private static final long DEC_15_8AM = 1797321600000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats with milliseconds, so an end bound shows as 23:59:59.999 instead of being hidden by
     * rounding to whole seconds.
     */
    private static String utc(long millis) {
        return DateUtils.millisToStringInTimezone(UTC, millis, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    @Test
    public void periodRangesCoverWholeDaysWeeksAndMonthsAndKeyTheirRequests() {
        // Period 0 is the day: an instant at 8 AM widens to midnight through the last millisecond
        // of the 15th.
        ApiDateRange day = new ApiDateRange(UTC, DEC_15_8AM, 0);
        assertEquals("2026-12-15 00:00:00.000", utc(day.getStart()));
        assertEquals("2026-12-15 23:59:59.999", utc(day.getEnd()));
        // The key the request and the stored totals share.
        assertEquals("261215", DateUtils.millisToStringInTimezone(UTC, day.getStart(), "yyMMdd"));

        // Period 1 is a Sunday-to-Saturday week: Tuesday the 15th lies in the week from Sunday the
        // 13th to Saturday the 19th.
        ApiDateRange week = new ApiDateRange(UTC, DEC_15_8AM, 1);
        assertEquals("2026-12-13 00:00:00.000", utc(week.getStart()));
        assertEquals("2026-12-19 23:59:59.999", utc(week.getEnd()));

        // Period 2 is the calendar month, from the 1st to the last millisecond of the 31st.
        ApiDateRange month = new ApiDateRange(UTC, DEC_15_8AM, 2);
        assertEquals("2026-12-01 00:00:00.000", utc(month.getStart()));
        assertEquals("2026-12-31 23:59:59.999", utc(month.getEnd()));

        // The arrows: a month on crosses the year, a month back from the 31st is all of November.
        ApiDateRange next = DateUtils.addMonth(UTC, month.getStart(), 1);
        assertEquals("2027-01-01 00:00:00.000", utc(next.getStart()));
        assertEquals("2027-01-31 23:59:59.999", utc(next.getEnd()));
        // Stepping back a month from the 31st lands in a 30-day month, and the range still covers
        // all of it.
        ApiDateRange previous = DateUtils.addMonth(UTC, month.getEnd(), -1);
        assertEquals("2026-11-01 00:00:00.000", utc(previous.getStart()));
        assertEquals("2026-11-30 23:59:59.999", utc(previous.getEnd()));
        // addDays shifts a plain instant and keeps its time of day: seven days back from 8 AM is 8
        // AM a week earlier.
        assertEquals("2026-12-08 08:00:00.000", utc(DateUtils.addDays(UTC, DEC_15_8AM, -7)));
    }

    /**
     * Sets only the fields the cache uses; times are epoch seconds held as strings, and ReadDate
     * may be null.
     */
    private static DrarirelReading reading(String id, String user, String readTime, String readDate, String rate) {
        DrarirelReading r = new DrarirelReading();
        r.ID = id;
        r.UserId = user;
        r.ReadTime = readTime;
        r.ReadDate = readDate;
        r.DoseRate = rate;
        return r;
    }

    @Test
    public void readingsCacheKeepsOneCopyPerReadingAndAnswersPerUserAndRange() {
        DrarirelDb db = DrarirelDb.getInstance(context);
        ApiDateRange day = new ApiDateRange(UTC, DEC_15_8AM, 0);
        // ReadTime is in seconds, so the range's millisecond start is divided by 1000.
        long start = day.getStart() / 1000;
        db.saveDailyReadings(Arrays.asList(
                reading("r2", "u7", Long.toString(start + 7200), null, "2"),
                reading("r1", "u7", Long.toString(start), Long.toString(start), "1"),
                reading("r3", "u7", Long.toString(start + 86400), null, "3"),
                reading("r4", "u8", Long.toString(start + 60), null, "4")));
        // Fetched again with a new value: it replaces the stored copy.
        db.saveDailyReadings(Arrays.asList(reading("r2", "u7", Long.toString(start + 7200), null, "5")));

        // r3 is exactly the next midnight, one millisecond past the day's end, and r4 belongs to
        // u8, so only r1 and r2 come back, oldest first.
        List<DrarirelReading> found = db.getDailyReadingsForUser("u7", day);
        assertEquals(2, found.size());
        assertEquals("r1", found.get(0).ID);
        assertEquals("r2", found.get(1).ID);
        assertEquals(5f, Float.parseFloat(found.get(1).DoseRate), 0f);
        // r2 was saved without ReadDate, yet its DateMillis is its ReadTime in milliseconds:
        // (start + 7200) * 1000.
        assertEquals((start + 7200) * 1000, found.get(1).DateMillis);
        // Each period has its own cache.
        assertEquals(0, db.getWeeklyReadingsForUser("u7", new ApiDateRange(UTC, DEC_15_8AM, 1)).size());

        // Totals are stored under the yyMMdd key of the period start, "261215" for this day.
        API2TotalsData totals = new API2TotalsData();
        totals.setAverage_dose_rate("1.5");
        totals.setMax_dose_rate("3.5");
        db.saveDailyTotals("261215", totals);
        assertEquals(1.5, Double.parseDouble(db.getDailyTotals("261215").getAverage_dose_rate()), 0);
        // Daily and weekly totals are kept apart even under an equal key.
        assertNull(db.getWeeklyTotals("261215"));
        // An answer without totals leaves none behind.
        db.saveDailyTotals("261215", null);
        assertNull(db.getDailyTotals("261215"));

        // Clearing is per user: u7's readings go, while u8's one reading of the day stays.
        db.clearReadingsCache("u7");
        assertEquals(0, db.getDailyReadingsForUser("u7", day).size());
        assertEquals(1, db.getDailyReadingsForUser("u8", day).size());
    }

    @Test
    public void geoCacheNamesOnlyPlacesWithinTheGivenDistance() {
        DrarirelDb db = DrarirelDb.getInstance(context);
        db.saveGeoLookup("10.0", "20.0", "Far");
        db.saveGeoLookup("10.00002", "20.0", "Near");
        // 0.00002 degrees of latitude is about 2 m; 0.0001 about 11 m.
        assertEquals("Near", db.getNearestLocation("10.00003", "20.0", 10.0, null));
        // 9.99999 is about 1 m from Far and about 3 m from Near, so Far is named.
        assertEquals("Far", db.getNearestLocation("9.99999", "20.0", 10.0, null));
        // Shifted 0.0001 on both axes, the point is roughly 14 m from Near and 16 m from Far, both
        // past the 10 m limit, so null comes back.
        assertNull(db.getNearestLocation("10.0001", "20.0001", 10.0, null));
        // A save at coordinates already stored makes the new name the one returned there.
        db.saveGeoLookup("10.0", "20.0", "Renamed");
        assertEquals("Renamed", db.getNearestLocation("10.0", "20.0", 10.0, null));
    }

    private static AddressComponent component(String name, String... types) {
        AddressComponent c = new AddressComponent();
        c.long_name = name;
        c.types = Arrays.asList(types);
        return c;
    }

    /**
     * Wraps the components in one result under the given status; with no components the list is
     * empty.
     */
    private static GeocodeResponse geocode(String status, AddressComponent... components) {
        ReverseGeoResult result = new ReverseGeoResult();
        result.address_components = Arrays.asList(components);
        GeocodeResponse response = new GeocodeResponse();
        response.status = status;
        response.results = Arrays.asList(result);
        return response;
    }

    @Test
    public void placeNameIsTheMostSpecificComponent() {
        // A locality wins over the state and country listed before it, so list order does not
        // decide.
        assertEquals("Portland", GoogleAPIUtils.getLocationName(geocode("OK",
                component("United States", "country", "political"),
                component("Oregon", "administrative_area_level_1", "political"),
                component("Portland", "locality", "political")), "none"));
        // With no locality, postal_town wins over both administrative levels.
        assertEquals("Camden", GoogleAPIUtils.getLocationName(geocode("OK",
                component("England", "administrative_area_level_1", "political"),
                component("Camden", "postal_town"),
                component("Greater London", "administrative_area_level_2")), "none"));
        // With only a country present, the country name is used.
        assertEquals("United States", GoogleAPIUtils.getLocationName(geocode("OK",
                component("United States", "country", "political")), "none"));
        // A status other than OK returns the caller's default.
        assertEquals("none", GoogleAPIUtils.getLocationName(geocode("ZERO_RESULTS"), "none"));
    }

    @Test
    public void dosesShowInTheChosenUnit() {
        // Rates come in tenths of mrem/hr.
        float rate = DosageUtil.adjustDosage(18.3333f);
        assertEquals(1.833f, rate, 0f);
        // Unit 0 is mrem: rates keep their value, and cumulative doses are divided by ten, so 17.5
        // shows as 1.750 mrem.
        SharedPrefUtils.setDosageUnit(context, 0);
        assertEquals("1.833", DosageUtil.formatDosage(context, rate));
        assertEquals("1.833 mrem/hr", DosageUtil.getFormattedDosage(context, rate));
        assertEquals("1.750", DosageUtil.getFormattedCumulativeDosage(context, 17.5));
        assertEquals("mrem", DosageUtil.getCumulativeDoseUnit(context));

        // Unit 1 is µSv, ten per mrem: 1.833 mrem/hr shows as 18.330 µSv/h, and the cumulative
        // 17.5 as 17.500 µSv.
        SharedPrefUtils.setDosageUnit(context, 1);
        assertEquals("18.330 µSv/h", DosageUtil.getFormattedDosage(context, rate));
        assertEquals("17.500", DosageUtil.getFormattedCumulativeDosage(context, 17.5));
        assertEquals("µSv", DosageUtil.getCumulativeDoseUnit(context));
        SharedPrefUtils.setDosageUnit(context, 0);
    }
}
