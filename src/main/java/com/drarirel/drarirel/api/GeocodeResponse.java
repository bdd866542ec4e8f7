/*
 * Geocoding reply: the result list plus a status that GoogleAPIUtils checks for "OK".
 */
package com.drarirel.drarirel.api;

import java.util.List;

public class GeocodeResponse
{
    public List<ReverseGeoResult> results;

    public String status;
}
