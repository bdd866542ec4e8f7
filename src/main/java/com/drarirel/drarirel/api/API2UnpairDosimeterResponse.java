/*
 * Parcelable holder for a single success string. writeToParcel and the private constructor move
 * just that value, and CREATOR is the only builder shown.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2UnpairDosimeterResponse implements Parcelable {

    public String success;

    /**
     * Reads the one string writeToParcel writes, so the Parcel holds exactly one value for this
     * type.
     */
    private API2UnpairDosimeterResponse(Parcel in) {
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

    public static final Creator<API2UnpairDosimeterResponse> CREATOR = new Creator<API2UnpairDosimeterResponse>() {
        @Override
        public API2UnpairDosimeterResponse createFromParcel(Parcel in) {
            return new API2UnpairDosimeterResponse(in);
        }

        @Override
        public API2UnpairDosimeterResponse[] newArray(int size) {
            return new API2UnpairDosimeterResponse[size];
        }
    };
}
