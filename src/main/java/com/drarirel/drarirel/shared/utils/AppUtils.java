package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;

public final class AppUtils {

    /**
     * Returns the string for resId, or defaultText when there is no context or no such resource.
     */
    public static final String getStringFromResource(Context context, int resId, String defaultText) {
        if (context == null) {
            return defaultText;
        }
        try {
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return defaultText;
        }
    }

    /**
     * Removes the saved (encrypted) username and password and drops the cached login response, so
     * UserDataUtils no longer sees a logged in user.
     */
    public static final void clearUserCredentials(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"),
                Context.MODE_PRIVATE);
        sharedPref.edit()
                .remove(SharedPrefKey.USERNAME.getValue())
                .remove(SharedPrefKey.PASSWORD.getValue())
                .commit();

        AppData appData = AppData.getInstance();
        if (appData != null) {
            appData.setLoginResponse(null);
        }
    }

    /**
     * The versionName from the manifest, or an empty string when the package info is not found.
     */
    public static final String getVersionString(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo.versionName != null) {
                version = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Acts as the back button of the fragment's activity. Nothing happens while detached.
     */
    public static final void pressBack(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Runs the runnable on the UI thread of the fragment's activity. It is dropped while the
     * fragment is detached.
     */
    public static final void runOnUiThread(Fragment fragment, Runnable runnable) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
