/*
 * Plain request body naming a user and account along with a device token and device type.
 */
package com.drarirel.drarirel.api;

public class API2UpdateMobileRequestBody {
    public String User;
    public String Account;
    public String DeviceToken;
    public String DeviceType;
}
