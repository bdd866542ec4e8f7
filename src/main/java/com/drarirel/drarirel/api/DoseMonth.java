/*
 * Top of the dose tree: a month index and that month's list of DoseWeek objects, written to and
 * read from a Parcel so the full month can pass through Parcel-based Android APIs.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DoseMonth implements Parcelable {

    private int monthIndex;
    private List<DoseWeek> weeks;

    public DoseMonth() { }

    public int getMonthIndex() {
        return monthIndex;
    }

    public void setMonthIndex(int monthIndex) {
        this.monthIndex = monthIndex;
    }

    public List<DoseWeek> getWeeks() {
        return weeks;
    }

    public void setWeeks(List<DoseWeek> weeks) {
        this.weeks = weeks;
    }

    /**
     * Parcelling part
     */
    private DoseMonth(Parcel in){
        this.monthIndex = in.readInt();
        // Must stay after readInt to match writeToParcel; readArrayList uses DoseWeek's class
        // loader to find its CREATOR, and a list written as null reads back as null.
        this.weeks = in.readArrayList(DoseWeek.class.getClassLoader());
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

    public static final Parcelable.Creator<DoseMonth> CREATOR = new Parcelable.Creator<DoseMonth>()
    {
        public DoseMonth createFromParcel(Parcel in)
        {
            return new DoseMonth(in);
        }
        public DoseMonth[] newArray(int size)
        {
            return new DoseMonth[size];
        }
    };
}
