/*
 * Describes one characteristic by a display name, a parsed UUID and a type byte; subclasses add
 * sizes or command codes.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

import java.util.UUID;

public class DrarirelBtServiceCharacteristic {

    public String NAME = null;
    public UUID UUID = null;
    public byte TYPE = 0;

    public DrarirelBtServiceCharacteristic(String name, String uuidString, byte type) {
        this.NAME = name;
        // As in the service class, the full name gets around the field named UUID, and a malformed
        // string throws IllegalArgumentException.
        this.UUID = java.util.UUID.fromString(uuidString);
        this.TYPE = type;
    }

}
