/*
 * Two broadcast action constants that mark when log compression starts and ends; getValue returns
 * the prefixed string built once in the constructor.
 */
package com.drarirel.drarirel.shared.services.logger;

/**
 * Values are fully qualified, e.g.
 * "com.drarirel.drarirel.shared.services.logger.DrarirelLoggerBroadcast.START_COMPRESSION".
 */
public enum DrarirelLoggerBroadcast {
    START_COMPRESSION("START_COMPRESSION"),
    END_COMPRESSION("END_COMPRESSION");
    private String value;
    DrarirelLoggerBroadcast(String v) {
        this.value = DrarirelLoggerBroadcast.class.getName() + "." + v;
    }
    public String getValue() { return this.value; }
}
