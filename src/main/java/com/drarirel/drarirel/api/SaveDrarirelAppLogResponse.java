/*
 * Service reply to saving an app log. It adds no fields of its own, so CREATOR's private
 * constructor just hands the parcel to BaseServiceResponse.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SaveDrarirelAppLogResponse extends BaseServiceResponse {

    // === Constants ===

    public static final Parcelable.Creator<SaveDrarirelAppLogResponse> CREATOR =
            new Parcelable.Creator<SaveDrarirelAppLogResponse>() {

                // Android finds this creator by its field name and uses it to rebuild instances
                // from a Parcel.
                public SaveDrarirelAppLogResponse createFromParcel(Parcel in) {
                    return new SaveDrarirelAppLogResponse(in);
                }

                public SaveDrarirelAppLogResponse[] newArray(int size) {
                    return new SaveDrarirelAppLogResponse[size];
                }
            };

    // === Private Constructors ===

    private SaveDrarirelAppLogResponse(Parcel in) {
        super(in);
    }
}
