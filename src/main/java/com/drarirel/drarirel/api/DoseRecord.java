/*
 * Smallest unit of the dose tree: a day int with a long value and a long date, parcelled as int,
 * long, long.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class DoseRecord implements Parcelable {
    private int day;
    private long value;
    private long date;

    /**
     * All fields start at zero until set.
     */
    public DoseRecord() { }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Parcelling part
     */
    private DoseRecord(Parcel in){
        // value and date are both longs, so swapping their read order would raise no error but
        // would put each number in the other field; keep this order the same as in writeToParcel.
        this.day = in.readInt();
        this.value = in.readLong();
        this.date = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeLong(value);
        dest.writeLong(date);
    }

    public static final Parcelable.Creator<DoseRecord> CREATOR = new Parcelable.Creator<DoseRecord>() {
        public DoseRecord createFromParcel(Parcel in) {
            return new DoseRecord(in);
        }
        public DoseRecord[] newArray(int size) {
            return new DoseRecord[size];
        }
    };
}
