/*
 * Stand-in for FusedLocationProviderClient of play-services-location (see LocationServices). It
 * hands on to Android's LocationManager: updates are asked of its network provider, which gives the
 * balanced power accuracy the app asks for (Wi-Fi and cell towers), with the request's interval,
 * fastest interval and smallest displacement; each fix reaches the LocationCallback as a
 * LocationResult on the given looper, else on the main one. The last location is the network
 * provider's last known one, as a completed Task (play-services-tasks is the real package).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {

    private static final String PROVIDER = LocationManager.NETWORK_PROVIDER;

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(manager.getLastKnownLocation(PROVIDER));
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        android.location.LocationRequest asked = new android.location.LocationRequest.Builder(request.interval)
                .setMinUpdateIntervalMillis(request.fastestInterval)
                .setMinUpdateDistanceMeters(request.smallestDisplacement)
                .setQuality(request.priority)
                .build();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        manager.requestLocationUpdates(PROVIDER, asked, handler::post,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
    }
}
