/*
 * Stand-in for VisibleRegion of play-services-maps (see LatLng): the part of the world the map
 * view shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
