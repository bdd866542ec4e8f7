/*
 * Names the broadcast actions a processor can send. getValue returns the suffix with a fixed
 * class-qualified prefix, so receivers should filter on that full string rather than on the enum
 * name.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public enum DrarirelBtProcessorBroadcast {
    UPDATE_DATA("UPDATE_DATA"),
    PREFERRED_DEVICE_DISCONNECTED("PREFERRED_DEVICE_DISCONNECTED"),
    CHANGED_PREFERRED("CHANGED_PREFERRED");

    private String value;

    DrarirelBtProcessorBroadcast(String value) {
        this.value = "com.mirion.drarirel.shared.services.bt.constants.DrarirelBtProcessorBroadcast." + value;
    }

    public String getValue() { return this.value; }
}
