/*
 * Does the setup common to the app's activities. Each onCreate fetches the AppData singleton and
 * merges in any AppData saved in the instance-state Bundle. It then fills in a default location
 * name and reloads the endpoint, read-interval and background-service settings from shared
 * preferences. Finally it takes the database and API clients and stores them in protected fields.
 * The paused flag records whether the activity is outside the onResume–onPause span.
 */
package com.drarirel.drarirel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.drarirel.drarirel.api.DrarirelAPI;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.GoogleAPI;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

/**
 * Base class for application's activities
 *
 */
public class BaseDrarirelActivity extends FragmentActivity {

    /**
     * Intent extra keys for the screen size. If an extra is missing, width or height stays 0.
     */
    public static String EXTRA_WIDTH = "width";
    public static String EXTRA_HEIGHT = "height";

    protected DrarirelLogger dLogger;
    protected String PARCEL_KEY_APPDATA;
    protected AppData appData;
    protected FragmentManager fm;
    protected int width;
    protected int height;
    protected DrarirelAPI api;
    protected DrarirelAPI2 api2;
    protected GoogleAPI gapi;
    protected DrarirelDb db;
    /**
     * Starts true, so the activity counts as paused until its first onResume.
     */
    protected boolean paused = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get DrarirelLogger instance
        dLogger = DrarirelLogger.getInstance(this);
        PARCEL_KEY_APPDATA = getString(R.string.parcel_key_appdata);
        appData = AppData.getInstance();
        appData.getConnectedDosimeter().setMessage(getString(R.string.label_scanning));
        // The restored state is merged before preferences are read, so the preference values set
        // below override the restored endpoint index and JWT flag.
        if (savedInstanceState != null) {
            AppData tempData = savedInstanceState.getParcelable(PARCEL_KEY_APPDATA);
            if (tempData != null) {
                appData.copy(tempData);
            }
        }
        // Covers both a null and an empty name, including those on a location restored from the
        // Bundle.
        if (appData.getCurrenLocation().getLocationName() == null ||
                appData.getCurrenLocation().getLocationName().length() == 0) {
            appData.getCurrenLocation().setLocationName(this.getString(R.string.default_location));
        }

        SharedPreferences prefs = getSharedPreferences(
                AppUtils.getStringFromResource(this, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"),
                Context.MODE_PRIVATE);
        // Init values from shared prefs
        appData.setEndpointIndex(prefs.getInt(SharedPrefKey.ENDPOINT_INDEX.getValue(), 0));
        // Taken from the resource array every time, replacing both the default and any parcelled
        // intervals.
        appData.setReadIntervals(getResources().getIntArray(R.array.dosimeter_sync_intervals));
        appData.setBgServicePriorityHigh(prefs.getBoolean(SharedPrefKey.BG_SERVICE_PRIORITY_HIGH.getValue(), true));
        appData.setBgServiceInterval(prefs.getLong(SharedPrefKey.BG_SERVICE_INTERVAL.getValue(), 4 * 60 * 1000l));
        appData.setUseJwtEndpoint(SharedPrefUtils.jwtEndpointOn(this.getApplicationContext()));


        db = DrarirelDb.getInstance(this);
        DrarirelApiWrapper apis = DrarirelApiWrapper.getInstance(this);
        api = apis.getApi();
        api2 = apis.getApi2();
        gapi = apis.getGapi();
        fm = getSupportFragmentManager();
        Intent intent = getIntent();
        width = intent.getIntExtra(EXTRA_WIDTH, 0);
        height= intent.getIntExtra(EXTRA_HEIGHT, 0);
        // setNavigationBarColor exists only from API 21 (Lollipop), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setup navigation bar
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_bg_nav_bar));
        }
    }
    protected void onPause() {
        super.onPause();
        paused = true;
    }
    protected void onResume() {
        super.onResume();
        paused = false;
    }
    /**
     * Does nothing while dLogger is null, as it is before onCreate runs.
     */
    public void writeLog(String label, String value) {
        if (dLogger != null) {
            dLogger.write(label, value);
        }
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public DrarirelAPI getApi() {
        return api;
    }
    public DrarirelAPI2 getApi2() { return api2; }
    public GoogleAPI getGoogleAPI() { return gapi; }

    /**
     * Rebuilds the wrapper's endpoints, then re-fetches api2 alone; api and gapi keep the
     * references taken in onCreate.
     */
    public void resetEndpoint() {
        DrarirelApiWrapper.getInstance(this).resetEndpoints(this);
        api2 = DrarirelApiWrapper.getInstance(this).getApi2();
    }
}
