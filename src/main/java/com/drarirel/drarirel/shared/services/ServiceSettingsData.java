package com.drarirel.drarirel.shared.services;

/**
 * Device defaults for the service settings kept by DrarirelBtProcTracker. Field names match the
 * keys of the service settings property files. The values set here apply when no file sets them.
 */
public class ServiceSettingsData {

    public boolean IGNORE_SCAN_FAILURE = true;
    public boolean IGNORE_CONNECTION_FAILURE = true;
    public boolean IGNORE_DEVICE_IDLE = true;

    /**
     * Milliseconds between realtime dose posts while the app is in the foreground.
     */
    public long SOCKET_DOSAGE_INTERVAL_FG = 4000L;
    /**
     * Milliseconds between realtime dose posts while the app is in the background.
     */
    public long SOCKET_DOSAGE_INTERVAL_BG = 180000L;
    /**
     * Fraction the post interval grows by after each failed post, e.g. 2.5 makes 4000 ms 14000 ms.
     */
    public double DOSAGE_INTERVAL_ADJUST_RATE = 2.50;
}
