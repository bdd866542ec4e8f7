package com.drarirel.drarirel.shared.utils;

public class GeoUtils {

    private static final String TAG = "GeoUtils";


    /**
     * For a given lat/lon point, find lat/lon point a certain distance away, given an initial bearing
     *
     * @param lat
     * @param lon
     * @param dist Distance in meters
     * @param bearing In Degrees
     */
    private static EndPoint getEndpoint(double lat, double lon, double dist, double bearing) {

        EndPoint end = new EndPoint();

        double radius = 6371000; //meters
        double lat0 = Math.toRadians(lat);
        double lon0 = Math.toRadians(lon);
        double d = dist / radius; //angular distance covered on earth's surface
        double theta = Math.toRadians(bearing);

        double lat1 = Math.asin(Math.sin(lat0) * Math.cos(d) + Math.cos(lat0) * Math.sin(d) * Math.cos(theta));
        double lon1 = lon0 + Math.atan2(Math.sin(theta) * Math.sin(d) * Math.cos(lat0), Math.cos(d) - Math.sin(lat0) * Math.sin(lat1));

        //convert long to -180/+180
        lon1 = (lon1 + Math.PI) % (2 * Math.PI) - Math.PI;

        end.latitude = Math.toDegrees(lat1);
        end.longitude = Math.toDegrees(lon1);

        return end;
    }


    /**
     *
     * @param latitude
     * @param longitude
     * @param dist Distance in meters
     */
    public static final BoundingArea getBoundingArea(String latitude, String longitude, double dist) {

        BoundingArea bbox = new BoundingArea();
        double latD = Double.parseDouble(latitude);
        double lonD = Double.parseDouble(longitude);

        double radiusMeters = dist / 2.0;

        EndPoint northEP = getEndpoint(latD, lonD, radiusMeters, 0);
        EndPoint eastEP = getEndpoint(latD, lonD, radiusMeters, 90);
        EndPoint southEP = getEndpoint(latD, lonD, radiusMeters, 180);
        EndPoint westEP = getEndpoint(latD, lonD, radiusMeters, 270);

        bbox.north = northEP.latitude;
        bbox.south = southEP.latitude;
        bbox.east = eastEP.longitude;
        bbox.west = westEP.longitude;

        return bbox;
    }
}
