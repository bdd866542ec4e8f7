/*
 * Defines the action strings for local broadcasts about the location service, each built from one
 * fixed prefix followed by the constant's own name.
 */
package com.drarirel.drarirel.shared.services.location;

public enum LocationManagerBroadcast
{
    SERVICE_CONNECT("SERVICE_CONNECT"),
    SERVICE_CONNECT_FAILED("SERVICE_CONNECT_FAILED"),
    SERVICE_SUSPENDED("SERVICE_SUSPENDED"),
    SERVICE_DISCONNECT("SERVICE_DISCONNECT"),
    LOCATION_UPDATE("LOCATION_UPDATE");

    private String value = "com.mirion.drarirel.shared.services.location.LocationManagerBroadcast.";

    LocationManagerBroadcast(String value)
    {
        // The field initializer has already set the prefix, so this appends the name;
        // LOCATION_UPDATE ends in "LocationManagerBroadcast.LOCATION_UPDATE".
        this.value = this.value + value;
    }

    public String getValue()
    {
        return this.value;
    }
}
