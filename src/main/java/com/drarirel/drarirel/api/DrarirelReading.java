/*
 * Reading record filled from API data, with string fields for dose values, coordinates and times,
 * plus the derived DateMillis and dayIndex. Only the first thirteen fields, ID through dayIndex,
 * pass through the copy constructor and the parcel, so Status through Sequence come back null
 * after either. The natural order compares ReadDate, which is not one of the copied fields.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarirel.drarirel.shared.utils.DateUtils;

public class DrarirelReading implements Comparable<DrarirelReading>, Parcelable
{
    public String ID;
    public String Drarirel;
    public String User;
    public String Account;
    public String Mode;
    public String DoseRate;
    public String DoseDifferential;
    public String Longitude;
    public String Latitude;
    public String SampleTime;
    public String ReadTime;
    /**
     * Milliseconds derived from ReadTime seconds by DrarirelApiUtils.setReadingTimeMillis; range
     * filters compare against this value.
     */
    public long DateMillis;
    public int dayIndex;

    public String Status;
    public String UUID;
    public String Dose;
    public String Cradle;
    public String CumulativeDose;
    public String DoseRateHour;
    public String DoseRateMax;
    public String SequenceId;
    public String DateTime;
    public String BatteryVoltage;
    public String HourlyDose;
    public String MaxDoseRate;
    public String Duration;
    public String AlarmStatus;
    public String AlarmTime;
    public String AlertTime;
    public String Hash;
    public String DoseReset;
    public String DosimeterId;
    public String UserId;
    public String date;
    public String ReadDate;
    public String Sequence;


    public DrarirelReading()
    {
    }

    /**
     * Field-by-field copy of ID through dayIndex; the remaining fields stay null.
     */
    public DrarirelReading(DrarirelReading original)
    {
        ID = original.ID;
        Drarirel = original.Drarirel;
        User = original.User;
        Account = original.Account;
        Mode = original.Mode;
        DoseRate = original.DoseRate;
        DoseDifferential = original.DoseDifferential;
        Longitude = original.Longitude;
        Latitude = original.Latitude;
        SampleTime = original.SampleTime;
        ReadTime = original.ReadTime;
        DateMillis = original.DateMillis;
        dayIndex = original.dayIndex;
    }

    /**
     * Same tab rule as DrarirelClusterItem: tab 0 means DoseDifferential, anything else means
     * DoseRate.
     */
    public String getDosage(int tab)
    {
        if (tab == 0)
        {
            return DoseDifferential;
        }
        else
        {
            return DoseRate;
        }
    }

    /**
     * Orders by ReadDate after DateUtils.unixTimestampToMillis converts it, earlier first; equal
     * values give 0.
     */
    @Override
    public int compareTo(DrarirelReading o)
    {
        long time1 = DateUtils.unixTimestampToMillis(ReadDate);
        long time2 = DateUtils.unixTimestampToMillis(o.ReadDate);

        int result = 0;

        if (time1 > time2)
        {
            result = 1;
        }
        else if (time1 < time2)
        {
            result = -1;
        }

        return result;
    }


    public static final Parcelable.Creator<DrarirelReading> CREATOR
            = new Parcelable.Creator<DrarirelReading>() {
        public DrarirelReading createFromParcel(Parcel in) {
            return new DrarirelReading(in);
        }

        public DrarirelReading[] newArray(int size) {
            return new DrarirelReading[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to one must be
     * added at the same place in the other.
     */
    protected DrarirelReading(Parcel in)
    {
        ID = in.readString();
        Drarirel = in.readString();
        User = in.readString();
        Account = in.readString();
        Mode = in.readString();
        DoseRate = in.readString();
        DoseDifferential = in.readString();
        Longitude = in.readString();
        Latitude = in.readString();
        SampleTime = in.readString();
        ReadTime = in.readString();
        DateMillis = in.readLong();
        dayIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ID through dayIndex only.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Drarirel);
        dest.writeString(User);
        dest.writeString(Account);
        dest.writeString(Mode);
        dest.writeString(DoseRate);
        dest.writeString(DoseDifferential);
        dest.writeString(Longitude);
        dest.writeString(Latitude);
        dest.writeString(SampleTime);
        dest.writeString(ReadTime);
        dest.writeLong(DateMillis);
        dest.writeInt(dayIndex);
    }
}
