package com.drarirel.drarirel.shared.utils;

/**
 * Latitude and longitude limits of a box around a point, in degrees. All four are 0.0 until set.
 */
public class BoundingArea {
    public double north;
    public double south;
    public double east;
    public double west;
}
