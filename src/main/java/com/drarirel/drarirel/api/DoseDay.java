/*
 * Holds one day of dose data, with the week and day-of-month numbers, a long dayEnd, a long value,
 * that day's DoseRecord list and a childIndexStart int, and round-trips it through a Parcel.
 * DoseWeek keeps a list of these, and each DoseDay in turn parcels its DoseRecord list, so one
 * write of a DoseMonth walks the whole month, week, day and record tree.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DoseDay implements Parcelable {

    private int week;
    private int dayOfMonth;
    private long dayEnd;
    private long value;
    private List<DoseRecord> readings;
    private int childIndexStart;

    /**
     * The no-argument constructor leaves readings null and the numbers zero until the setters run.
     */
    public DoseDay() { }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public long getDayEnd() {
        return dayEnd;
    }

    public void setDayEnd(long dayEnd) {
        this.dayEnd = dayEnd;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public List<DoseRecord> getReadings() {
        return readings;
    }

    public void setReadings(List<DoseRecord> readings) {
        this.readings = readings;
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
    private DoseDay(Parcel in){
        this.week = in.readInt();
        this.dayOfMonth = in.readInt();
        this.dayEnd = in.readLong();
        this.value = in.readLong();
        // The list sits between value and childIndexStart on both sides; readArrayList rebuilds
        // the DoseRecord elements with that class's loader and returns null when null was written.
        this.readings = in.readArrayList(DoseRecord.class.getClassLoader());
        this.childIndexStart = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(week);
        dest.writeInt(dayOfMonth);
        dest.writeLong(dayEnd);
        dest.writeLong(value);
        dest.writeList(readings);
        dest.writeInt(childIndexStart);
    }

    public static final Parcelable.Creator<DoseDay> CREATOR = new Parcelable.Creator<DoseDay>() {
        public DoseDay createFromParcel(Parcel in) {
            return new DoseDay(in);
        }
        public DoseDay[] newArray(int size) {
            return new DoseDay[size];
        }
    };
}
