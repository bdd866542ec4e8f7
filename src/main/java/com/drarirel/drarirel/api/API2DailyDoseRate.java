package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One day of grouped dose rates, with its readings.
 */
public class API2DailyDoseRate extends API2TimeGroupedDoseRate {
    private List<DrarirelReading> readings;

    public List<DrarirelReading> getReadings() {
        return readings;
    }

    public void setReadings(List<DrarirelReading> readings) {
        this.readings = readings;
    }

    public API2DailyDoseRate(){}

    /**
     * Parent fields are read first through super(in), matching writeToParcel. The readings list is
     * rebuilt with DrarirelReading's class loader, and is null if a null list was written.
     */
    public API2DailyDoseRate(Parcel in) {
        super(in);
        readings = in.readArrayList(DrarirelReading.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(readings);
    }

    public static final Parcelable.Creator<API2DailyDoseRate> CREATOR = new Parcelable.Creator<API2DailyDoseRate>() {
        @Override
        public API2DailyDoseRate createFromParcel(Parcel in) {
            return new API2DailyDoseRate(in);
        }

        @Override
        public API2DailyDoseRate[] newArray(int size) {
            return new API2DailyDoseRate[size];
        }
    };
}
