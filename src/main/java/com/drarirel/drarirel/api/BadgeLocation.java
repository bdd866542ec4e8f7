/*
 * Carries a reading position between components as a Parcelable holding two coordinate strings,
 * latitude and longitude. The CREATOR rebuilds it through the private Parcel constructor, which
 * reads both strings back in the order writeToParcel wrote them.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reading position, with both coordinates kept as the strings the server sends.
 */
public class BadgeLocation implements Parcelable {
    private String latitude;
    private String longitude;

    public BadgeLocation() { }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private BadgeLocation(Parcel in) {
        this.latitude = in.readString();
        this.longitude = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Latitude is written first; swapping this order without changing the constructor would
        // swap the coordinates after unparcelling.
        dest.writeString(latitude);
        dest.writeString(longitude);
    }

    /**
     * The framework uses this CREATOR to rebuild instances and arrays when the object is
     * unparcelled.
     */
    public static final Parcelable.Creator<BadgeLocation> CREATOR = new Parcelable.Creator<BadgeLocation>() {
        public BadgeLocation createFromParcel(Parcel in) {
            return new BadgeLocation(in);
        }
        public BadgeLocation[] newArray(int size) {
            return new BadgeLocation[size];
        }
    };
}
