/*
 * A characteristic whose value has a fixed length, kept per instance in SIZE as 6 bytes;
 * everything else comes from the base class.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public class DrarirelBtServiceTimeCharacteristic extends DrarirelBtServiceCharacteristic {

    public final int SIZE = 6;

    public DrarirelBtServiceTimeCharacteristic(String name, String uuidString, byte type) {
        super(name, uuidString, type);
    }
}
