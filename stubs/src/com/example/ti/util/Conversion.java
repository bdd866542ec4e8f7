/*
 * Stand-in for the Conversion helper of the TI BLE sample code (com.example.ti.util), which no
 * package registry used by this build serves. Only the byte splitting the OAD code calls.
 */
package com.example.ti.util;

public class Conversion {

    /**
     * Low byte of a 16-bit value, e.g. 0x1234 gives 0x34.
     */
    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    /**
     * High byte of a 16-bit value, e.g. 0x1234 gives 0x12; the sign does not leak in, so
     * (short) 0xFFFF gives 0xFF.
     */
    public static byte hiUint16(short v) {
        return (byte) ((v >> 8) & 0xFF);
    }
}
