/*
 * Model of one alert, built from a server alerts response item or rebuilt from a parcel. The
 * response constructor parses the numeric strings, turns the seconds timestamp into milliseconds,
 * marks the alert unread when its time lies within an hour of the given current time, and splits a
 * "latitude,longitude" string into a UserLocation. The private parcel constructor and
 * writeToParcel must handle the fields in the same order, with the nested user and location sent
 * as parcelables.
 */
package com.drarirel.drarirel.shared.fragments.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.APIGetAlertsResponseItem;

public class AlertData implements Parcelable {

  private long       alert_id;
  private long       date;
  private double     ccd;
  private String     dosimeterID;
  private long       duration;
  private API2User   user;
  private UserLocation location;
  private boolean    is_read;
  private String     content;
  private String     subject;
  
  public AlertData() {
    super();
  }

  /**
   * currentTime must be in milliseconds to match date; a null or non-numeric ID, DetectedDosage or
   * TimeGenerated makes parseLong or parseDouble throw.
   */
  public AlertData(final APIGetAlertsResponseItem alertItem, final long currentTime) {
    super();
    double  long_val = 0.0;
    double  lat_val  = 0.0;
    String  locationName = "N/A";
    int     separatorIndex;
    this.alert_id     = Long.parseLong(alertItem.ID);
    this.ccd          = Double.parseDouble(alertItem.DetectedDosage);
    // TimeGenerated holds seconds, so 1700000 becomes 1700000000 milliseconds here.
    this.date         = Long.parseLong(alertItem.TimeGenerated)*1000L;
    // alerts generated within the last hour are treated as unread
    this.is_read      = true;
    // The absolute value means a date up to an hour ahead of currentTime also counts as unread;
    // for example, currentTime 10000000 and date 7000000 give a delta of 3000000, which is at most
    // 3600000, so is_read becomes false.
    long timeDelta = Math.abs(currentTime - this.date);
    if(timeDelta<=3600000L) {
      this.is_read = false;
    }
    // Duration and dosimeter id get the same fixed values for every alert; the response item does
    // not supply them.
    this.duration     = 300000L;
    this.dosimeterID  = "DS001";
    this.subject      = alertItem.Subject;
    // Null subject and content are replaced with empty strings, so objects built by this
    // constructor never return null from their getters.
    if (this.subject==null) {
    	this.subject = "";
    }
    this.content      = alertItem.Content;
    if (this.content==null) {
    	this.content = "";
    }
    // The user object carries only the user id from the alert item; its other fields are left as
    // API2User's constructor sets them.
    this.user         = new API2User();
    this.user.ID      = alertItem.UserId;
    String  locationString = alertItem.Location; // "latitude,longitude" or null
    if (locationString!=null && locationString.length()>0) {
      // The string is split at its first comma, so "51.5,-0.12" gives latitude 51.5 and longitude
      // -0.12; a non-empty string with no comma makes substring throw.
      separatorIndex = locationString.indexOf(",");
      lat_val = Double.parseDouble(locationString.substring(0, separatorIndex));
      long_val = Double.parseDouble(locationString.substring(separatorIndex+1));
      // The location name is taken from the item only when coordinates are present; otherwise the
      // location is 0,0 named "N/A".
      locationName  = alertItem.LocationName;
    }
    this.location = new UserLocation();
    location.setLatitude(lat_val);
    location.setLongitude(long_val);
    location.setLocationName(locationName);
  }

  public long getAlert_id() {
    return alert_id;
  }

  public void setAlert_id(long alert_id) {
    this.alert_id = alert_id;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public double getCcd() {
    return ccd;
  }

  public void setCcd(double ccd) {
    this.ccd = ccd;
  }

  public String getDosimeterID() {
    return dosimeterID;
  }

  public void setDosimeterID(String dosimeterID) {
    this.dosimeterID = dosimeterID;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public UserLocation getLocation() {
    return location;
  }

  public void setLocation(UserLocation location) {
    this.location = location;
  }

  public API2User getUser() {
    return user;
  }

  public void setUser(API2User user) {
    this.user = user;
  }

  public boolean is_read() {
    return is_read;
  }

  public void setIs_read(boolean is_read) {
    this.is_read = is_read;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }
  
  /**
   * Reads in the same order writeToParcel writes.
   */
  private AlertData(final Parcel parcel) {
    this.ccd = parcel.readDouble();
    this.date = parcel.readLong();
    this.duration = parcel.readLong();
    this.dosimeterID = parcel.readString();
    // Each nested parcelable is read with its own class loader so Android can find its CREATOR.
    this.user = (API2User) parcel.readParcelable(API2User.class.getClassLoader());
    this.location = (UserLocation) parcel.readParcelable(UserLocation.class.getClassLoader());
    // Any positive byte reads as true, matching the 1 or 0 that writeToParcel stores.
    this.is_read = parcel.readByte() > 0;
    this.content = parcel.readString();
    this.subject = parcel.readString();
    this.alert_id = parcel.readLong();
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    // The order here, with alert_id last, does not follow the field declarations, and the parcel
    // constructor depends on it exactly.
    parcel.writeDouble(ccd);
    parcel.writeLong(date);
    parcel.writeLong(duration);
    parcel.writeString(dosimeterID);
    parcel.writeParcelable(user, 0);
    parcel.writeParcelable(location, 0);
    parcel.writeByte((byte)( is_read ? 1 : 0 ) );
    parcel.writeString(content);
    parcel.writeString(subject);
    parcel.writeLong(alert_id);
  }

  public static final Parcelable.Creator<AlertData> CREATOR = new Parcelable.Creator<AlertData>() {

    @Override
    public AlertData createFromParcel(Parcel in) {
      return new AlertData(in);
    }

    @Override
    public AlertData[] newArray(int size) {
      return new AlertData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }
}
