package com.drarirel.drarirel.shared.utils;

/**
 * Holds a latitude and longitude pair. Both fields are 0.0 until they are set.
 */
public class EndPoint {
    public double latitude;
    public double longitude;
}
