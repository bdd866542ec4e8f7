/*
 * Stand-in for LocationCallback of play-services-location (see LocationServices): the app
 * overrides onLocationResult to hear each fix.
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
