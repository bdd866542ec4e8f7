/*
 * Parcelable request body for pushing an alert, with title, message, dosage, location and location
 * name as Strings. The four-argument constructor turns a numeric dosage and a UserLocation into
 * those strings. The Parcel constructor and writeToParcel move the five fields in one shared
 * order.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarirel.drarirel.shared.fragments.models.UserLocation;

public class APIPushAlertRequestBody implements Parcelable {
    public String Title;
    public String Message;
    public String Dosage;
    public String Location;
    public String LocationName;

    public APIPushAlertRequestBody() {

    }

    /**
     * Dosage goes through Double.toString: 0.25 becomes "0.25", and 0.0001 becomes "1.0E-4".
     * Location is latitude and longitude joined by a comma and a space. lastKnownLocation is
     * dereferenced at once, so it must not be null.
     */
    public APIPushAlertRequestBody(String title, String message, double dosage, UserLocation lastKnownLocation) {
        Title = title;
        Message = message;
        Dosage = Double.toString(dosage);
        Location = lastKnownLocation.getLatitude() + ", " + lastKnownLocation.getLongitude();
        LocationName = lastKnownLocation.getLocationName();
    }

    /**
     * Reads Title, Message, Dosage, Location, LocationName, the same order writeToParcel writes
     * them.
     */
    private APIPushAlertRequestBody(Parcel in) {
        Title = in.readString();
        Message = in.readString();
        Dosage = in.readString();
        Location = in.readString();
        LocationName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Title);
        dest.writeString(Message);
        dest.writeString(Dosage);
        dest.writeString(Location);
        dest.writeString(LocationName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<APIPushAlertRequestBody> CREATOR = new Creator<APIPushAlertRequestBody>() {
        @Override
        public APIPushAlertRequestBody createFromParcel(Parcel in) {
            return new APIPushAlertRequestBody(in);
        }

        @Override
        public APIPushAlertRequestBody[] newArray(int size) {
            return new APIPushAlertRequestBody[size];
        }
    };
}
