/*
 * Shows one dose reading: its time, its formatted value, a coloured map marker at the reading's
 * coordinates, and a place name. The host sets the values through the setters, and
 * onSaveInstanceState and onCreate carry them across recreation. Each onResume repeats three
 * steps. renderData fills the text views, the map callback drops the marker and moves the camera,
 * and a new GetReadingLocationTask starts a reverse-geocode request. That request stores the place
 * name in DrarirelDb, and renderUpdatedReadingLocation then reads the nearest cached name back
 * from the database into the title, so the title is filled the same way whether or not the request
 * succeeded.
 */
package com.drarirel.drarirel.shared.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.GeocodeResponse;
import com.drarirel.drarirel.api.GoogleAPI;
import com.drarirel.drarirel.api.GoogleAPIUtils;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shows one dose reading: its time, its formatted value, a map marker coloured by dosage, and a
 * place name from reverse geocoding that is cached in DrarirelDb. Configure it through the setters
 * before it is shown.
 */
public class DosageLocationFragment extends TaskedFragment {
    /**
     * Used as the log tag and as the prefix of every bundle key and of the child map fragment tag,
     * which keeps those keys distinct from other fragments' keys.
     */
    public static final String TAG = DosageLocationFragment.class.getSimpleName();

    private static final String PARCEL_KEY_LATITUDE = TAG + ".PARCEL_KEY_LATITUDE";
    private static final String PARCEL_KEY_LONGITUDE = TAG + ".PARCEL_KEY_LONGITUDE";
    /**
     * This key holds the display string formattedDosage, while PARCEL_KEY_DOSAGE_VALUE holds the
     * numeric dosage that picks the marker colour.
     */
    private static final String PARCEL_KEY_DOSAGE = TAG + ".PARCEL_KEY_DOSAGE";
    private static final String PARCEL_KEY_READ_TIME = TAG + ".PARCEL_KEY_READ_TIME";
    private static final String PARCEL_KEY_DOSAGE_VALUE = TAG + ".PARCEL_KEY_DOSAGE_VALUE";
    private static final String PARCEL_KEY_DATE_ONLY = TAG + ".PARCEL_KEY_DATE_ONLY";

    /**
     * Coordinates are kept as strings and only parsed when the map is ready. The "0" defaults make
     * an unconfigured fragment centre on 0,0 instead of failing to parse.
     */
    private String latitude = "0";
    private String longitude = "0";
    private Float dosage = 0f;
    private String formattedDosage = "";
    private Long readTime = new Long(0);
    private boolean dateOnly = false;

    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvReading;

    private SupportMapFragment supportMap;
    private static final String FRAGMENT_TAG_MAP = TAG + "Map";

    private int reverseGeoCounter;

    public DosageLocationFragment() {
        super();
    }

    /**
     * A null argument is ignored and the previous value or default is kept. The coordinate, dosage
     * and read-time setters all follow this rule.
     */
    public void setLatitude(String latitude) {
        if (latitude != null) {
            this.latitude = latitude;
        }
    }

    public void setLongitude(String longitude) {
        if (longitude != null) {
            this.longitude = longitude;
        }
    }

    public void setDosage(Float dosage) {
        if (dosage != null) {
            this.dosage = dosage;
        }
    }

    /**
     * Unlike the other setters, this one stores null as given, and renderData then shows the
     * default-name text in its place.
     */
    public void setFormattedDosage(String formattedDosage) {
        this.formattedDosage = formattedDosage;
    }

    public void setReadTime(Long readTime) {
        if (readTime != null) {
            this.readTime = readTime;
        }
    }

    public void setDateOnly(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored values replace anything the setters stored, so after recreation the fragment
        // shows what it showed before, without the host configuring it again.
        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");
            latitude = savedInstanceState.getString(PARCEL_KEY_LATITUDE);
            longitude = savedInstanceState.getString(PARCEL_KEY_LONGITUDE);
            formattedDosage = savedInstanceState.getString(PARCEL_KEY_DOSAGE);
            readTime = savedInstanceState.getLong(PARCEL_KEY_READ_TIME);
            dosage = savedInstanceState.getFloat(PARCEL_KEY_DOSAGE_VALUE);
            dateOnly = savedInstanceState.getBoolean(PARCEL_KEY_DATE_ONLY);
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dosage_location, null);

        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        tvTitle.setText(AppUtils.getStringFromResource(getContext(), R.string.loading_location, "Getting location..."));

