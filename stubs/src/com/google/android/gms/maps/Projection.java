/*
 * Stand-in for Projection of play-services-maps (see model.LatLng): what part of the world the map
 * view shows for the camera at the time it was taken. The world is a Web Mercator square of
 * 256 * 2^zoom dp; the view's size in dp, centred on the camera target, cuts the visible box out
 * of it. A view not yet laid out shows only the target point.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        double world = worldSize(camera.zoom);
        double cx = toX(camera.target, world);
        double cy = toY(camera.target, world);
        double top = Math.max(0.0, cy - heightDp / 2.0);
        double bottom = Math.min(world, cy + heightDp / 2.0);
        double west;
        double east;
        if (widthDp >= world) {
            west = -180.0;
            east = 180.0;
        } else {
            west = toLongitude(cx - widthDp / 2.0, world);
            east = toLongitude(cx + widthDp / 2.0, world);
        }
        visibleRegion = new VisibleRegion(new LatLngBounds(
                new LatLng(toLatitude(bottom, world), west),
                new LatLng(toLatitude(top, world), east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double toX(LatLng point, double world) {
        return (point.longitude / 360.0 + 0.5) * world;
    }

    static double toY(LatLng point, double world) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        // The poles themselves lie at infinity; keep them just inside the square.
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * world;
    }

    private static double toLongitude(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    private static double toLatitude(double y, double world) {
        double n = Math.PI * (1.0 - 2.0 * y / world);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
