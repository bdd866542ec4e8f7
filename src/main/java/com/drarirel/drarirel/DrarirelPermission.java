/*
 * Gives each permission kind a fixed int code, returned by getValue().
 */
package com.drarirel.drarirel;

public enum DrarirelPermission {
    LOCATION(1001),
    EXTERNAL_STORAGE(1002),
    BACKGROUND_LOCATION(1003);

    private int value;
    private DrarirelPermission(int value) {
        this.value = value;
    }
    public int getValue() { return this.value; }
}
