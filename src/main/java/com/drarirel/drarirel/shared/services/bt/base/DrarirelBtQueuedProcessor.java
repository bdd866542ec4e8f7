/*
 * Implements the OAD processor contract, whose methods include the base processor ones overridden
 * here. getOadData hands back the data field through the OAD data interface.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtOadProcessor;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtProcessorOadData;

public class DrarirelBtQueuedProcessor implements IDrarirelBtOadProcessor {

    /**
     * Returned by getOadData, so DrarirelBtProcessorData has to implement
     * IDrarirelBtProcessorOadData for this to compile.
     */
    private DrarirelBtProcessorData data;
    private BluetoothDevice device;
    private Context context;
    private IDrarirelBtManager btManager;

    public DrarirelBtQueuedProcessor(Context context, BluetoothDevice device, IDrarirelBtManager mgr) {
    }

    @Override
    public IDrarirelBtProcessorOadData getOadData() {
        return data;
    }

    @Override
    public void start() {

    }

    @Override
    public void resetReference() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public IDrarirelBtProcessorBaseData getData() {
        return null;
    }
}
