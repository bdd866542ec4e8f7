/*
 * Stand-in for the GattInfo helper of the TI BLE sample code (com.example.ti.ble.common), which no
 * package registry used by this build serves. Only the descriptor UUID the processors use.
 */
package com.example.ti.ble.common;

import java.util.UUID;

public class GattInfo {

    /**
     * The Bluetooth SIG Client Characteristic Configuration descriptor (0x2902), written to turn
     * notifications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
