/*
 * Parcelable alert record with location, level, detected dosage, subject, content, time, alarm and
 * user identifiers, a deletion flag and a location name. All twelve fields are Strings.
 * writeToParcel and the private constructor move them in declaration order, and CREATOR rebuilds
 * instances.
 */
package com.drarirel.drarirel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class APIGetAlertsResponseItem implements Parcelable {

    public String ID;

    public String Location;

    public String AlertLevel;

    public String DetectedDosage;

    public String Subject;

    public String Content;

    public String TimeGenerated;

    public String AlarmId;

    public String NotificationType;

    public String UserId;

    public String IsDeleted;

    public String LocationName;

    /**
     * Reads all twelve strings in declaration order, exactly as writeToParcel writes them. An
     * added field must go at the same position on both sides, or every later value shifts.
     */
    private APIGetAlertsResponseItem(Parcel in) {
        ID = in.readString();
        Location = in.readString();
        AlertLevel = in.readString();
        DetectedDosage = in.readString();
        Subject = in.readString();
        Content = in.readString();
        TimeGenerated = in.readString();
        AlarmId = in.readString();
        NotificationType = in.readString();
        UserId = in.readString();
        IsDeleted = in.readString();
        LocationName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must keep matching the private constructor one field at a time.
        dest.writeString(ID);
        dest.writeString(Location);
        dest.writeString(AlertLevel);
        dest.writeString(DetectedDosage);
        dest.writeString(Subject);
        dest.writeString(Content);
        dest.writeString(TimeGenerated);
        dest.writeString(AlarmId);
        dest.writeString(NotificationType);
        dest.writeString(UserId);
        dest.writeString(IsDeleted);
        dest.writeString(LocationName);
    }

    public static final Creator<APIGetAlertsResponseItem> CREATOR = new Creator<APIGetAlertsResponseItem>() {
        @Override
        public APIGetAlertsResponseItem createFromParcel(Parcel in) {
            return new APIGetAlertsResponseItem(in);
        }

        @Override
        public APIGetAlertsResponseItem[] newArray(int size) {
            return new APIGetAlertsResponseItem[size];
        }
    };
}
