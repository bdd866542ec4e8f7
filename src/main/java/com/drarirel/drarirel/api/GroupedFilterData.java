/*
 * Parcelable holder of month, week and day indices, each defaulting to 0. The parcel constructor
 * reads the three ints in the order writeToParcel writes them, month, week, then day, so the two
 * must change together.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupedFilterData implements Parcelable {
    private int monthIndex;
    private int weekIndex;
    private int dayIndex;

    public GroupedFilterData() {

    }

    public int getMonthIndex() {
        return monthIndex;
    }

    public void setMonthIndex(int monthIndex) {
        this.monthIndex = monthIndex;
    }

    public int getWeekIndex() {
        return weekIndex;
    }

    public void setWeekIndex(int weekIndex) {
        this.weekIndex = weekIndex;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public GroupedFilterData(Parcel in) {
        monthIndex = in.readInt();
        weekIndex = in.readInt();
        dayIndex = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, for example from Intent extras or
     * saved state.
     */
    public static final Creator<GroupedFilterData> CREATOR = new Creator<GroupedFilterData>() {
        @Override
        public GroupedFilterData createFromParcel(Parcel in) {
            return new GroupedFilterData(in);
        }

        @Override
        public GroupedFilterData[] newArray(int size) {
            return new GroupedFilterData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(monthIndex);
        dest.writeInt(weekIndex);
        dest.writeInt(dayIndex);
    }
}
