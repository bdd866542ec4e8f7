/*
 * Stand-in for GoogleMap of play-services-maps (see model.LatLng). It keeps the markers added to
 * it, the camera position and the camera listener; the plain map view of SupportMapFragment draws
 * none of it. The camera starts over 0,0 at zoom 2.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
    private OnCameraChangeListener cameraChangeListener;
    private Runnable pendingMove;
    private CancelableCallback pendingCallback;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker from the map. */
    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /**
     * The camera arrives at the new position when the duration has passed; then the camera
     * listener hears of it and the callback, which may be null, finishes. A move started before
     * that cancels this one.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (pendingMove != null) {
            handler.removeCallbacks(pendingMove);
            pendingMove = null;
            if (pendingCallback != null) {
                CancelableCallback cancelled = pendingCallback;
                pendingCallback = null;
                cancelled.onCancel();
            }
        }
        pendingCallback = callback;
        pendingMove = new Runnable() {
            @Override
            public void run() {
                pendingMove = null;
                pendingCallback = null;
                cameraPosition = update.position;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(cameraPosition);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        handler.postDelayed(pendingMove, durationMs);
    }

    public Projection getProjection() {
        float density = mapView.getResources().getDisplayMetrics().density;
        return new Projection(cameraPosition, mapView.getWidth() / density, mapView.getHeight() / density);
    }
}
