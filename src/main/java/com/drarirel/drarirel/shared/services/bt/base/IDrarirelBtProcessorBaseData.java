/*
 * Mutable record of one device's identity, firmware, manufacturer and connection state. The state
 * getter returns an Integer that can be null, while the setter takes an int.
 */
package com.drarirel.drarirel.shared.services.bt.base;

public interface IDrarirelBtProcessorBaseData {

    String getAddress();
    String getSerialNumber();
    String getDeviceName();

    String getFirmwareRevision();
    String getManufacturerName();

    Integer getConnectionState();

    void setAddress(String address);
    void setSerialNumber(String serial);
    void setDeviceName(String deviceName);

    void setFirmwareRevision(String rev);
    void setManufacturerName(String name);

    void setConnectionState(int state);
}
