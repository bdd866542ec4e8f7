/*
 * Groups a list of BadgeDay objects under one week, with a month number, longs named weekend and
 * value, and a childIndexStart int, and parcels the whole week, days included. BadgeMonth keeps a
 * list of these, so writing a month through writeList reaches each week's writeToParcel here.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BadgeWeek implements Parcelable {

    private int month;
    private long weekend;
    private long value;
    private int childIndexStart;
    private List<BadgeDay> days;

    public BadgeWeek() { }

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

    public int getChildIndexStart() {
        return childIndexStart;
    }

    public void setChildIndexStart(int childIndexStart) {
        this.childIndexStart = childIndexStart;
    }

    public List<BadgeDay> getDays() {
        return days;
    }

    public void setDays(List<BadgeDay> days) {
        this.days = days;
    }

    /**
     * Parcelling part
     */
    private BadgeWeek(Parcel in){
        this.month = in.readInt();
        this.weekend = in.readLong();
        this.value = in.readLong();
        this.childIndexStart = in.readInt();
        // The order is int, long, long, int, list, matching writeToParcel; DoseWeek has the same
        // kinds of fields but puts its list before childIndexStart, so the two layouts are not
        // interchangeable.
        this.days = in.readArrayList(BadgeDay.class.getClassLoader());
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
        dest.writeInt(childIndexStart);
        dest.writeList(days);
    }

    /**
     * Found by reflection when a parent list is unparcelled, so it must stay public static final
     * and named CREATOR.
     */
    public static final Parcelable.Creator<BadgeWeek> CREATOR = new Parcelable.Creator<BadgeWeek>() {
        public BadgeWeek createFromParcel(Parcel in) {
            return new BadgeWeek(in);
        }
        public BadgeWeek[] newArray(int size) {
            return new BadgeWeek[size];
        }
    };
}
