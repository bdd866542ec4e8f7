package com.drarirel.drarirel.shared.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.fragments.models.FwVersion;

/**
 * Facts about the phone: identity, network, location permissions and battery state.
 */
public final class DeviceInfoUtil {

    private static final String KEY_IS_CHARGING = "IS_CHARGING";

    // Fine and coarse location are requested and checked together
    private static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
    }

    /**
     * The Android ID of this device (Settings.Secure.ANDROID_ID).
     */
    public static final String getDeviceId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G960F". A model that already starts with the
     * manufacturer is returned as it is.
     */
    public static final String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static final boolean hasNetworkConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static final boolean areRequiredLocationPermissionsGranted(final Context context) {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for fine and coarse location in one request. The result comes back to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static final void showMergedLocationPermission(final Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
    }

    /**
     * Compares major, then minor, then revision. Negative when first is older than second, 0
     * when equal, positive when newer: 1.2.10 against 1.2.9 is positive.
     */
    public static final int compareFwVersion(final FwVersion first, final FwVersion second) {
        int result = Integer.compare(first.getMajor(), second.getMajor());
        if (result == 0) {
            result = Integer.compare(first.getMinor(), second.getMinor());
        }
        if (result == 0) {
            result = Integer.compare(first.getRevision(), second.getRevision());
        }
        return result;
    }

    /**
     * Raw battery level from ACTION_BATTERY_CHANGED (EXTRA_LEVEL).
     */
    public static final void setPhoneBatteryLevel(final Context context, final int level) {
        getPrefs(context).edit().putInt(SharedPrefKey.BATTERY_LEVEL_PHONE.getValue(), level).commit();
    }

    public static final void setIsCharging(final Context context, final boolean isCharging) {
        getPrefs(context).edit().putBoolean(KEY_IS_CHARGING, isCharging).commit();
    }
}
