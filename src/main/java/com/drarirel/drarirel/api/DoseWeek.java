/*
 * Holds one week of dose data, with a month number, weekend and value longs, a childIndexStart int
 * and the DoseDay list, and writes it to and reads it from a Parcel. DoseMonth holds a list of
 * these, and writeList hands each nested DoseDay to its own writeToParcel.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DoseWeek implements Parcelable {

    private int month;
    private long weekend;
    private long value;
    private List<DoseDay> days;
    private int childIndexStart;

    public DoseWeek() { }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public long getWeekend() {
        return weekend;
    }

    public void setWeekend(long weekend) {
        this.weekend = weekend;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public List<DoseDay> getDays() {
        return days;
    }

    public void setDays(List<DoseDay> days) {
        this.days = days;
    }

    public int getChildIndexStart() {
        return childIndexStart;
    }

    public void setChildIndexStart(int childIndexStart) {
        this.childIndexStart = childIndexStart;
    }

    /**
     * Parcelling part
     */
    private DoseWeek(Parcel in){
        this.month = in.readInt();
        this.weekend = in.readLong();
        this.value = in.readLong();
        // Here the day list comes before childIndexStart, unlike in BadgeWeek; the order must
        // match writeToParcel, or the int would be read from the list bytes.
        this.days = in.readArrayList(DoseDay.class.getClassLoader());
        this.childIndexStart = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(month);
        dest.writeLong(weekend);
        dest.writeLong(value);
        dest.writeList(days);
        dest.writeInt(childIndexStart);
    }

    /**
     * Found by reflection when DoseMonth unparcels its week list, so it must keep this public
     * static final name.
     */
    public static final Parcelable.Creator<DoseWeek> CREATOR = new Parcelable.Creator<DoseWeek>() {
        public DoseWeek createFromParcel(Parcel in) {
            return new DoseWeek(in);
        }
        public DoseWeek[] newArray(int size) {
            return new DoseWeek[size];
        }
    };
}
