/*
 * Parcelable triple of ID, Setting and Value strings.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class GetLatestVersionItem implements Parcelable
{
    public String ID;
    public String Setting;
    public String Value;

    /**
     * The only constructor is private and reads a parcel, so the shown code builds instances only
     * through CREATOR; fields are read in the same order writeToParcel writes them.
     */
    private GetLatestVersionItem(Parcel in)
    {
        ID = in.readString();
        Setting = in.readString();
        Value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Setting);
        dest.writeString(Value);
    }

    public static final Parcelable.Creator<GetLatestVersionItem> CREATOR
            = new Parcelable.Creator<GetLatestVersionItem>() {
        public GetLatestVersionItem createFromParcel(Parcel in) {
            return new GetLatestVersionItem(in);
        }

        public GetLatestVersionItem[] newArray(int size) {
            return new GetLatestVersionItem[size];
        }
    };
}
