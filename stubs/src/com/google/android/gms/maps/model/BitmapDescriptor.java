/*
 * Stand-in for BitmapDescriptor of play-services-maps (see LatLng): a marker image, kept either as
 * a bitmap or as a drawable resource id. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
