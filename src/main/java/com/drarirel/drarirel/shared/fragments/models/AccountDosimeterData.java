/*
 * Holds one dosimeter record for an account as public String fields, including values that look
 * numeric, so callers read and write them directly. Objects can be parcelled through writeToParcel
 * and rebuilt by CREATOR through the private parcel constructor, and both must handle the fields
 * in the same order. Records sort by DosimeterId.
 */
package com.drarirel.drarirel.shared.fragments.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDosimeterData implements Comparable<AccountDosimeterData>, Parcelable {

  /**
   * Every field is a public String that stays null unless a caller assigns it or it is read back
   * from a parcel.
   */
  public String ID;
  public String DosimeterId;
  public String CradleId;
  public String AccountId;
  public String UserId;
  public String MeasureInterval;
  public String Threshold1;
  public String Threshold2;
  public String ApiKey;
  public String FwVersion;
  public String InCradle;
  public String DoseRate;
  public String AlertStatus;
  public String BatteryLevel;
  public String BatteryStatus;
  public String FifoData;
  public String LastSequenceId;
  public String SendNow;
  public String NowInterval;
  public String CumulativeDose;
  public String CumulativeStartDate;
  public String TrendIndicator;
  public String LastUpdated;


  public AccountDosimeterData() {
    super();
  }

  public AccountDosimeterData(final DeviceInfoData deviceInfoData) {
    super();
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
   * reordering a field in one place without the other shifts every later value into the wrong
   * field.
   */
  private AccountDosimeterData(final Parcel parcel) {
    this.ID = parcel.readString();
    this.DosimeterId = parcel.readString();
    this.CradleId = parcel.readString();
    this.AccountId = parcel.readString();
    this.UserId = parcel.readString();
    this.MeasureInterval = parcel.readString();
    this.Threshold1 = parcel.readString();
    this.Threshold2 = parcel.readString();
    this.ApiKey = parcel.readString();
    this.FwVersion = parcel.readString();
    this.InCradle = parcel.readString();
    this.DoseRate = parcel.readString();
    this.AlertStatus = parcel.readString();
    this.BatteryLevel = parcel.readString();
    this.BatteryStatus = parcel.readString();
    this.FifoData = parcel.readString();
    this.LastSequenceId = parcel.readString();
    this.SendNow = parcel.readString();
    this.NowInterval = parcel.readString();
    this.CumulativeDose = parcel.readString();
    this.CumulativeStartDate = parcel.readString();
    this.TrendIndicator = parcel.readString();
    this.LastUpdated = parcel.readString();
  }

  /**
   * Writes all the fields as strings in declaration order, which the parcel constructor mirrors;
   * null fields go through writeString unchanged.
   */
  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeString(ID);
    parcel.writeString(DosimeterId);
    parcel.writeString(CradleId);
    parcel.writeString(AccountId);
    parcel.writeString(UserId);
    parcel.writeString(MeasureInterval);
    parcel.writeString(Threshold1);
    parcel.writeString(Threshold2);
    parcel.writeString(ApiKey);
    parcel.writeString(FwVersion);
    parcel.writeString(InCradle);
    parcel.writeString(DoseRate);
    parcel.writeString(AlertStatus);
    parcel.writeString(BatteryLevel);
    parcel.writeString(BatteryStatus);
    parcel.writeString(FifoData);
    parcel.writeString(LastSequenceId);
    parcel.writeString(SendNow);
    parcel.writeString(NowInterval);
    parcel.writeString(CumulativeDose);
    parcel.writeString(CumulativeStartDate);
    parcel.writeString(TrendIndicator);
    parcel.writeString(LastUpdated);
  }

  /**
   * Android uses this creator to rebuild single objects and arrays of this type from a parcel.
   */
  public static final Parcelable.Creator<AccountDosimeterData> CREATOR = new Parcelable.Creator<AccountDosimeterData>() {

    @Override
    public AccountDosimeterData createFromParcel(Parcel in) {
      return new AccountDosimeterData(in);
    }

    @Override
    public AccountDosimeterData[] newArray(int size) {
      return new AccountDosimeterData[size];
    }
  };

  /**
   * Returns 0 because the parcel holds only strings and no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Orders records by plain string comparison of DosimeterId, so both records need a non-null
   * DosimeterId or a NullPointerException is thrown; for example "D10" sorts before "D9" because
   * characters are compared one by one.
   */
  @Override
  public int compareTo(final AccountDosimeterData another) {
    int compareVal;
    compareVal = this.DosimeterId.compareTo(another.DosimeterId);
    return compareVal;
  }
}
