/*
 * Carries one badge reading and copies it field by field to and from a Parcel: a badge id, a date
 * as text and as a long, three long values named deep, shallow and eye, a country, a BadgeLocation
 * and a day number. The private Parcel constructor and writeToParcel must list the same fields in
 * the same order and with the same types, because a Parcel holds no field names.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class BadgeReading implements Parcelable {
    private String badgeId;
    private String date;
    private long deep;
    private long shallow;
    private long eye;
    private String country;
    private BadgeLocation location;
    private long dateLong;
    private int day;

    public BadgeReading() { }

    public String getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDeep() {
        return deep;
    }

    public void setDeep(long deep) {
        this.deep = deep;
    }

    public long getShallow() {
        return shallow;
    }

    public void setShallow(long shallow) {
        this.shallow = shallow;
    }

    public long getEye() {
        return eye;
    }

    public void setEye(long eye) {
        this.eye = eye;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public BadgeLocation getLocation() {
        return location;
    }

    public void setLocation(BadgeLocation location) {
        this.location = location;
    }

    public long getDateLong() {
        return dateLong;
    }

    public void setDateLong(long dateLong) {
        this.dateLong = dateLong;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Parcelling part
     */
    private BadgeReading(Parcel in){
        // Strings may be null; writeString and readString carry a null through unchanged.
        this.badgeId = in.readString();
        this.date = in.readString();
        this.deep = in.readLong();
        this.shallow = in.readLong();
        this.eye = in.readLong();
        this.country = in.readString();
        // The nested BadgeLocation is read with its own class loader so its CREATOR can be found;
        // a null location written by writeParcelable reads back as null.
        this.location = in.readParcelable(BadgeLocation.class.getClassLoader());
        this.dateLong = in.readLong();
        // day is written last as an int, so it must also be read last and with readInt, not
        // readLong.
        this.day = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(badgeId);
        dest.writeString(date);
        dest.writeLong(deep);
        dest.writeLong(shallow);
        dest.writeLong(eye);
        dest.writeString(country);
        // Passes flags 0, so the outer flags are not handed on to the nested object.
        dest.writeParcelable(location, 0);
        dest.writeLong(dateLong);
        dest.writeInt(day);
    }

    public static final Parcelable.Creator<BadgeReading> CREATOR = new Parcelable.Creator<BadgeReading>() {
        public BadgeReading createFromParcel(Parcel in) {
            return new BadgeReading(in);
        }
        public BadgeReading[] newArray(int size) {
            return new BadgeReading[size];
        }
    };
}
