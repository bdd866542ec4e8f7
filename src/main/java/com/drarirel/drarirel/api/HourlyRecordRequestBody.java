/*
 * Request body for an hourly dosimeter record, with boxed numeric fields that start as null and a
 * timestamp that starts at 0, parcelable through a fixed field order.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class HourlyRecordRequestBody implements Parcelable
{
    public String Drarirel = null;
    public String Cradle = null;
    public String User = null;
    public String Account = null;
    public String DosimeterId = null;
    public Double Dose = null;
    public Double DoseRate = null;
    public Double DoseRateHour = null;
    public Integer DoseReset = null;
    public Double DoseRateMax = null;
    public String DoseDifferential = null;
    public Double SequenceId = null;
    public Double Latitude = null;
    public Double Longitude = null;
    public String DateTime = null;
    public String HourlyDose = null;
    public Double MaxDoseRate = null;
    public Double BatteryVoltage = null;
    public Double AlertTime = null;
    public String Hash = null;
    public Double DoseRateFromFIFO = null;
    public String UUID = null;
    /**
     * Starts null like the others, since reference fields default to null without an initializer.
     */
    public Double ReadPeriod;
    public String Reset = null;
    /**
     * new Long(0) creates a separate boxed zero rather than the cached Long.valueOf(0).
     */
    public Long timestamp = new Long(0);

    public HourlyRecordRequestBody()
    {

    }

    /* Parcel code begin */

    private HourlyRecordRequestBody(Parcel in)
    {
        // Reads all 25 fields in writeToParcel's order; every boxed numeric field is read as a
        // primitive, so each one comes back non-null.
        Drarirel = in.readString();
        Cradle = in.readString();
        User = in.readString();
        Account = in.readString();
        DosimeterId = in.readString();
        Dose = in.readDouble();
        DoseRate = in.readDouble();
        DoseRateHour = in.readDouble();
        DoseReset = in.readInt();
        DoseRateMax = in.readDouble();
        DoseDifferential = in.readString();
        SequenceId = in.readDouble();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        DateTime = in.readString();
        HourlyDose = in.readString();
        MaxDoseRate = in.readDouble();
        BatteryVoltage = in.readDouble();
        AlertTime = in.readDouble();
        Hash = in.readString();
        DoseRateFromFIFO = in.readDouble();
        UUID = in.readString();
        ReadPeriod = in.readDouble();
        Reset = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * writeDouble, writeInt and writeLong unbox their arguments, so every Double, Integer and Long
     * field must be set before parceling or a NullPointerException is thrown.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(Drarirel);
        dest.writeString(Cradle);
        dest.writeString(User);
        dest.writeString(Account);
        dest.writeString(DosimeterId);
        dest.writeDouble(Dose);
        dest.writeDouble(DoseRate);
        dest.writeDouble(DoseRateHour);
        dest.writeInt(DoseReset);
        dest.writeDouble(DoseRateMax);
        dest.writeString(DoseDifferential);
        dest.writeDouble(SequenceId);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeString(DateTime);
        dest.writeString(HourlyDose);
        dest.writeDouble(MaxDoseRate);
        dest.writeDouble(BatteryVoltage);
        dest.writeDouble(AlertTime);
        dest.writeString(Hash);
        dest.writeDouble(DoseRateFromFIFO);
        dest.writeString(UUID);
        dest.writeDouble(ReadPeriod);
        dest.writeString(Reset);
        dest.writeLong(timestamp);
    }

    public static final Parcelable.Creator<HourlyRecordRequestBody> CREATOR
            = new Parcelable.Creator<HourlyRecordRequestBody>()
    {
        @Override
        public HourlyRecordRequestBody createFromParcel(Parcel in)
        {
            return new HourlyRecordRequestBody(in);
        }

        @Override
        public HourlyRecordRequestBody[] newArray(int size)
        {
            return new HourlyRecordRequestBody[size];
        }
    };

    /* Parcel code end */
}
