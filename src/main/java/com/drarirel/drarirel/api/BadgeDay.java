/*
 * Parcelable day entry holding a week number, day of month, a long dayEnd, a long value, a child
 * start index and a list of BadgeReading items. Getters and setters expose each field.
 * writeToParcel and the private constructor move them in one shared order, and CREATOR rebuilds
 * instances.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BadgeDay implements Parcelable {
    private int week;

    private int dayOfMonth;

    /**
     * Kept as a long, so it takes eight bytes in the Parcel, while the int fields take four.
     */
    private long dayEnd;

    private long value;

    private int childIndexStart;

    /**
     * Null until set; after unparceling it is null again if a null list was written.
     */
    private List<BadgeReading> readings;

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

    public int getChildIndexStart() {
        return childIndexStart;
    }

    public void setChildIndexStart(int childIndexStart) {
        this.childIndexStart = childIndexStart;
    }

    public List<BadgeReading> getReadings() {
        return readings;
    }

    public void setReadings(List<BadgeReading> readings) {
        this.readings = readings;
    }
    public BadgeDay(){}

    /**
     * Reads week, dayOfMonth, dayEnd, value, childIndexStart, then readings. The int and long
     * reads must match the writes exactly: reading a long where an int was written would consume
     * the next field's bytes.
     */
    private BadgeDay(Parcel in) {
        week = in.readInt();
        dayOfMonth = in.readInt();
        dayEnd = in.readLong();
        value = in.readLong();
        childIndexStart = in.readInt();
        // Rebuilt with BadgeReading's class loader so each parceled reading can be recreated.
        readings = in.readArrayList(BadgeReading.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the private constructor reads against, field for field.
        dest.writeInt(week);
        dest.writeInt(dayOfMonth);
        dest.writeLong(dayEnd);
        dest.writeLong(value);
        dest.writeInt(childIndexStart);
        dest.writeList(readings);
    }

    public static final Creator<BadgeDay> CREATOR = new Creator<BadgeDay>() {
        @Override
        public BadgeDay createFromParcel(Parcel in) {
            return new BadgeDay(in);
        }

        @Override
        public BadgeDay[] newArray(int size) {
            return new BadgeDay[size];
        }
    };
}
