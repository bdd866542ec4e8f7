/*
 * Describes a service in which every characteristic shares one UUID and is told apart only by its
 * type byte, so code that reads or writes must pair the UUID with TYPE to pick a command. An inner
 * object holds the characteristics; Time and Results use subclasses that add a size and result
 * record layouts. count and getCharAtIndex expose a five-entry subset for walking by index, while
 * the other characteristics are reached by field name.
 */
package com.drarirel.drarirel.shared.services.bt.base.constants;

import java.util.UUID;

public class DrarirelBtServiceInstadoseLegacy extends DrarirelBtService {

    public DrarirelBtServiceInstadoseLegacyChars Characteristics = new DrarirelBtServiceInstadoseLegacyChars();

    public DrarirelBtServiceInstadoseLegacy() {
        super("00001809-0000-1000-8000-00805f9b34fb");
    }

    public class DrarirelBtServiceInstadoseLegacyChars {
        /**
         * Same UUID as each characteristic below, kept for lookups that need only the shared
         * characteristic.
         */
        public final UUID UUID = java.util.UUID.fromString("00002a21-0000-1000-8000-00805f9b34fb");
        /**
         * Matches the five distinct results getCharAtIndex gives for indexes 0 to 4.
         */
        public final int count = 5;
        public final DrarirelBtServiceTimeCharacteristic Time = new DrarirelBtServiceTimeCharacteristic(
                "Time",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 2);
        public final DrarirelBtServiceResultsCharacteristic Results = new DrarirelBtServiceResultsCharacteristic(
                "Results",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 9);
        public final DrarirelBtServiceCharacteristic DeviceName = new DrarirelBtServiceCharacteristic(
                "DeviceName",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 3);
        public final DrarirelBtServiceCharacteristic ResetConnTime = new DrarirelBtServiceCharacteristic(
                "ResetConnTime",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 12);
        public final DrarirelBtServiceCharacteristic Radiological1 = new DrarirelBtServiceCharacteristic(
                "Radiological1",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 16);
        public final DrarirelBtServiceCharacteristic Radiological2 = new DrarirelBtServiceCharacteristic(
                "Radiological2",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 17);
        public final DrarirelBtServiceCharacteristic CommParams = new DrarirelBtServiceCharacteristic(
                "CommParams",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 18);
        public final DrarirelBtServiceCharacteristic Suspended = new DrarirelBtServiceCharacteristic(
                "Suspended",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 19);
        public final DrarirelBtServiceCharacteristic RadiologicalCumulative = new DrarirelBtServiceCharacteristic(
                "RadiologicalCumulative",
                "00002a21-0000-1000-8000-00805f9b34fb",
                (byte) 31);

        /**
         * Index 0, like any value outside 1 to 4, returns DeviceName; 1 to 4 give ResetConnTime,
         * Radiological1, Radiological2 and Suspended. Time, Results, CommParams and
         * RadiologicalCumulative are never returned, so a loop over the indexes skips them.
         */
        public final DrarirelBtServiceCharacteristic getCharAtIndex(int index) {
            switch (index) {
                case 1:
                    return ResetConnTime;
                case 2:
                    return Radiological1;
                case 3:
                    return Radiological2;
                case 4:
                    return Suspended;
                default:
                    return DeviceName;
            }
        }

    }

}
