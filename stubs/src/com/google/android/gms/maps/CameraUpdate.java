/*
 * Stand-in for CameraUpdate of play-services-maps (see model.LatLng): the camera position a move
 * ends at. Made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
