/*
 * Holds the three dosage graph filter modes and makes them Parcelable. A mode is written as its
 * ordinal and read back by indexing values(), so reordering or inserting constants changes what a
 * written ordinal decodes to. For example, DAYS is written as 2, and any value outside 0..2 throws
 * on read.
 */
package com.drarirel.drarirel.shared.fragments.adapters.controllers;

import android.os.Parcel;
import android.os.Parcelable;

public enum DosageGraphFilterMode implements Parcelable {
    MONTHS("MONTHS"),
    WEEKS("WEEKS"),
    DAYS("DAYS");

    public static final Creator<DosageGraphFilterMode> CREATOR
        = new Creator<DosageGraphFilterMode>() {

        @Override
        public DosageGraphFilterMode createFromParcel(Parcel source) {
            return DosageGraphFilterMode.values()[source.readInt()];
        }

        @Override
        public DosageGraphFilterMode[] newArray(int size) {
            return new DosageGraphFilterMode[size];
        }
    };

    private String value;

    DosageGraphFilterMode(String value) {
        this.value = value;
    }

    public String getValue() { return value; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(ordinal());
    }
}
