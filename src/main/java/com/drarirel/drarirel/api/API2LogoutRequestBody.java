/*
 * Plain request body pairing a device ID with a device token.
 */
package com.drarirel.drarirel.api;

public class API2LogoutRequestBody {
    public String DeviceID;
    public String DeviceToken;
}
