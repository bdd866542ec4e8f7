/*
 * Adds to a characteristic the command byte values used when reading results, plus the list of
 * result record types with their byte lengths.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public class DrarirelBtServiceResultsCharacteristic extends DrarirelBtServiceCharacteristic {

    /**
     * Command codes for this characteristic: AckId 0, First 1, Next 2 and AckAndNext 7, each held
     * as a plain public byte field.
     */
    public byte AckId = 0;
    public byte First = 1;
    public byte Next = 2;
    public byte AckAndNext = 7;

    public ParamTypes PARAMS = new ParamTypes();

    public DrarirelBtServiceResultsCharacteristic(String name, String uuidString, byte type) {
        super(name, uuidString, type);
    }

    public class ParamTypes {
        public ResultParamType PROD = new ResultParamType("PROD",
                (byte) 0,
                28);
        public ResultParamType ERROR = new ResultParamType("ERROR",
                (byte) 1,
                18);
        /**
         * HOURLY and HOURLY_LEGACY share type 2 and differ only in SIZE, 36 against 30 bytes, so
         * the record length decides which layout applies.
         */
        public ResultParamType HOURLY = new ResultParamType("HOURLY",
                (byte) 2,
                36);
        public ResultParamType HOURLY_LEGACY = new ResultParamType("HOURLY_LEGACY",
                (byte) 2,
                30);
    }

}
