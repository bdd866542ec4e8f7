/*
 * Wraps one UUID parsed from a string; a malformed string makes construction throw.
 */
package com.drarirel.drarirel.shared.services.bt.oad.constants;

import java.util.UUID;

public class DrarirelBtOadService {
    public UUID UUID;

    public DrarirelBtOadService(String uuid) {
        UUID = java.util.UUID.fromString(uuid);
    }
}
