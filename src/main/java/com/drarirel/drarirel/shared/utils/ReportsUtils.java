/*
 * Stores one timestamp as the reference date for the day, week and month report periods of the
 * logged-in user, in the app's private shared preferences.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.LoginResponse;

public class ReportsUtils {


    public static final void setReferenceDateForAllPeriods(Context ctx, long millis) {

        LoginResponse Response = UserDataUtils.getLoginResponse(ctx);
        // Without a stored login there is no ID to key on, so nothing is written.
        if (Response == null || ctx == null) {
            return;
        }

        // The preferences file name comes from a string resource, with the given literal as
        // fallback.
        String key = AppUtils.getStringFromResource(ctx, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893");
        SharedPreferences sharedPref = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (sharedPref == null) {
            return;
        }

        String[] keys = new String[] {
                SharedPrefKey.REPORTS_DAY.getValue(),
                SharedPrefKey.REPORTS_WEEK.getValue(),
                SharedPrefKey.REPORTS_MONTH.getValue()
        };

        for (String each : keys) {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Keys are per user: the period key, an underscore and the login ID, so ID 42 gives
            // <day key>_42; each put is committed synchronously.
            editor.putLong(each + "_" + Response.ID, millis);
            editor.commit();
        }
    }

}
