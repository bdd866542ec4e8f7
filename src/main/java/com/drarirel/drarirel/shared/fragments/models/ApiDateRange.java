package com.drarirel.drarirel.shared.fragments.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A day, week or month as a span of epoch milliseconds. Both ends are inclusive: start is the
 * first millisecond of the period and end its last one, in the time zone given at construction.
 */
public class ApiDateRange implements Parcelable {

  private static final int PERIOD_DAY = 0;
  private static final int PERIOD_WEEK = 1;
  private static final int PERIOD_MONTH = 2;

  private long start;
  private long end;

  /**
   * The day that holds the current time.
   */
  public ApiDateRange(final TimeZone timeZone) {
    this(timeZone, System.currentTimeMillis(), PERIOD_DAY);
  }

  /**
   * The period holding timeMillis: 1 is the week (starting on the calendar's first day of the
   * week), 2 the month, and 0 or any other value the day.
   */
  public ApiDateRange(final TimeZone timeZone, final long timeMillis, final int period) {
    Calendar calendar = Calendar.getInstance(timeZone);
    calendar.setTimeInMillis(timeMillis);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    switch (period) {
      case PERIOD_WEEK:
        // Step back day by day, so a week never crosses into the following one.
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
          calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        start = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        break;
      case PERIOD_MONTH:
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        start = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 1);
        break;
      default:
        start = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        break;
    }
    end = calendar.getTimeInMillis() - 1;
  }

  public long getStart() {
    return start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  private ApiDateRange(final Parcel parcel) {
    this.start = parcel.readLong();
    this.end = parcel.readLong();
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeLong(start);
    parcel.writeLong(end);
  }

  public static final Parcelable.Creator<ApiDateRange> CREATOR = new Parcelable.Creator<ApiDateRange>() {

    @Override
    public ApiDateRange createFromParcel(Parcel in) {
      return new ApiDateRange(in);
    }

    @Override
    public ApiDateRange[] newArray(int size) {
      return new ApiDateRange[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }
}
