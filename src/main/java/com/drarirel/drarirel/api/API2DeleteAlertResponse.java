/*
 * Parcelable holder for a single success string. writeToParcel writes that string and the private
 * constructor reads it back. No public constructor is declared, so code in this document builds
 * instances only through CREATOR.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2DeleteAlertResponse implements Parcelable {

    public String success;

    /**
     * Reads the only value writeToParcel writes, so the Parcel holds exactly one string for this
     * type.
     */
    private API2DeleteAlertResponse(Parcel in) {
        success = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(success);
    }

    public static final Creator<API2DeleteAlertResponse> CREATOR = new Creator<API2DeleteAlertResponse>() {
        @Override
        public API2DeleteAlertResponse createFromParcel(Parcel in) {
            return new API2DeleteAlertResponse(in);
        }

        @Override
        public API2DeleteAlertResponse[] newArray(int size) {
            return new API2DeleteAlertResponse[size];
        }
    };
}
