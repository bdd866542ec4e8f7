/*
 * Base for a Bluetooth service description that only parses and keeps its service UUID.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

import java.util.UUID;

public class DrarirelBtService {

    public UUID UUID = null;

    public DrarirelBtService(String uuidString) {
        // The public field named UUID hides the class, so the factory method is called through its
        // full name. A malformed string throws IllegalArgumentException.
        this.UUID = java.util.UUID.fromString(uuidString);
    }
}
