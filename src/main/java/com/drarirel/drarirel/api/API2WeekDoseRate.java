/*
 * Week-level node of a dose-rate tree built on API2TimeGroupedDoseRate. It holds a list of
 * API2DailyDoseRate children plus four int values set by callers. Both parceling paths handle the
 * parent's fields first, then the week's own fields in one shared order.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class API2WeekDoseRate extends API2TimeGroupedDoseRate {
    private List<API2DailyDoseRate> days;
    private int monthIndex;
    private int startDay;
    private int endDay;
    private int childIndexStart;

    public List<API2DailyDoseRate> getDays() {
        return days;
    }

    public void setDays(List<API2DailyDoseRate> days) {
        this.days = days;
    }

    public int getMonthIndex() {
        return monthIndex;
    }

    public void setMonthIndex(int monthIndex) {
        this.monthIndex = monthIndex;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    public int getChildIndexStart() {
        return childIndexStart;
    }

    public void setChildIndexStart(int childIndexStart) {
        this.childIndexStart = childIndexStart;
    }

    public API2WeekDoseRate(){}

    /**
     * Reads the parent fields, then monthIndex, startDay, endDay, the days list and
     * childIndexStart. This is the exact sequence writeToParcel uses. Because days sits between
     * the ints, reordering either side misaligns every value after it.
     */
    public API2WeekDoseRate(Parcel in) {
        super(in);
        monthIndex = in.readInt();
        startDay = in.readInt();
        endDay = in.readInt();
        // Rebuilt with API2DailyDoseRate's class loader; a null list written comes back null.
        days = in.readArrayList(API2DailyDoseRate.class.getClassLoader());
        childIndexStart = in.readInt();
    }

    @Override
    public int describeContents() {
        super.describeContents();
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(monthIndex);
        dest.writeInt(startDay);
        dest.writeInt(endDay);
        // Each API2DailyDoseRate writes its own readings list, so a week's full day data is nested
        // here.
        dest.writeList(days);
        dest.writeInt(childIndexStart);
    }

    public static final Parcelable.Creator<API2WeekDoseRate> CREATOR = new Parcelable.Creator<API2WeekDoseRate>() {
        @Override
        public API2WeekDoseRate createFromParcel(Parcel in) {
            return new API2WeekDoseRate(in);
        }

        @Override
        public API2WeekDoseRate[] newArray(int size) {
            return new API2WeekDoseRate[size];
        }
    };
}
