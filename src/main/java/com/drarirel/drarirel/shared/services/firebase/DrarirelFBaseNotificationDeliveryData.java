package com.drarirel.drarirel.shared.services.firebase;

/**
 * Public field names become the keys stored under delivered_notifications by
 * confirmNotificationDelivery.
 */
public class DrarirelFBaseNotificationDeliveryData {
    public String   device;
    public String   device_id;
    public String   command;
    public String   time;
    public String   user;
}
