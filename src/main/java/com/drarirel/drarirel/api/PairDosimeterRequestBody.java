/*
 * Request body pairing a dosimeter with an account, a user and a firmware version. It is
 * Parcelable, so it can travel between Android components; the write and read methods must keep
 * the same field order.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PairDosimeterRequestBody implements Parcelable {
	public String DosimeterId;
	public String AccountId;
	public String UserId;
	public String FwVersion;
	
	public PairDosimeterRequestBody() {}
	
	/**
	 * Reads the four strings in the exact order writeToParcel writes them, so both methods must
	 * change together.
	 */
	private PairDosimeterRequestBody(Parcel in) {
		DosimeterId = in.readString();
		AccountId = in.readString();
		UserId = in.readString();
		FwVersion = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(DosimeterId);
		dest.writeString(AccountId);
		dest.writeString(UserId);
		dest.writeString(FwVersion);
	}
	
	/**
	 * Android looks this creator up by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<PairDosimeterRequestBody> CREATOR 
		= new Parcelable.Creator<PairDosimeterRequestBody>() {
		public PairDosimeterRequestBody createFromParcel(Parcel in) {
			return new PairDosimeterRequestBody(in);
		}
		
		public PairDosimeterRequestBody[] newArray(int size) {
			return new PairDosimeterRequestBody[size];
		}
	};
}
