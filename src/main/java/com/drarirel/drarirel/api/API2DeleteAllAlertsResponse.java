/*
 * Parcelable holder for a user_id string and a success string. writeToParcel and the private
 * Parcel constructor move both values in the same fixed order, and CREATOR rebuilds the object
 * from a Parcel.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2DeleteAllAlertsResponse implements Parcelable {

    public String user_id;

    public String success;

    public API2DeleteAllAlertsResponse() {
    }

    /**
     * Reads user_id then success, matching the write order; swapping either side would swap the
     * two values after unparceling.
     */
    private API2DeleteAllAlertsResponse(Parcel in) {
        user_id = in.readString();
        success = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(success);
    }

    public static final Creator<API2DeleteAllAlertsResponse> CREATOR = new Creator<API2DeleteAllAlertsResponse>() {
        @Override
        public API2DeleteAllAlertsResponse createFromParcel(Parcel in) {
            return new API2DeleteAllAlertsResponse(in);
        }

        @Override
        public API2DeleteAllAlertsResponse[] newArray(int size) {
            return new API2DeleteAllAlertsResponse[size];
        }
    };
}
