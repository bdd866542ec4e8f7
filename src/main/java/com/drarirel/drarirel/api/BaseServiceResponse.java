package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the service responses: the success flag and message every response carries,
 * both kept as strings. Subclasses call super(in) first and super.writeToParcel first, so these
 * two fields lead the parcel.
 */
public class BaseServiceResponse implements Parcelable {

    public String success;

    public String message;

    public BaseServiceResponse() {
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order.
     */
    protected BaseServiceResponse(Parcel in) {
        success = in.readString();
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(success);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<BaseServiceResponse> CREATOR =
            new Parcelable.Creator<BaseServiceResponse>() {
                @Override
                public BaseServiceResponse createFromParcel(Parcel in) {
                    return new BaseServiceResponse(in);
                }

                @Override
                public BaseServiceResponse[] newArray(int size) {
                    return new BaseServiceResponse[size];
                }
            };
}
