/*
 * Stand-in for LatLng of play-services-maps. The served play-services-maps 17 is built on androidx
 * (its SupportMapFragment cannot join this support-library app) and its renderer needs Google's
 * servers, so the map classes here are plain local stand-ins. A point in degrees: latitude kept
 * within -90..90, longitude wrapped into -180..180.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= -180.0 && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
