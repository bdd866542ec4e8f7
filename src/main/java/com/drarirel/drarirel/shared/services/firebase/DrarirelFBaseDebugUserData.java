/*
 * Plain record stored under debug_users by updateDeviceToken; its public field names become the
 * database keys.
 */
package com.drarirel.drarirel.shared.services.firebase;

public class DrarirelFBaseDebugUserData {
    public String   device;
    public String   token;
    public String   time;
    public String   user;
    public String   device_id;
    public String   app_version;
}
