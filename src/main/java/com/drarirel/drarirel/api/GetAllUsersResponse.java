/*
 * Listing response carrying API2User entries, parcelable on top of the fields of
 * API2ListingResponse.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetAllUsersResponse extends API2ListingResponse
{
    public List<API2User> Data;

    public GetAllUsersResponse()
    {
    }

    /**
     * The superclass reads its fields first and the user list comes after, matching
     * writeToParcel's order; the API2User class loader lets the list entries be rebuilt.
     */
    protected GetAllUsersResponse(Parcel in)
    {
        super(in);
        Data = in.readArrayList(API2User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeList(Data);
    }

    public static final Parcelable.Creator<GetAllUsersResponse> CREATOR
            = new Parcelable.Creator<GetAllUsersResponse>()
    {
        @Override
        public GetAllUsersResponse createFromParcel(Parcel in)
        {
            return new GetAllUsersResponse(in);
        }

        @Override
        public GetAllUsersResponse[] newArray(int size)
        {
            return new GetAllUsersResponse[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

}