        tvTime = (TextView) v.findViewById(R.id.tvTime);
        tvReading = (TextView) v.findViewById(R.id.tvReading);

        GoogleMapOptions options = new GoogleMapOptions();
        options.compassEnabled(false);
        options.zoomControlsEnabled(false);
        // A new map fragment is made on each view creation. replace swaps out any map already in
        // mapWrapper, so only one stays attached under FRAGMENT_TAG_MAP.
        supportMap = SupportMapFragment.newInstance(options);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mapWrapper, supportMap, FRAGMENT_TAG_MAP);
        ft.commit();

        v.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.pressBack(DosageLocationFragment.this);
            }
        });

        TextView tvTimeHint = (TextView) v.findViewById(R.id.tvTimeHint);
        TextView tvReadingHint = (TextView) v.findViewById(R.id.tvReadingHint);

        //==== typeface ====

        FontUtils.setTypeface(getContext(),
                new TextView[]{ tvTitle, tvTime, tvReading, tvTimeHint, tvReadingHint }, null, null);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        writeLog(TAG, "onSaveInstanceState");

        outState.putString(PARCEL_KEY_LATITUDE, latitude);
        outState.putString(PARCEL_KEY_LONGITUDE, longitude);
        outState.putString(PARCEL_KEY_DOSAGE, formattedDosage);
        outState.putLong(PARCEL_KEY_READ_TIME, readTime);
        outState.putFloat(PARCEL_KEY_DOSAGE_VALUE, dosage);
        outState.putBoolean(PARCEL_KEY_DATE_ONLY, dateOnly);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //==== render data ====

        renderData();

        // supportMap is set in onCreateView, so here it is null only if the view was never
        // created.
        if (supportMap != null) {
            supportMap.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    //==== drop marker and update cam ====

                    double lat = Double.parseDouble(latitude);
                    // Both coordinate strings must be numeric, because Double.parseDouble throws
                    // NumberFormatException for any other text.
                    double lng = Double.parseDouble(longitude);
                    LatLng position = new LatLng(lat, lng);
                    MarkerOptions markerOptions = new MarkerOptions();
                    // An anchor of 0.5, 0.5 puts the centre of the dot image, not its bottom edge,
                    // on the reading's position.
                    markerOptions.draggable(false)
                            .anchor(0.5f, 0.5f);
                    markerOptions.position(position);

                    // Dividing by 10 sets the bands: a dosage below 100 gives green, 100 up to
                    // 1000 gives orange, and 1000 or more gives red. For example, a dosage of 250
                    // gives a colorIndex of 25, which is orange.
                    double colorIndex = dosage.doubleValue() / 10;
                    if (colorIndex < 10) {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_green));
                    } else if (colorIndex >= 10 && colorIndex < 100) {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_orange));
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_red));
                    }

                    googleMap.addMarker(markerOptions);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(lat, lng))
                            .zoom(17)
                            .build();

                    // The camera is centred on the marker at zoom level 17, and the move is
                    // animated over 500 ms.
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                }
            });
        }

        //==== look up location ====

        GetReadingLocationTask getReadingLocationTask = new GetReadingLocationTask();
        // A fresh task is built on every resume, because an AsyncTask instance can be executed
        // only once.
        getReadingLocationTask.execute();
    }

    /**
     * The title comes from the database rather than from the geocode response. On failure it still
     * shows an earlier cached name near this point, or the "not available" label.
     */
    private void renderUpdatedReadingLocation(final String latitude, final String longitude) {
        if (isPaused) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        // The database read and the setText run through runOnUiThread, since tvTitle may only be
        // changed on the UI thread.
        AppUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                DrarirelDb db = DrarirelDb.getInstance(getContext());
                // Looks up the stored place nearest to the reading, passing 10.0 as the search
                // limit. The last argument is the text returned when no place is found.
                String title = db.getNearestLocation(latitude, longitude, 10.0,
                        AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));
                writeLog(TAG, "nearestLocation=" + title);
                tvTitle.setText(title);
            }
        });
    }

    /**
     * readTime holds seconds. It is scaled to milliseconds and formatted in UTC, not in the device
     * zone. For example, 86400 becomes 86,400,000 ms, one day after the epoch.
     */
    private void renderData() {
        String dateStr = AppUtils.getStringFromResource(getContext(), R.string.default_name, "N/A");
        if (readTime != null) {
            long millis = readTime * 1000L;
            // In dateOnly mode the hour, minute and AM/PM part is left out of the pattern.
            String dateFormat = dateOnly ? "MMM d, yyyy" : "MMM d, yyyy hh:mm a";
            dateStr = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), millis, dateFormat);
        }
        tvTime.setText(dateStr);

        if (formattedDosage != null) {
            tvReading.setText(formattedDosage);
        } else {
            tvReading.setText(AppUtils.getStringFromResource(getContext(), R.string.default_name, "N/A"));
        }
    }

    /**
     * The task runs no slow work itself. doInBackground only builds the Retrofit client and
     * enqueues the call, and the result arrives later in the Callback.
     */
    private class GetReadingLocationTask extends AsyncTask<Void, Void, Void> {
        private String baseUrl;

        public GetReadingLocationTask() {
            writeLog(TAG, "GetReadingLocationTask (" + latitude + ", " + longitude + ")");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread, so the title can be reset to the loading text
            // here before a new lookup.
            tvTitle.setText(AppUtils.getStringFromResource(getContext(), R.string.loading_location, "Getting location..."));
            // The base URL is read here, where the context is reached from the UI thread, and kept
            // for doInBackground.
            baseUrl = getContext().getString(R.string.google_maps_url);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // alternate between the two API keys on each lookup
            String currentKey = AppUtils.getStringFromResource(getContext(), R.string.google_maps_key_2, "YOUR_GOOGLE_MAPS_KEY_2");
            // With the counter at 0, the first lookup uses google_maps_key_2, the second uses
            // google_maps_key, and so on. The counter belongs to this fragment instance and is not
            // saved with the instance state.
            if (reverseGeoCounter % 2 > 0) {
                currentKey = AppUtils.getStringFromResource(getContext(), R.string.google_maps_key, "YOUR_GOOGLE_MAPS_KEY");
            }

            reverseGeoCounter++;

            //==== create a retrofit client ====

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            GoogleAPI service = retrofit.create(GoogleAPI.class);
            // The coordinates are sent as one "lat, lng" string, made from the same strings the
            // marker uses.
            Call<GeocodeResponse> call = service.reverseGeocode(latitude + ", " + longitude, currentKey);

            // enqueue returns at once, so doInBackground finishes before any response comes. The
            // pause and attach checks in the callback are needed because the fragment may have
            // left the screen by then.
            call.enqueue(new Callback<GeocodeResponse>() {
                @Override
                public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response) {
                    if (isPaused) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }

                    // The body is null when the response could not be turned into a
                    // GeocodeResponse. In that case nothing is saved, but the title is still
                    // refreshed from the database.
                    GeocodeResponse data = response.body();
                    if (data != null) {
                        writeLog(TAG, response.raw().request().url().toString());

                        //==== extract location name from response data ====

                        String name = GoogleAPIUtils.getLocationName(data, getContext().getString(R.string.label_location_not_available));

                        //==== update location in db ====

                        DrarirelDb db = DrarirelDb.getInstance(getContext());
                        // The lookup is saved before rendering, so the nearest-location query that
                        // follows can find this name.
                        db.saveGeoLookup(latitude, longitude, name);
                    }

                    renderUpdatedReadingLocation(latitude, longitude);
                }

                @Override
                public void onFailure(Call<GeocodeResponse> call, Throwable t) {
                    if (isPaused) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }

                    // A failed request skips the save but still replaces the loading text with
                    // whatever the database holds.
                    renderUpdatedReadingLocation(latitude, longitude);
                }
            });

            return null;
        }
    }
}
