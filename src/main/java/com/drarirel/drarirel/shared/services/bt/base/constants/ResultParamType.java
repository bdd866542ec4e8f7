/*
 * Holds one result record type as a name, a type byte and a byte length, as used in the result
 * parameter list.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public class ResultParamType {
    public String NAME = null;
    public byte TYPE = 0;
    public int SIZE = 0;

    public ResultParamType(String name, byte type, int size) {
        this.NAME = name;
        this.TYPE = type;
        this.SIZE = size;
    }
}
