/*
 * Declares what a Bluetooth manager offers to the rest of the app. It covers scan and pairing
 * state, preferred-device status, the connected and found registries of dosimeters and cradles,
 * per-address processor lookup, OAD queue membership and notification rendering.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtOadProcessor;

import java.util.concurrent.ConcurrentHashMap;

public interface IDrarirelBtManager {

    /**
     * Fixed limits shared by every implementation, one for scan failures and one for dosimeter
     * disconnections; how they are counted is left to the implementation.
     */
    int MAX_ALLOWED_SCAN_FAIL = 100;
    int MAX_ALLOWED_DOSIMETER_DISCONNECTION = 100;
    /**
     * Two notification ids that are distinct from each other.
     */
    int NOTIFICATION_ID_HOURLY_RECORD_ERROR = 6001;
    int NOTIFICATION_ID_DOSIMETER_NOT_IN_RANGE = 6002;


    void setPairing(String address, boolean pairingState);

    boolean isPreferredDeviceSet ();

    boolean isPreferredActive ();

    boolean isPreferredConnected ();

    boolean isTurnedOn ();

    void setIncludeCradles(boolean value);

    boolean isScanning();

    boolean isPairing();

    long getLastBtScan();

    boolean canRecoverPreferred();

    void removeDevice(IDrarirelBtProcessorBaseData data);

    /**
     * Same map types as in DrarirelBtSharedData, which keys them by device address.
     */
    ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedDosimeters();

    ConcurrentHashMap<String, DeviceInfoData> getFoundDosimeters();

    ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedCradles();

    ConcurrentHashMap<String, DeviceInfoData> getFoundCradles();

    /**
     * Returns the processor that handles the cradle at this address.
     */
    IDrarirelBtProcessor getProcessorForCradleWithAddress(String address);

    IDrarirelBtOadProcessor getOadProcessorForDeviceWithAddress(String address);

    void renderNotification();

    void startScan();

    void addCradleInfo(IDrarirelBtProcessorBaseData data);

    void addDosimeterInfo(IDrarirelBtProcessorBaseData data);

    ConcurrentHashMap<String, DeviceInfoData> getDosimeterSerialMap();

    void clearConnectedDevices();

    String getAddressForSerial(String serial);

    boolean isForOAD(String address);

    /**
     * Used together with isForOAD and removeFromOadQueue, all keyed by device address.
     */
    void addToOadQueue(String address);

    void removeFromOadQueue(String address);

    void checkStates();
}
