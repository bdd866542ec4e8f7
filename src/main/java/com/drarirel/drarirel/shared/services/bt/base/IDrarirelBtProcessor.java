/*
 * Contract for a per-device Bluetooth worker: its lifecycle calls, its identity and its data.
 */
package com.drarirel.drarirel.shared.services.bt.base;

public interface IDrarirelBtProcessor {
    void start();
    void resetReference();
    void disconnect();

    String getAddress();
    String getSerialNumber();

    IDrarirelBtProcessorBaseData getData();
}
