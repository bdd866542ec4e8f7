package com.drarirel.drarirel.shared.services.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.GeocodeResponse;
import com.drarirel.drarirel.api.GoogleAPI;
import com.drarirel.drarirel.api.GoogleAPIUtils;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.UserLocation;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DrarirelLocationService
{
    /**
     * A move of at least this many meters does two things: it stops shouldDiscardLocation from
     * dropping the reading, and it makes shouldReverseGeoNewLocation request a new place name.
     */
    private static final float RENEW_DISTANCE_METERS = 1000.0f;
    /**
     * One hour in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000. A reading older than this relative
     * to prevLocation is never discarded.
     */
    private static final long LOCATION_LOCK_PERIOD = 1 * 60 * 60 * 1000;
    private static final String TAG = "DrarirelLocationService";

    private static volatile DrarirelLocationService instance = null;
    private Context context;
    private DrarirelLogger dLogger;
    private AppData appData;
    private Location prevLocation;
    private FusedLocationProviderClient locationClient;
    private boolean isUpdating;
    private boolean isPerformingReverseGeo;
    private GoogleAPI gapi;
    private int reverseGeoCounter;
    private HandlerThread handlerThread;
    private Handler handler;
    private String prevLocationName;

    /**
     * Posted on the background handler to retry startLocationUpdate after the pause while location
     * permission is missing.
     */
    private Runnable locationStarter = new Runnable()
    {
        @Override
        public void run()
        {
            startLocationUpdate();
        }
    };

    /**
     * A batched result can hold several fixes; only the most recent one is processed.
     */
    private LocationCallback locationCb = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            if (locationResult != null)
            {
                Location location = locationResult.getLastLocation();
                processLocation(location);
            }
        }
    };

    /**
     * Runs reverseGeo off the calling thread. The captured UserLocation and Location are the ones
     * current when the task was created.
     */
    private class ReverseGeoTask extends AsyncTask<Void, Void, Void>
    {
        private String caller;
        private UserLocation userLocation;
        private Location newLocation;

        ReverseGeoTask(String caller, UserLocation userLocation, Location newLocation)
        {
            this.caller = caller;
            this.userLocation = userLocation;
            this.newLocation = newLocation;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            reverseGeo(caller, userLocation, newLocation);

            return null;
        }
    }

    /**
     * Lazily creates the single instance. Until a non-null context has been passed once, this
     * returns null.
     */
    public static DrarirelLocationService getInstance(Context context)
    {
        if (instance == null && context != null)
        {
            synchronized (DrarirelLocationService.class)
            {
                if (instance == null)
                {
                    instance = new DrarirelLocationService(context);
                }
            }
        }

        return instance;
    }

    /**
     * Construction has side effects: it creates a HandlerThread, starts location updates
     * immediately and writes to the log.
     */
    private DrarirelLocationService(final Context context)
    {
        this.context = context;
        this.dLogger = DrarirelLogger.getInstance(context);
        this.appData = AppData.getInstance();
        this.setUpdating(false);
        this.isPerformingReverseGeo = false;

        // Setup FusedLocation API
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);

        // Setup Retrofit
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(context.getString(R.string.google_maps_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build();
        this.gapi = retrofit.create(GoogleAPI.class);

        // Background handler used to retry starting the location update later
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // prevLocationName starts as the default-location text and is replaced by a name already
        // stored in AppData. shouldReverseGeoNewLocation treats the default text as "no real name
        // yet".
        String defaultLocation = AppUtils.getStringFromResource(context, R.string.default_location, "N/A");
        prevLocationName = defaultLocation;
        UserLocation currentLocation = this.appData.getCurrenLocation();
        if (currentLocation != null)
        {
            String currLocationName = currentLocation.getLocationName();
            if (currLocationName != null) prevLocationName = currLocationName;
        }

        // Start location update
        this.startLocationUpdate();

        // Log initialization
        this.writeLog(TAG, "init");
    }

    /**
     * The flag is mirrored into shared preferences so that code outside this class can read
     * whether updates are active.
     */
    private void setUpdating(boolean isActive)
    {
        this.isUpdating = isActive;
        SharedPrefUtils.setLocationServiceActive(this.context, isActive);
    }

    /*******************************************************************************
     * This private method write the message to the debug log file
     ******************************************************************************/
    private void writeLog(String tag, String message)
    {
        if (this.dLogger != null)
        {
            this.dLogger.write(tag, message);
        }
    }

    // Start observing location changes
    @SuppressLint ("MissingPermission")
    private void startLocationUpdate()
    {
        // Exception, skip service initialization
        if (this.locationClient == null)
        {
            this.writeLog(TAG, "startLocationUpdate locationClient is null");
            return;
        }
        // Already starting location update, do not proceed,
        if (this.isUpdating) return;

        /*
        if Location permission has not been granted, then we need to pause the location service. Location service will be
        left in idle state for longer period as 'locationPause', then call startLocationUpdate recursively at the end of the
        pause. If the permission has been granted after pause, startLocationUpdate will then continue. If permission
        has not been granted, we will pause again and call startLocationUpdate until permission is granted.
        */
        if (!DeviceInfoUtil.areRequiredLocationPermissionsGranted(this.context))
        {
            this.writeLog(TAG, "startLocationUpdate permission has not been granted... do not start location update");

            // The stored pause is in seconds. Multiplying by 1000L gives milliseconds in long
            // arithmetic, so 300 becomes 300,000 ms. This path leaves isUpdating false, so the
            // retry runs the full check again.
            long locationPause = SharedPrefUtils.getLocationPause(this.context) * 1000L;
            writeLog(TAG, "pause=" + locationPause);

            // Schedule when to call locationStarter
            this.handler.postDelayed(locationStarter, locationPause);
            return;
        }

        this.writeLog(TAG, "startLocationUpdate");

        // Set before any request is made. From here on, further calls return early, so updates are
        // registered only once.
        this.setUpdating(true);

        // Send broadcast
        Intent intent = new Intent(LocationManagerBroadcast.SERVICE_CONNECT.getValue());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

        // Gets a last location asynchronously and processing it.
        this.locationClient.getLastLocation()
            .addOnSuccessListener(new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    // getLastLocation can deliver null, for example when no fix is cached yet.
                    // processLocation only logs that case.
                    processLocation(location);
                }
            });

        // Add location update listener to the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // With a null Looper the callback binds to the calling thread's Looper. Posting to the
        // main thread means locationCb runs on the main thread.
        mainHandler.post(new Runnable()
        {
            @SuppressLint ("MissingPermission")
            @Override
            public void run()
            {
                // To enable power saving and still receiving updates remotely, define the interval to delay between requesting updates,
                // define the fastest interval at which your app can handle location updates to minimize power usage by consuming updates only when they're actively initiated by the active interval.
                long locationActive = SharedPrefUtils.getLocationActive(context) * 1000L;
                long locationPause = SharedPrefUtils.getLocationPause(context) * 1000L;
                LocationRequest req = LocationRequest.create();
                // Both settings are stored in seconds. The active value becomes the normal
                // interval and the pause value becomes the fastest interval the app accepts.
                req.setInterval(locationActive);
                req.setFastestInterval(locationPause);
                // The provider sends no update until the device has moved at least 20 m.
                req.setSmallestDisplacement(20f);
                req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                try
                {
                    // Permission can be revoked between the check above and this call. That raises
                    // SecurityException, which is only logged here.
                    locationClient.requestLocationUpdates(req, locationCb, null);
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                    writeLog(TAG, "startLocationUpdate " + e.getLocalizedMessage());
                }
            }
        });
    }

    // Helper function to decide if we should discard the current location or not, return true if we want to discard
    // this location reading
    private boolean shouldDiscardLocation(Location currentLocation)
    {
        // Discard a missing location
        if (currentLocation == null || AppData.getInstance() == null)
        {
            this.writeLog(TAG, "shouldDiscardLocation true");
            return true;
        }

        if (this.prevLocation == null)
        {
            this.writeLog(TAG, "shouldDiscardLocation prevLocation is null");
            this.writeLog(TAG, "shouldDiscardLocation false");

            // If it is the first ever location, we don't discard un-used distance
            return false;
        }

        this.writeLog(TAG, "shouldDiscardLocation previous=(" + this.prevLocation.getLatitude() + ", " + this.prevLocation.getLongitude() + ")");

        // Get a distance between last used user location and current location
        LatLng current = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        LatLng prevLoc = new LatLng(this.prevLocation.getLatitude(), this.prevLocation.getLongitude());
        float distance = this.getDistance(current, prevLoc);

        this.writeLog(TAG, "shouldDiscardLocation distance=" + distance + ", distanceLimit=" + RENEW_DISTANCE_METERS);

        // Get current accuracy and prev accuracy
        float currentAccuracy = currentLocation.getAccuracy();
        float prevAccuracy = this.prevLocation.getAccuracy();
        // getAccuracy is a radius in meters, so a positive difference means the new reading is
        // less precise. Example: previous 20, current 80 gives 60.
        float accuracyDiff = currentAccuracy - prevAccuracy;

        float accuracyDiffLimit = SharedPrefUtils.getLocationAccuracyDiffLimit(this.context);

        this.writeLog(TAG, "shouldDiscardLocation prevAccuracy=" + prevAccuracy + ", currenAccuracy=" + currentAccuracy);
        this.writeLog(TAG, "shouldDiscardLocation accuracyDiff=" + accuracyDiff + ", accuracyDiffLimit=" + accuracyDiffLimit + ", distance=" + distance);

        // Keep the new location if it is far enough from the previous one, if its accuracy differs by at least
        // the configured limit, or if the lock period since the previous location has passed
        long currTime = System.currentTimeMillis();
        long timeDiff = currTime - this.prevLocation.getTime();
        // A previous timestamp in the future gives a negative gap. It is clamped to 0 so it cannot
        // count toward the lock period.
        if (timeDiff < 0) timeDiff = 0;

        this.writeLog(TAG, "shouldDiscardLocation prevTime=" + DateUtils.millisToString(this.prevLocation.getTime(), "yyyy/MM/dd HH:mm"));
        this.writeLog(TAG, "shouldDiscardLocation LOCATION_LOCK_PERIOD=" + DosageUtil.convertDuration(this.context, LOCATION_LOCK_PERIOD, true));
        this.writeLog(TAG, "shouldDiscardLocation currTime=" + DateUtils.millisToString(currTime, "yyyy/MM/dd HH:mm"));
        this.writeLog(TAG, "shouldDiscardLocation timeDiff=" + timeDiff + " (" + DosageUtil.convertDuration(this.context, timeDiff, true) + ")");
        // Example with a limit of 50: a 300 m move, an accuracy difference of 60 and a 20-minute
        // gap keeps the reading through the accuracy test alone.
        if (distance >= RENEW_DISTANCE_METERS || accuracyDiff >= accuracyDiffLimit || timeDiff > LOCATION_LOCK_PERIOD)
        {
            this.writeLog(TAG, "shouldDiscardLocation false");
            return false;
        }

        this.writeLog(TAG, "shouldDiscardLocation true");
        return true;
    }

    // Decide whether the new location needs a fresh reverse geocode
    private boolean shouldReverseGeoNewLocation(Location location)
    {
        if (location == null || AppData.getInstance() == null)
        {
            this.writeLog(TAG, "shouldReverseGeoNewLocation=false");
            return false;
        }

        // If it is the first ever location, then reverse geo this new location
        if (this.prevLocation == null)
        {
            this.writeLog(TAG, "shouldReverseGeoNewLocation=true");
            return true;
        }

        // Get a distance between this new location and the previous location
        LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng prevLocation = new LatLng(this.prevLocation.getLatitude(), this.prevLocation.getLongitude());
        float distance = this.getDistance(newLocation, prevLocation);

        this.writeLog(TAG, "shouldReverseGeoNewLocation distance=" + distance
                      + ", renewDistance=" + RENEW_DISTANCE_METERS + ", previous location name=" + this.prevLocationName);

        // Get current accuracy and prev accuracy
        float currentAccuracy = location.getAccuracy();
        float prevAccuracy = this.prevLocation.getAccuracy();
        // The sign is the reverse of shouldDiscardLocation. Previous 20 and current 75 give −55,
        // which meets the −50 test below.
        float accuracyDiff = prevAccuracy - currentAccuracy;

        this.writeLog(TAG, "shouldReverseGeoNewLocation prevAccuracy=" + prevAccuracy + ", currentAccuracy=" + currentAccuracy + ", accuracyDiff="
                      + accuracyDiff);

        // Determine if it is time to reverse geo the new location then
        if (distance >= RENEW_DISTANCE_METERS || this.prevLocationName.equalsIgnoreCase(context.getString(R.string.default_location))
            || accuracyDiff <= -50)
        {
            this.writeLog(TAG, "shouldReverseGeoNewLocation=true");
            return true;
        }

        this.writeLog(TAG, "shouldReverseGeoNewLocation=false");
        return false;
    }

    // Get distance between p1 and p2
    private float getDistance(LatLng p1, LatLng p2)
    {
        // distanceBetween writes the result in meters into element 0.
        float[] result = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, result);
        return result[0];
    }

    // Perform reverse geo if needed
    private void reverseGeo(final String caller, final UserLocation userLocation, final Location newLocation)
    {
        // Return if we are already performing RG
        if (this.isPerformingReverseGeo)
        {
            this.writeLog(TAG, caller + " reverseGeo already active");
            return;
        }

        // Start performing RG here
        this.writeLog(TAG, caller + " reverseGeo start");

        // Only one request runs at a time. Both Retrofit callbacks clear this flag, and a call
        // made while it is set is dropped, not queued.
        this.isPerformingReverseGeo = true;

        // Prepare parameters to send to Google Geocode API
        final String latitude = Double.toString(userLocation.getLatitude());
        final String longitude = Double.toString(userLocation.getLongitude());

        // Alternate between the two Maps API keys on each request
        String googleMapsKey2 = this.context.getString(R.string.google_maps_key_2);
        String googleMapsKey1 = this.context.getString(R.string.google_maps_key);

        // Even counter values use google_maps_key_2 and odd values use google_maps_key.
        final String googleMapsKey = (this.reverseGeoCounter % 2) > 0 ? googleMapsKey1 : googleMapsKey2;

        // Update current location name
        this.appData.getCurrenLocation().setLocationName(this.context.getString(R.string.loading_location));

        //reverseGeo
        Call<GeocodeResponse> call = gapi.reverseGeocode(latitude + "," + longitude, googleMapsKey);
        call.enqueue(new Callback<GeocodeResponse>()
        {
            @Override
            public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response)
            {
                // Reset isPerformingReverseGeo
                isPerformingReverseGeo = false;
                // Only a delivered response advances the counter, so after a failure the next
                // request uses the same key.
                reverseGeoCounter++;

                writeLog(TAG, "reverseGeocode success=" + response.raw().request().url());

                String defaultLocation = context.getString(R.string.default_location);
                String locationName = defaultLocation;
                GeocodeResponse geocodeResponse = response.body();
                // A response without a body leaves prevLocation and prevLocationName unchanged, so
                // the next reading is compared against the old reference again.
                if (geocodeResponse != null)
                {
                    locationName = GoogleAPIUtils.getLocationName(geocodeResponse, defaultLocation);
                    // When the response yields no usable name, the nearest stored location is
                    // looked up, with 10 passed as the lookup limit.
                    if (locationName.equalsIgnoreCase(defaultLocation))
                    {
                        locationName = DrarirelDb.getInstance(context).getNearestLocation(latitude, longitude, 10, defaultLocation);
                    }

                    writeLog(TAG, "locationName=" + locationName);

                    // Set previous location to have this new location
                    prevLocation = newLocation;
                    // Set previous location name to have this new location name
                    prevLocationName = locationName;

                    // Update the current location name
                    appData.getCurrenLocation().setLocationName(locationName);
                }
                else
                {
                    // Restore the previous name in place of the loading text
                    appData.getCurrenLocation().setLocationName(prevLocationName);
                }

                // Send broadcast
                Intent intent = new Intent(LocationManagerBroadcast.LOCATION_UPDATE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<GeocodeResponse> call, Throwable t)
            {
                // Reset state
                isPerformingReverseGeo = false;

                writeLog(TAG, "reverseGeocode failure");

                String defaultLocation = context.getString(R.string.default_location);
                String locationName = DrarirelDb.getInstance(context).getNearestLocation(latitude, longitude, 10, defaultLocation);

                writeLog(TAG, "locationName=" + locationName);

                // Set previous location name to have this new location name
                prevLocationName = locationName;

                // Update the current location name
                appData.getCurrenLocation().setLocationName(locationName);

                // Send broadcast
                Intent intent = new Intent(LocationManagerBroadcast.LOCATION_UPDATE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /*******************************************************************************
     * This public method determines if location services are enabled.
     *
     * @param context - The current app context.
     * @return - True if location is enabled, otherwise false.
     ******************************************************************************/
    public static boolean isLocationEnabled(Context context)
    {
        // From API 19 the LOCATION_MODE setting is read. If the setting is missing, the mode stays
        // 0, which is off, and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // This is a new method provided in API 19
            int locationMode = 0;
            try
            {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                                                      Settings.Secure.LOCATION_MODE);
            }
            catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
            }

            return (locationMode != 0);
        }
        else
        {
            // Before API 19, a null or empty provider list means location is disabled.
            String locationProvidersAllowed = Settings.Secure.getString(context.getContentResolver(),
                                                                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return !TextUtils.isEmpty(locationProvidersAllowed);
        }
    }

    // Logic to handle location object
    private void processLocation(Location newLocation)
    {
        if (newLocation != null)
        {
            float currentAccuracy = newLocation.getAccuracy();
            writeLog(TAG, "processLocation newLocation=(" + newLocation.getLatitude() + ", " + newLocation.getLongitude() + ")"
                          + ", accuracy=" + currentAccuracy);

            // Start discard logic, if return value equals true, then discard location
            // After discarding, we're done.
            if (this.prevLocation != null && shouldDiscardLocation(newLocation)) return;

            // Build a new UserLocation based on newLocation
            UserLocation nextUserLocation = new UserLocation(newLocation);
            nextUserLocation.setLocationName(this.prevLocationName);
            this.appData.setCurrenLocation(nextUserLocation);

            // Perform reverse geo if needed
            if (shouldReverseGeoNewLocation(newLocation))
            {
                // Start RG only when there is network connection available
                if (DeviceInfoUtil.hasNetworkConnection(this.context))
                {
                    // Perform reverse geo in background thread
                    new ReverseGeoTask("processLocation", nextUserLocation, newLocation).execute();
                }
                else
                {
                    this.writeLog(TAG, "processLocation ReverseGeoTask skipped because there is no network connection");
                }

                // Notify listeners of the location update
                Intent intent = new Intent(LocationManagerBroadcast.LOCATION_UPDATE.getValue());
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            }
        }
        else
        {
            this.writeLog(TAG, "processLocation location is null");
        }
    }
}
