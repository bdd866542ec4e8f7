/*
 * Parcelable holder for a numeric success flag and a list of TimezoneData entries. writeToParcel
 * writes the int and then the list, and the private constructor reads them back in that order.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class API2GetTimezoneResponse implements Parcelable {

    public Integer success;

    public List<TimezoneData> list;

    private API2GetTimezoneResponse(Parcel in) {
        // Reads a primitive int and boxes it, so after unparceling success is never null.
        success = in.readInt();
        // Rebuilt with TimezoneData's class loader; a list written as null comes back null.
        list = in.readArrayList(TimezoneData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes success, so it has to be non-null when the object is parceled.
        dest.writeInt(success);
        dest.writeList(list);
    }

    public static final Creator<API2GetTimezoneResponse> CREATOR = new Creator<API2GetTimezoneResponse>() {
        @Override
        public API2GetTimezoneResponse createFromParcel(Parcel in) {
            return new API2GetTimezoneResponse(in);
        }

        @Override
        public API2GetTimezoneResponse[] newArray(int size) {
            return new API2GetTimezoneResponse[size];
        }
    };
}
