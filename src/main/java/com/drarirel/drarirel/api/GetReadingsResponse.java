/*
 * Holds a list of readings on top of the success flag and message of BaseServiceResponse, and
 * carries it as a Parcelable. The parcel holds the base fields first, then the list, and the
 * Parcel constructor reads them back in that order.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Readings found near a position.
 */
public class GetReadingsResponse extends BaseServiceResponse
{
    private List<BadgeReading> readings;

    public GetReadingsResponse() {
    }

    public List<BadgeReading> getReadings() {
        return readings;
    }

    /**
     * Superclass state is read first, then the readings, matching writeToParcel.
     */
    private GetReadingsResponse(Parcel in)
    {
        super(in);
        // The BadgeReading class loader is needed to rebuild list elements; a list written as null
        // is read back as null, not as an empty list.
        readings = in.readArrayList(BadgeReading.class.getClassLoader());
    }

    public static final Parcelable.Creator<GetReadingsResponse> CREATOR
            = new Parcelable.Creator<GetReadingsResponse>()
    {
        @Override
        public GetReadingsResponse createFromParcel(Parcel in)
        {
            return new GetReadingsResponse(in);
        }

        @Override
        public GetReadingsResponse[] newArray(int size)
        {
            return new GetReadingsResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Must come after the superclass write so the layout matches the constructor's read order.
        dest.writeList(readings);
    }
}
