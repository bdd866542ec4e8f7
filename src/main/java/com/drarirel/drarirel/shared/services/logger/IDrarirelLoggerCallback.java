/*
 * Hooks notified before and after the debug logs are zipped for sharing.
 */
package com.drarirel.drarirel.shared.services.logger;

public interface IDrarirelLoggerCallback {
    void onStartCompression();
    void onEndCompression();
}
