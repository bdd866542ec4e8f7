/*
 * Carries the fields of a login reply as public strings and lets Android pass it between
 * components as a Parcelable. writeToParcel writes all thirteen fields, and the private Parcel
 * constructor reads them back in exactly the same order. CREATOR relies on that matching order to
 * rebuild an instance.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResponse implements Parcelable {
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
    public String Timezone;

    /**
     * Leaves every field null; callers fill the fields by direct assignment afterwards.
     */
    public LoginResponse() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Adding, removing or reordering a
     * field in only one of the two methods shifts every later value into the wrong field.
     */
    private LoginResponse(Parcel in) {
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
        Timezone = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries only strings and no file descriptors.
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
        dest.writeString(Timezone);
    }

    /**
     * Android finds this creator by its field name when unparcelling; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<LoginResponse> CREATOR
            = new Parcelable.Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
