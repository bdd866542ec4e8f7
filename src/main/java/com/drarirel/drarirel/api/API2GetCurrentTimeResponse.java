/*
 * Parcelable holder for a server time, given both as a Unix timestamp and as a preformatted date
 * string. The Parcel constructor and writeToParcel agree on one order, and CREATOR rebuilds
 * instances.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2GetCurrentTimeResponse implements Parcelable {
    public Long unix_timestamp;
    public String formatted_date;

    /**
     * Reads formatted_date before unix_timestamp, mirroring writeToParcel, which writes the string
     * first although the fields are declared in the other order.
     */
    protected API2GetCurrentTimeResponse(Parcel in) {
        this.formatted_date = in.readString();
        this.unix_timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.formatted_date );
        // writeLong unboxes unix_timestamp, so it has to be non-null whenever the object is
        // parceled.
        dest.writeLong(this.unix_timestamp);
    }

    public static final Creator<API2GetCurrentTimeResponse> CREATOR = new Creator<API2GetCurrentTimeResponse>() {
        @Override
        public API2GetCurrentTimeResponse createFromParcel(Parcel in) {
            return new API2GetCurrentTimeResponse(in);
        }

        @Override
        public API2GetCurrentTimeResponse[] newArray(int size) {
            return new API2GetCurrentTimeResponse[size];
        }
    };
}
