/*
 * Describes a service at a fixed UUID whose characteristics are kept in an inner object, each with
 * type byte 0. The count field and getCharAtIndex let a caller walk the three characteristics by
 * index, for example in a loop from 0 to count minus 1.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

public final class DrarirelBtServiceDeviceInfo extends DrarirelBtService {

    public final DrarirelBtServiceDeviceInfoChars Characteristics = new DrarirelBtServiceDeviceInfoChars();

    public DrarirelBtServiceDeviceInfo() {
        super("0000180a-0000-1000-8000-00805f9b34fb");
    }

    /**
     * This is an inner, non-static class, so each service instance builds its own set of
     * characteristic objects.
     */
    public class DrarirelBtServiceDeviceInfoChars {
        public final int count = 3;
        public final DrarirelBtServiceCharacteristic FirmwareRevision = new DrarirelBtServiceCharacteristic(
                "FirmwareRevision",
                "00002a28-0000-1000-8000-00805f9b34fb",
                (byte) 0);
        public final DrarirelBtServiceCharacteristic SerialNumber = new DrarirelBtServiceCharacteristic(
                "SerialNumber",
                "00002a25-0000-1000-8000-00805f9b34fb",
                (byte) 0);
        public final DrarirelBtServiceCharacteristic ManufacturerName = new DrarirelBtServiceCharacteristic(
                "ManufacturerName",
                "00002a29-0000-1000-8000-00805f9b34fb",
                (byte) 0);

        /**
         * Indexes 1 and 2 map to SerialNumber and ManufacturerName. Every other value, including
         * 0, negative numbers and 3 or more, returns FirmwareRevision, so an out-of-range index
         * never throws.
         */
        public DrarirelBtServiceCharacteristic getCharAtIndex(int index) {
            switch (index) {
                case 1:
                    return SerialNumber;
                case 2:
                    return ManufacturerName;
                default:
                    return FirmwareRevision;
            }
        }
    }
}
