/*
 * Plain record with upper-case public fields for device, time, user and device id.
 */
package com.drarirel.drarirel.shared.services.firebase;

public class DrarirelFBaseDeliveryData {
    public String   DEVICE;
    public String   TIME;
    public String   USER;
    public String   DEVICE_ID;
}
