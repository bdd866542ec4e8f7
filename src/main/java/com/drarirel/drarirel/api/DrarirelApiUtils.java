/*
 * Static helpers for API data: read the cookie header from a Retrofit response, build a display
 * name for an API2User, turn each reading's ReadTime seconds into DateMillis, and pick the
 * readings that fall inside a date range. setReadingTimeMillis has to run before
 * filterReadingsForRange, because the filter compares DateMillis, which stays 0 until it is set.
 */
package com.drarirel.drarirel.api;

import android.content.Context;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

import retrofit2.Response;

public class DrarirelApiUtils
{
    public static final String RESPONSE_HEADER_COOKIE = "Set-Cookie";

    private static final String TAG = DrarirelApiUtils.class.getSimpleName();

    /**
     * Headers.get returns only the last value for a name, so when headers exist the list holds
     * exactly one entry, and that entry is null if the response has no Set-Cookie header.
     */
    public static List<String> getCookies(Response response)
    {
        List<String> cookies = new ArrayList<>();

        Headers headers = response.headers();

        if (headers != null)
        {
            cookies.add(headers.get(RESPONSE_HEADER_COOKIE));
        }

        return cookies;
    }

    public static String getFullname(Context context, API2User user)
    {
        StringBuilder fullname = new StringBuilder("");

        if (user != null)
        {
            String[] fields = {
                    user.FirstName,
                    user.LastName,
                    user.Email
            };

            int i;

            // The loop stops one short of the end, so only FirstName and LastName are joined here,
            // separated by one space when both are non-empty; afterwards i equals 2 and indexes
            // Email.
            for (i = 0; i < (fields.length - 1); i++)
            {
                if ((fields[i] != null) && (fields[i].length() > 0))
                {
                    if (fullname.length() > 0)
                    {
                        fullname.append(" ");
                    }

                    fullname.append(fields[i]);
                }
            }

            // The email is used only when both names are empty; its text before the first '@' is
            // kept, so a local part "jo" gives "jo", and text with no '@' is used whole.
            if (fullname.length() == 0)
            {
                if ((fields[i] != null) && (fields[i].length() > 0))
                {
                    int indexOfAt = fields[i].indexOf('@');
                    if (indexOfAt > -1)
                    {
                        fullname.append(fields[i].substring(0, indexOfAt));
                    }
                    else
                    {
                        fullname.append(fields[i]);

                    }
                }
            }
        }

        // Reached for a null user or when every field is empty; "N/A" is the fallback passed along
        // with the string resource.
        if (fullname.length() == 0)
        {
            String defaultName = AppUtils.getStringFromResource(context,
                    R.string.default_name, "N/A");
            fullname.append(defaultName);
        }

        return fullname.toString();
    }

    public static void setReadingTimeMillis(List<DrarirelReading> readings)
    {
        if (readings != null)
        {
            for (int i = 0; i < readings.size(); i++)
            {
                String readingTimeString = readings.get(i).ReadTime;

                // Readings are changed in place; for example "1500" seconds becomes 1500000 ms,
                // and Long.parseLong throws NumberFormatException on non-integer text.
                if (readingTimeString != null)
                {
                    // ReadTime is in seconds
                    readings.get(i).DateMillis =
                            Long.parseLong(readingTimeString) * 1000L;
                }
            }
        }
    }

    public static List<DrarirelReading> filterReadingsForRange(ApiDateRange dateRange,
                                                             List<DrarirelReading> allReadings)
    {
        List<DrarirelReading> filteredList = new ArrayList<>();

        if (allReadings != null)
        {
            for (DrarirelReading reading : allReadings)
            {
                // Both bounds are inclusive; dateRange is dereferenced only when the list has
                // entries.
                if ((reading.DateMillis >= dateRange.getStart()) && (reading.DateMillis <= dateRange.getEnd()))
                {
                    // The copy lets callers change the results without touching the source list,
                    // but the copy constructor carries only ID through dayIndex.
                    filteredList.add(new DrarirelReading(reading));
                }
            }
        }

        return filteredList;
    }
}
