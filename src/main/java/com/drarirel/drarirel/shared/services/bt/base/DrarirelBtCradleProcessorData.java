package com.drarirel.drarirel.shared.services.bt.base;

/**
 * Identity, connection state and firmware update progress of one cradle, kept as a dosimeter's
 * are. A cradle has no radiological values, so those stay unset.
 */
public class DrarirelBtCradleProcessorData extends DrarirelBtProcessorData {
}
