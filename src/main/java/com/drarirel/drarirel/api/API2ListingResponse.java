/*
 * Extends the Status response with a ResultCount integer. Both parceling paths delegate to
 * API2BaseResponse first, so Status precedes ResultCount in the Parcel.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class API2ListingResponse extends API2BaseResponse {
    public int ResultCount;

    public API2ListingResponse() {
        super();
    }

    /**
     * super(in) consumes Status first; reading ResultCount before it would take the Status bytes
     * as the count.
     */
    protected API2ListingResponse(Parcel in) {
        super(in);
        this.ResultCount = in.readInt();
    }

    public static final Parcelable.Creator<API2ListingResponse> CREATOR = new Parcelable.Creator<API2ListingResponse>() {
        @Override
        public API2ListingResponse createFromParcel(Parcel in) {
            return new API2ListingResponse(in);
        }

        @Override
        public API2ListingResponse[] newArray(int size) {
            return new API2ListingResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent write must stay first so the byte order matches the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.ResultCount);
    }
}
