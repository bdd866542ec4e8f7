/*
 * Listing reply holding a list of DrarirelReading items plus an API2TotalsData, made Parcelable on
 * top of API2ListingResponse.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ReadingsResponse extends API2ListingResponse {
    public List<DrarirelReading> Data;
    public API2TotalsData totals;

    public ReadingsResponse() { }

    /**
     * The base class reads its own fields first, then Data and totals follow. writeToParcel writes
     * in that same order, so the three steps must stay in step.
     */
    protected ReadingsResponse(Parcel in) {
        super(in);
        // readArrayList needs DrarirelReading's class loader to rebuild the list elements.
        Data = in.readArrayList(DrarirelReading.class.getClassLoader());
        totals = (API2TotalsData)in.readParcelable(API2TotalsData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(Data);
        dest.writeParcelable(totals, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReadingsResponse> CREATOR = new Parcelable.Creator<ReadingsResponse>() {
        public ReadingsResponse createFromParcel(Parcel in) {
            return new ReadingsResponse(in);
        }

        public ReadingsResponse[] newArray(int size) {
            return new ReadingsResponse[size];
        }
    };
}
