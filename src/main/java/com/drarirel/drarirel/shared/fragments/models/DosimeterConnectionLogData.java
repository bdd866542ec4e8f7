package com.drarirel.drarirel.shared.fragments.models;

/**
 * One stored dosimeter connection: where the phone was when it connected and when (epoch
 * milliseconds). Coordinates are kept as the strings stored in the log table.
 */
public class DosimeterConnectionLogData {

  private String latitude;
  private String longitude;
  private String location_name;
  private long date;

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

  public String getLocation_name() {
    return location_name;
  }

  public void setLocation_name(String location_name) {
    this.location_name = location_name;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }
}
