/*
 * Response base holding a single Status string that can travel through an Android Parcel.
 * Subclasses such as API2ListingResponse extend both parceling paths, so Status always comes first
 * in the stream.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2BaseResponse implements Parcelable {
    public String Status;

    public API2BaseResponse() {
    }

    /**
     * Reads the one string writeToParcel writes; a subclass must call this through super(in)
     * before reading its own fields.
     */
    protected API2BaseResponse(Parcel in) {
        this.Status = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Status);
    }

    public static final Creator<API2BaseResponse> CREATOR = new Creator<API2BaseResponse>() {
        @Override
        public API2BaseResponse createFromParcel(Parcel in) {
            return new API2BaseResponse(in);
        }

        @Override
        public API2BaseResponse[] newArray(int size) {
            return new API2BaseResponse[size];
        }
    };
}
