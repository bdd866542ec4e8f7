/*
 * Enumerates OAD processor broadcast actions; the constructor prefixes each name with this package
 * path, so UPDATE_DATA's getValue ends in ".UPDATE_DATA".
 */
package com.drarirel.drarirel.shared.services.bt.oad.constants;

public enum DrarirelBtOadProcessorBroadcast {
    UPDATE_DATA("UPDATE_DATA"),
    PROGRAMMING_END("PROGRAMMING_END"),
    INSUFFICENT_VOLTAGE("INSUFFICENT_VOLTAGE"),
    PROGRAMMING_ERROR("PROGRAMMING_ERROR");

    private String value;

    DrarirelBtOadProcessorBroadcast(String value) {
        this.value = "com.drarirel.drarirel.shared.services.bt.oad.constants." + value;
    }

    public String getValue() {
        return value;
    }
}
