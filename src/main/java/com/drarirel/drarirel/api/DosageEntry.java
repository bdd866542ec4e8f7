/*
 * Extends the charting library's Entry so each plotted point also carries an actual index, a
 * reading id and latitude and longitude strings, and makes the point Parcelable. The chart value
 * and x index live in the Entry superclass, so writeToParcel reads them through getVal and
 * getXIndex, and the Parcel constructor hands them back to super.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.github.mikephil.charting.data.Entry;

public class DosageEntry extends Entry implements Parcelable {
    private static final String TAG = DosageEntry.class.getSimpleName();


    private int actualIndex;

    private String readingId;
    private String latitude;
    private String longitude;

    /**
     * Same as calling the public constructor; it adds no state, so actualIndex stays 0 and the
     * strings stay null.
     */
    public static DosageEntry createFor(float val, int xIndex) {
        return new DosageEntry(val, xIndex);
    }

    public DosageEntry(float val, int xIndex) {
        super(val, xIndex);
        // Logs every construction made through the public constructor at debug level; the Parcel
        // constructor does not log.
        Log.d(TAG, "DosageEntry val=" + val + ", xIndex=" + xIndex);
    }

    public int getActualIndex() {
        return actualIndex;
    }

    public void setActualIndex(int actualIndex) {
        this.actualIndex = actualIndex;
    }

    public String getReadingId() {
        return readingId;
    }

    public void setReadingId(String readingId) {
        this.readingId = readingId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Parcelling part
     */
    private DosageEntry(Parcel in) {
        // Java evaluates super arguments left to right, so readFloat runs before readInt, matching
        // the write order of value then x index.
        super(in.readFloat(), in.readInt());
        this.actualIndex = in.readInt();
        this.readingId = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(getVal());
        dest.writeInt(getXIndex());
        dest.writeInt(actualIndex);
        dest.writeString(readingId);
        dest.writeString(latitude);
        dest.writeString(longitude);
    }

    public static final Parcelable.Creator<DosageEntry> CREATOR = new Parcelable.Creator<DosageEntry>() {
        public DosageEntry createFromParcel(Parcel in) {
            return new DosageEntry(in);
        }
        public DosageEntry[] newArray(int size) {
            return new DosageEntry[size];
        }
    };
}
