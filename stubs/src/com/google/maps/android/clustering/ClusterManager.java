/*
 * Stand-in for ClusterManager of android-maps-utils (see ClusterItem). cluster() groups the items
 * by their distance on screen at the map's current zoom and has the renderer redraw the groups.
 * Going through the items in the order added, each item not yet grouped starts a group at its own
 * position and takes in every later ungrouped item within CLUSTER_RADIUS_DP of it.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {

    private static final double CLUSTER_RADIUS_DP = 100.0;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        // The world is a Web Mercator square of 256 * 2^zoom dp, as on the map view.
        double world = 256.0 * Math.pow(2.0, map.getCameraPosition().zoom);
        int count = items.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            LatLng p = items.get(i).getPosition();
            x[i] = (p.longitude / 360.0 + 0.5) * world;
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            y[i] = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * world;
        }

        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        boolean[] grouped = new boolean[count];
        for (int i = 0; i < count; i++) {
            if (grouped[i]) {
                continue;
            }
            grouped[i] = true;
            List<T> members = new ArrayList<>();
            members.add(items.get(i));
            for (int j = i + 1; j < count; j++) {
                if (!grouped[j] && Math.hypot(x[j] - x[i], y[j] - y[i]) <= CLUSTER_RADIUS_DP) {
                    grouped[j] = true;
                    members.add(items.get(j));
                }
            }
            clusters.add(new StaticCluster<T>(items.get(i).getPosition(), members));
        }

        renderer.onClustersChanged(clusters);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items;

        StaticCluster(LatLng position, List<T> items) {
            this.position = position;
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
