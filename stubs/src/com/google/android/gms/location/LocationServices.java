/*
 * Stand-in for LocationServices of play-services-location, whose fused location provider talks to
 * the Play services program on a device; this host has none. The client it gives hands on to
 * Android's own LocationManager (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
