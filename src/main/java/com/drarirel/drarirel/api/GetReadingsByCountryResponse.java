/*
 * Service response holding BadgeReading entries, parcelable on top of the fields of
 * BaseServiceResponse.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetReadingsByCountryResponse extends BaseServiceResponse
{
    private List<BadgeReading> readings;

    public GetReadingsByCountryResponse() {

    }

    public List<BadgeReading> getReadings() {
        return readings;
    }

    public void setReadings(List<BadgeReading> readings) {
        this.readings = readings;
    }

    /**
     * Superclass fields are read before the list, the same order writeToParcel uses; a null list
     * written with writeList reads back as null.
     */
    private GetReadingsByCountryResponse(Parcel in)
    {
        super(in);
        readings = in.readArrayList(BadgeReading.class.getClassLoader());
    }

    public static final Parcelable.Creator<GetReadingsByCountryResponse> CREATOR
            = new Parcelable.Creator<GetReadingsByCountryResponse>()
    {
        @Override
        public GetReadingsByCountryResponse createFromParcel(Parcel in)
        {
            return new GetReadingsByCountryResponse(in);
        }

        @Override
        public GetReadingsByCountryResponse[] newArray(int size)
        {
            return new GetReadingsByCountryResponse[size];
        }
    };

    /**
     * Defers to the superclass instead of returning a fixed 0.
     */
    @Override
    public int describeContents()
    {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeList(readings);
    }
}
