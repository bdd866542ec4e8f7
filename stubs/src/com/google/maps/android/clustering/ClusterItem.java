/*
 * Stand-in for ClusterItem of android-maps-utils (com.google.maps.android), which builds on
 * play-services-maps and so cannot join this app either (see
 * com.google.android.gms.maps.model.LatLng). One thing placed on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
