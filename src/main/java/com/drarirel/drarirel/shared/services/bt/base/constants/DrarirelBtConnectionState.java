/*
 * Lists the connection states in rising order. Each numeric value matches its declaration
 * position, from 0 for NOT_IN_RANGE to 3 for READING.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public enum DrarirelBtConnectionState {

    NOT_IN_RANGE(0),
    IN_RANGE(1),
    CONNECTED(2),
    READING(3);

    private Integer value;

    DrarirelBtConnectionState(int value) {
        this.value = new Integer(value);
    }

    public Integer getValue() { return this.value; }
}
