package com.drarirel.drarirel.shared.utils;

import android.content.Context;

import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.TimezoneData;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date helpers. Formats are SimpleDateFormat patterns in the default locale. Report ranges keep
 * times shifted into the user's time zone and then read as UTC (see adjustTimeMillisInUserTimeZone).
 */
public final class DateUtils {

    private static final long MILLIS_IN_HOUR = 60L * 60L * 1000L;

    /**
     * Formats millis in the device's time zone.
     */
    public static final String millisToString(long millis, String format) {
        return millisToStringInTimezone(TimeZone.getDefault(), millis, format);
    }

    public static final String millisToStringInTimezone(TimeZone timeZone, long millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(millis));
    }

    /**
     * Formats millis in the logged in user's time zone (see getUserTimeZone).
     */
    public static final String millisToStrInUserTimezone(Context context, long millis, String format) {
        return millisToStringInTimezone(getUserTimeZone(context), millis, format);
    }

    /**
     * Shifts a GMT time by the user's time zone offset at that moment, so the result read as UTC
     * shows the user's wall clock. Example: 12:00 GMT for a user at GMT-5 gives 07:00 "UTC".
     */
    public static final long adjustTimeMillisInUserTimeZone(Context context, long gmtMillis) {
        TimeZone timeZone = getUserTimeZone(context);
        return gmtMillis + timeZone.getOffset(gmtMillis);
    }

    /**
     * Adds whole calendar days in the given time zone; days may be negative.
     */
    public static final long addDays(TimeZone timeZone, long millis, int days) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(millis);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /**
     * The whole month range (period 2) that is months away from the month holding millis;
     * months may be negative.
     */
    public static final ApiDateRange addMonth(TimeZone timeZone, long millis, int months) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(millis);
        calendar.add(Calendar.MONTH, months);
        return new ApiDateRange(timeZone, calendar.getTimeInMillis(), 2);
    }

    /**
     * The one-day range (period 0, UTC like every report range) holding millis.
     */
    public static final ApiDateRange getOneDayRange(long millis) {
        return new ApiDateRange(TimeZone.getTimeZone("UTC"), millis, 0);
    }

    /**
     * Server timestamps are whole epoch seconds as text, e.g. "1500000000" gives 1500000000000.
     * Text that is not a number throws NumberFormatException.
     */
    public static final long unixTimestampToMillis(String timestamp) {
        return Long.parseLong(timestamp) * 1000L;
    }

    /**
     * The time zone of the logged in user: the cached TimezoneData for LoginResponse.Timezone
     * (its id), by its zone name, or by its fixed hour offset when the name is not a known zone.
     * Without a user or cached data the device's time zone is used.
     */
    private static final TimeZone getUserTimeZone(Context context) {
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse != null && loginResponse.Timezone != null) {
            DrarirelDb db = DrarirelDb.getInstance(context);
            TimezoneData data = db != null ? db.getCachedTimezoneData(loginResponse.Timezone) : null;
            if (data != null) {
                if (data.PHPTimezoneValue != null) {
                    TimeZone timeZone = TimeZone.getTimeZone(data.PHPTimezoneValue);
                    // getTimeZone falls back to GMT for names it does not know
                    if (timeZone.getID().equals(data.PHPTimezoneValue)) {
                        return timeZone;
                    }
                }
                if (data.Offset != null) {
                    return new SimpleTimeZone(Math.round(data.Offset * MILLIS_IN_HOUR), data.Name != null ? data.Name : "");
                }
            }
        }
        return TimeZone.getDefault();
    }
}
