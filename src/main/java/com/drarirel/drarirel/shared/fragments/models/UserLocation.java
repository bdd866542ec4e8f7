package com.drarirel.drarirel.shared.fragments.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position with the place name found for it. Coordinates are 0,0 and the name null until set.
 */
public class UserLocation implements Parcelable {

  private double latitude;
  private double longitude;
  private String locationName;

  public UserLocation() {
    super();
  }

  /**
   * Takes the coordinates of a platform location; the name is left for the caller to set.
   */
  public UserLocation(final Location location) {
    super();
    this.latitude = location.getLatitude();
    this.longitude = location.getLongitude();
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public String getLocationName() {
    return locationName;
  }

  public void setLocationName(String locationName) {
    this.locationName = locationName;
  }

  /**
   * Reads in the same order writeToParcel writes.
   */
  private UserLocation(final Parcel parcel) {
    this.latitude = parcel.readDouble();
    this.longitude = parcel.readDouble();
    this.locationName = parcel.readString();
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeDouble(latitude);
    parcel.writeDouble(longitude);
    parcel.writeString(locationName);
  }

  public static final Parcelable.Creator<UserLocation> CREATOR = new Parcelable.Creator<UserLocation>() {

    @Override
    public UserLocation createFromParcel(Parcel in) {
      return new UserLocation(in);
    }

    @Override
    public UserLocation[] newArray(int size) {
      return new UserLocation[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }
}
