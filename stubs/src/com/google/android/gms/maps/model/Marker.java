/*
 * Stand-in for Marker of play-services-maps (see LatLng): a marker placed on a map, holding the
 * values of the options it was made from. It stays in the map's collection until remove().
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> shownOn;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float alpha;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;

    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.shownOn = shownOn;
        this.position = options.position;
        this.icon = options.icon;
        this.alpha = options.alpha;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.draggable = options.draggable;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
