/*
 * Parcelable user record that can be filled from a LoginResponse and carries the user's
 * API2MonthDoseRate list. Parceling writes the string fields and the month list in one fixed
 * order. Each month parcels its own weeks and days, so the whole dose tree travels with the user.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class API2User implements Parcelable {
    public String ID;
    public String Account;
    public String Email;
    public String Password;
    public String PasswordHash;
    public String LastUpdate;
    public String FirstName;
    public String LastName;
    public String Privilege;
    public String Description;
    public String Active;
    public String ApiKey;
    /**
     * Starts as an empty ArrayList in both public constructors, so callers can add to it at once.
     * After unparceling it holds whatever list was written, or null if null was written.
     */
    public List<API2MonthDoseRate> months;
    public String Timezone;

    public API2User() {
        months = new ArrayList<>();
    }

    /**
     * Copies each named field from loginResponse one to one; months is not taken from it and
     * starts empty. A null loginResponse throws NullPointerException on the first read.
     */
    public API2User(LoginResponse loginResponse) {
        ID = loginResponse.ID;
        Account = loginResponse.Account;
        Email = loginResponse.Email;
        Password = loginResponse.Password;
        PasswordHash = loginResponse.PasswordHash;
        LastUpdate = loginResponse.LastUpdate;
        FirstName = loginResponse.FirstName;
        LastName = loginResponse.LastName;
        Privilege = loginResponse.Privilege;
        Description = loginResponse.Description;
        Active = loginResponse.Active;
        ApiKey = loginResponse.ApiKey;
        months = new ArrayList<>();
        Timezone = loginResponse.Timezone;
    }


    /**
     * Reads fields in the exact write order, with months between ApiKey and Timezone. Moving any
     * read would shift every later value.
     */
    private API2User(Parcel in) {
        ID = in.readString();
        Account = in.readString();
        Email = in.readString();
        Password = in.readString();
        PasswordHash = in.readString();
        LastUpdate = in.readString();
        FirstName = in.readString();
        LastName = in.readString();
        Privilege = in.readString();
        Description = in.readString();
        Active = in.readString();
        ApiKey = in.readString();
        months = in.readArrayList(API2MonthDoseRate.class.getClassLoader());
        Timezone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Account);
        dest.writeString(Email);
        dest.writeString(Password);
        dest.writeString(PasswordHash);
        dest.writeString(LastUpdate);
        dest.writeString(FirstName);
        dest.writeString(LastName);
        dest.writeString(Privilege);
        dest.writeString(Description);
        dest.writeString(Active);
        dest.writeString(ApiKey);
        // writeList stores each API2MonthDoseRate through its own writeToParcel, nesting weeks and
        // days inside this Parcel.
        dest.writeList(months);
        dest.writeString(Timezone);
    }

    public static final Creator<API2User> CREATOR = new Creator<API2User>() {
        @Override
        public API2User createFromParcel(Parcel in) {
            return new API2User(in);
        }

        @Override
        public API2User[] newArray(int size) {
            return new API2User[size];
        }
    };
}
