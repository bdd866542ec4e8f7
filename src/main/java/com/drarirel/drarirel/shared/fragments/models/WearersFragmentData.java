/*
 * Holds the view state of a wearers screen (the selected tab, the dosage graph filter mode and a
 * reference date range) and moves it through an Android Parcel. A new instance starts on tab 1 in
 * DAYS mode, with a range that DateUtils.getOneDayRange builds from the current time.
 * writeToParcel and the private Parcel constructor work as a pair, and CREATOR is the hook Android
 * calls to rebuild an instance from a Parcel.
 */
package com.drarirel.drarirel.shared.fragments.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarirel.drarirel.shared.fragments.adapters.controllers.DosageGraphFilterMode;
import com.drarirel.drarirel.shared.utils.DateUtils;

public class WearersFragmentData implements Parcelable {

	//  Properties

	private int tab;
	private DosageGraphFilterMode graphFilterMode;
	/**
	 * Replaced only through setReferenceDate; the getter returns this same object rather than a
	 * copy.
	 */
	private ApiDateRange referenceDate;


	//  Constructors

	public WearersFragmentData() {
		tab = 1;
		graphFilterMode = DosageGraphFilterMode.DAYS;
		// Evaluated at construction, so two instances made at different moments can hold different
		// default ranges.
		referenceDate = DateUtils.getOneDayRange(System.currentTimeMillis());
	}


	//  Getters and Setters

	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public DosageGraphFilterMode getGraphFilterMode() {
		return graphFilterMode;
	}

	public void setGraphFilterMode(DosageGraphFilterMode graphFilterMode) {
		this.graphFilterMode = graphFilterMode;
	}

	public ApiDateRange getReferenceDate() {
		return referenceDate;
	}

	public void setReferenceDate(ApiDateRange referenceDate) {
		this.referenceDate = referenceDate;
	}


	//  Implement Parcelable

	@Override
	public int describeContents() {
		// Zero declares that the parcelled contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the Parcel constructor, which reads tab first, the
		// filter mode second and the reference date third.
		dest.writeInt(tab);
		// writeParcelable requires DosageGraphFilterMode to implement Parcelable; a null mode is
		// written as a null marker and read back as null.
		dest.writeParcelable(graphFilterMode, 0);
		// writeValue writes a type tag before the data, so readValue can rebuild the object as
		// long as ApiDateRange is a type that Parcel.writeValue supports.
		dest.writeValue(referenceDate);
	}

	/**
	 * Reads only what writeToParcel wrote, in the same order.
	 */
	private WearersFragmentData(Parcel in) {
		this.tab = in.readInt();
		this.graphFilterMode = in.readParcelable(DosageGraphFilterMode.class.getClassLoader());
		// The cast succeeds only if readValue rebuilds an ApiDateRange, which holds when the same
		// Parcel written by writeToParcel is read.
		this.referenceDate = (ApiDateRange) in.readValue(ApiDateRange.class.getClassLoader());
	}

	public static final Creator<WearersFragmentData> CREATOR = new Creator<WearersFragmentData>() {
		@Override
		public WearersFragmentData createFromParcel(Parcel source) {
			return new WearersFragmentData(source);
		}

		@Override
		public WearersFragmentData[] newArray(int size) {
			return new WearersFragmentData[size];
		}
	};

}
