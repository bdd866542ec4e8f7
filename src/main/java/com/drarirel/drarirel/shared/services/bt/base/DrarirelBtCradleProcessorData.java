package com.drarirel.drarirel.shared.services.bt.base;

/**
 * Identity, connection state and firmware update progress of one cradle, kept as a dosimeter's
 * are. A cradle has no radiological values, so those stay unset. Its serial number starts empty:
 * the first one read is stored, and a later one that differs means the cradle was reset.
 */
public class DrarirelBtCradleProcessorData extends DrarirelBtProcessorData {
    public DrarirelBtCradleProcessorData() {
        setSerialNumber("");
    }
}
