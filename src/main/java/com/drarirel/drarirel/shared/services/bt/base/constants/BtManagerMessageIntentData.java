/*
 * Enum of intent data keys; each key's value is its own name with a fixed package-style prefix
 * added in front, for example TITLE and CONTENT.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public enum BtManagerMessageIntentData {
    TITLE("TITLE"),
    CONTENT("CONTENT");

    private String value;

    BtManagerMessageIntentData(String value) {
        this.value = "com.mirion.drarirel.shared.services.bt.constants." + value;
    }

    public String getValue() { return this.value; }
}
