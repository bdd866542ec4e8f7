/*
 * Holds one month of badge data, a month index plus a list of BadgeWeek objects, and flattens both
 * into an Android Parcel and back so the month can pass through Parcel-based Android APIs.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BadgeMonth implements Parcelable {
    private int monthIndex;
    private List<BadgeWeek> weeks;

    public BadgeMonth() { }

    public int getMonthIndex() {
        return monthIndex;
    }

    public void setMonthIndex(int monthIndex) {
        this.monthIndex = monthIndex;
    }

    public List<BadgeWeek> getWeeks() {
        return weeks;
    }

    public void setWeeks(List<BadgeWeek> weeks) {
        this.weeks = weeks;
    }

    /**
     * Parcelling part
     */
    private BadgeMonth(Parcel in){
        // Reads in exactly the order writeToParcel writes, int then list; reordering either side
        // shifts every later value. A list written as null comes back as null.
        this.monthIndex = in.readInt();
        this.weeks = in.readArrayList(BadgeWeek.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(monthIndex);
        dest.writeList(weeks);
    }

    public static final Parcelable.Creator<BadgeMonth> CREATOR = new Parcelable.Creator<BadgeMonth>() {
        public BadgeMonth createFromParcel(Parcel in) {
            return new BadgeMonth(in);
        }
        public BadgeMonth[] newArray(int size) {
            return new BadgeMonth[size];
        }
    };
}
