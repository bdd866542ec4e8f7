/*
 * Month-level node of a dose-rate tree built on API2TimeGroupedDoseRate. It holds a list of
 * API2WeekDoseRate children, and parceling it carries that whole subtree after the parent's own
 * fields.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class API2MonthDoseRate extends API2TimeGroupedDoseRate {
    
    /**
     * Child week groups; null until set, and null again after unparceling if a null list was
     * written.
     */
    private List<API2WeekDoseRate> weeks;

    public List<API2WeekDoseRate> getWeeks() {
        return weeks;
    }

    public void setWeeks(List<API2WeekDoseRate> weeks) {
        this.weeks = weeks;
    }

    public API2MonthDoseRate(){}

    /**
     * Parent fields are read first through super(in), matching writeToParcel. weeks is rebuilt
     * with the API2WeekDoseRate class loader.
     */
    public API2MonthDoseRate(Parcel in) {
        super(in);
        weeks = in.readArrayList(API2WeekDoseRate.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeList parcels each API2WeekDoseRate through its own writeToParcel, so their days and
        // readings travel with the month.
        dest.writeList(weeks);
    }

    public static final Parcelable.Creator<API2MonthDoseRate> CREATOR = new Parcelable.Creator<API2MonthDoseRate>() {
        @Override
        public API2MonthDoseRate createFromParcel(Parcel in) {
            return new API2MonthDoseRate(in);
        }

        @Override
        public API2MonthDoseRate[] newArray(int size) {
            return new API2MonthDoseRate[size];
        }
    };
}
