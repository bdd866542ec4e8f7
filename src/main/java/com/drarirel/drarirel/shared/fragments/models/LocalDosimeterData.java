/*
 * Mutable snapshot of a dosimeter's local readings and status: four double readings with their
 * counts and times, a trend, connection and charging flags, voltage and a message. It is created
 * from just a message, copied field by field from another snapshot, or rebuilt from a parcel. The
 * private parcel constructor and writeToParcel share one field order, sending the trend as its int
 * code and each boolean as a byte.
 */
package com.drarirel.drarirel.shared.fragments.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalDosimeterData implements Parcelable {

  private double                        ccd;
  private double                        cdr;
  private double                        tccd;
  private double                        tcdr;
  private long                          cdrCount;
  private long                          ccdCount;
  private long                          timeFromLastChange;
  private long                          recordTime;
  private long                          ccdTime;
  private DrarirelReadingTrend            trend;
  private boolean                       connected;
  private double                        voltage;
  private boolean                       charging;
  private String                        message;
  
  /**
   * Numbers start at 0 and flags at false; trend is set to STEADY because writeToParcel calls
   * trend.getValue(), which would throw on null.
   */
  public LocalDosimeterData(String message) {
    super();
    this.trend = DrarirelReadingTrend.STEADY;
    this.message = message;
  }
  
  /**
   * The argument must be non-null; every field is copied, and the trend and message are immutable,
   * so later setter calls on either object do not affect the other.
   */
  public LocalDosimeterData(LocalDosimeterData localData) {
    this.ccd                = localData.getCcd();
    this.cdr                = localData.getCdr();
    this.tccd               = localData.getTccd();
    this.tcdr               = localData.getTcdr();
    this.cdrCount           = localData.getCdrCount ();
    this.ccdCount           = localData.getCcdCount ();
    this.timeFromLastChange = localData.getTimeFromLastChange ();
    this.recordTime         = localData.getRecordTime ();
    this.ccdTime            = localData.getCcdTime ();
    this.trend              = localData.getTrend ();
    this.connected          = localData.isConnected ();
    this.voltage            = localData.getVoltage ();
    this.charging           = localData.isCharging ();
    this.message            = localData.getMessage();
  }
  
  public double getCcd() {
    return ccd;
  }

  public void setCcd(double ccd) {
    this.ccd = ccd;
  }

  public double getCdr() {
    return cdr;
  }

  public void setCdr(double cdr) {
    this.cdr = cdr;
  }

  public double getTccd() {
    return tccd;
  }

  public void setTccd(double tccd) {
    this.tccd = tccd;
  }

  public double getTcdr() {
    return tcdr;
  }

  public void setTcdr(double tcdr) {
    this.tcdr = tcdr;
  }

  public long getCdrCount() {
    return cdrCount;
  }

  public void setCdrCount(long cdrCount) {
    this.cdrCount = cdrCount;
  }

  public long getCcdCount() {
    return ccdCount;
  }

  public void setCcdCount(long ccdCount) {
    this.ccdCount = ccdCount;
  }

  public long getTimeFromLastChange() {
    return timeFromLastChange;
  }

  public void setTimeFromLastChange(long timeFromLastChange) {
    this.timeFromLastChange = timeFromLastChange;
  }

  public long getRecordTime() {
    return recordTime;
  }

  public void setRecordTime(long recordTime) {
    this.recordTime = recordTime;
  }

  public long getCcdTime() {
    return ccdTime;
  }

  public void setCcdTime(long ccdTime) {
    this.ccdTime = ccdTime;
  }

  public DrarirelReadingTrend getTrend() {
    return trend;
  }

  /**
   * A null trend is stored as given but makes a later writeToParcel throw a NullPointerException.
   */
  public void setTrend(DrarirelReadingTrend trend) {
    this.trend = trend;
  }

  public boolean isConnected() {
    return connected;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public double getVoltage() {
    return voltage;
  }

  public void setVoltage(double voltage) {
    this.voltage = voltage;
  }

  public boolean isCharging() {
    return charging;
  }

  public void setCharging(boolean charging) {
    this.charging = charging;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Reads each field in the order writeToParcel writes it; a mismatch would move every later value
   * into the wrong field.
   */
  private LocalDosimeterData(final Parcel parcel) {
    this.ccd    = parcel.readDouble();
    this.cdr    = parcel.readDouble();
    this.tccd   = parcel.readDouble();
    this.tcdr   = parcel.readDouble();
    this.cdrCount = parcel.readLong();
    this.ccdCount = parcel.readLong();
    this.timeFromLastChange = parcel.readLong();
    this.recordTime = parcel.readLong();
    this.ccdTime = parcel.readLong();
    int trendId = parcel.readInt();
    // The code goes through fromValue, so RISING written as 1 comes back as RISING and any unknown
    // code comes back as STEADY.
    this.trend = DrarirelReadingTrend.fromValue(trendId);
    // Any non-zero byte reads as true, matching the 1 or 0 written for each flag.
    this.connected = (parcel.readByte()!=0)?true:false;
    this.voltage = parcel.readDouble();
    this.charging = (parcel.readByte()!=0)?true:false;
    this.message = parcel.readString();
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeDouble(ccd);
    parcel.writeDouble(cdr);
    parcel.writeDouble(tccd);
    parcel.writeDouble(tcdr);
    parcel.writeLong(cdrCount);
    parcel.writeLong(ccdCount);
    parcel.writeLong(timeFromLastChange);
    parcel.writeLong(recordTime);
    parcel.writeLong(ccdTime);
    // The trend is stored as its int code rather than the enum itself, so the reader must map it
    // back with fromValue.
    parcel.writeInt(trend.getValue());
    parcel.writeByte((byte) (connected?1:0) );
    parcel.writeDouble(voltage);
    parcel.writeByte((byte) (charging?1:0) );
    parcel.writeString(message);
  }

  /**
   * Android uses this creator to rebuild single snapshots and arrays of them from a parcel.
   */
  public static final Parcelable.Creator<LocalDosimeterData> CREATOR = new Parcelable.Creator<LocalDosimeterData>() {

    @Override
    public LocalDosimeterData createFromParcel(Parcel in) {
      return new LocalDosimeterData(in);
    }

    @Override
    public LocalDosimeterData[] newArray(int size) {
      return new LocalDosimeterData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

}
