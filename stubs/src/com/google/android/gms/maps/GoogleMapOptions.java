/*
 * Stand-in for GoogleMapOptions of play-services-maps (see model.LatLng for why the map classes
 * are local stand-ins). The plain map view draws no compass or zoom controls, so these settings
 * are only kept.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = true;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }
}
