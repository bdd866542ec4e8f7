/*
 * Parcelable summary of dose figures: maximum and average dose, maximum and average dose rate, and
 * a readings value. All five are Strings with plain getters and setters. writeToParcel and the
 * private Parcel constructor move them in one shared order, and CREATOR rebuilds instances.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2TotalsData implements Parcelable {

    /**
     * Every value, including readings, is a String, so this class does no number parsing or
     * formatting.
     */
    private String max_dose, average_dose, max_dose_rate, average_dose_rate, readings;

    public API2TotalsData() {
    }

    public String getAverage_dose() {
        return average_dose;
    }

    public void setAverage_dose(String average_dose) {
        this.average_dose = average_dose;
    }

    public String getAverage_dose_rate() {
        return average_dose_rate;
    }

    public void setAverage_dose_rate(String average_dose_rate) {
        this.average_dose_rate = average_dose_rate;
    }

    public String getMax_dose() {
        return max_dose;
    }

    public void setMax_dose(String max_dose) {
        this.max_dose = max_dose;
    }

    public String getMax_dose_rate() {
        return max_dose_rate;
    }

    public void setMax_dose_rate(String max_dose_rate) {
        this.max_dose_rate = max_dose_rate;
    }

    public String getReadings() {
        return readings;
    }

    public void setReadings(String readings) {
        this.readings = readings;
    }


    /**
     * Reads max_dose, average_dose, max_dose_rate, average_dose_rate, readings, the exact order
     * writeToParcel uses. The accessors are declared in a different order, which has no effect on
     * parceling. Moving one read would shift every later string into the wrong field.
     */
    private API2TotalsData(Parcel in) {
        max_dose = in.readString();
        average_dose = in.readString();
        max_dose_rate = in.readString();
        average_dose_rate = in.readString();
        readings = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the private constructor reads against.
        dest.writeString(max_dose);
        dest.writeString(average_dose);
        dest.writeString(max_dose_rate);
        dest.writeString(average_dose_rate);
        dest.writeString(readings);
    }

    public static final Creator<API2TotalsData> CREATOR = new Creator<API2TotalsData>() {
        @Override
        public API2TotalsData createFromParcel(Parcel in) {
            return new API2TotalsData(in);
        }

        @Override
        public API2TotalsData[] newArray(int size) {
            return new API2TotalsData[size];
        }
    };
}
