package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Common Parcelable base of the day, week and month dose-rate groups. It holds no state of its
 * own, so it writes nothing; subclasses call super(in) and super.writeToParcel first and then
 * handle their own fields.
 */
public class API2TimeGroupedDoseRate implements Parcelable {

    public API2TimeGroupedDoseRate() {
    }

    protected API2TimeGroupedDoseRate(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
