/*
 * Supplies fallback text for processor data fields. Both values are strings, so INT yields "0" and
 * must be parsed wherever a number is needed.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public enum DrarirelBtProcessorDataDefault {

    STRING("N/A"),
    INT("0");

    private String value;

    DrarirelBtProcessorDataDefault(String value) {
        this.value = value;
    }

    public String getValue() { return this.value; }
}
