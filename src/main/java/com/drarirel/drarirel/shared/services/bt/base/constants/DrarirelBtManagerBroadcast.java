/*
 * Names the broadcast actions the manager can send. Each action string is built by adding a fixed
 * class-qualified prefix to a suffix.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public enum DrarirelBtManagerBroadcast {

    DOSIMETER_LIST_CHANGE("DOSIMETER_LIST_CHANGE"),
    BT_SCAN_STATE_CHANGE("BT_SCAN_STATE_CHANGE"),
    /**
     * The suffix here is BT_MESSAGE, not the constant's own name, so receivers must match on
     * getValue() and not on name(). The full value ends in .BT_MESSAGE.
     */
    BT_MESSAGE_SENT("BT_MESSAGE"),
    ACCOUNT_DOSIMETERS_EMPTY("ACCOUNT_DOSIMETERS_EMPTY"),
    ADAPTER_SCAN_FAILING("ADAPTER_SCAN_FAILING"),
    DOSIMETER_NOT_IN_RANGE("DOSIMETER_NOT_IN_RANGE"),
    DOSIMETER_NO_HOURLY_RECORD("DOSIMETER_NO_HOURLY_RECORD");

    private String value;

    DrarirelBtManagerBroadcast(String value) {
        this.value = "com.mirion.drarirel.shared.services.bt.constants.DrarirelBtManagerBroadcast." + value;
    }

    public String getValue() { return this.value; }
}
