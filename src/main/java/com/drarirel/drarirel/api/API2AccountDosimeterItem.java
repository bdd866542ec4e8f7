/*
 * Plain data holder for one dosimeter record on an account. It carries settings, readings, cradle
 * and alert state, and the owning user nested as an API2AccountDosimeterUser. Every other field is
 * kept as an unparsed String.
 */
package com.drarirel.drarirel.api;

public class API2AccountDosimeterItem {
    public String ID;
    public String AccountId;
    public String UserId;
    public String ApiKey;
    public String Threshold1;
    public String Threshold2;
    public String MeasureInterval;
    public String NowInterval;
    public String BatteryLevel;
    public String BatteryStatus;
    public String DosimeterId;
    public String LastSequenceId;
    public String TrendIndicator;
    public API2AccountDosimeterUser User;
    public String InCradle;
    public String CradleId;
    public String AlertStatus;
    public String DoseRate;
    public String SendNow;
    public String CumulativeDose;
    public String CumulativeStartDate;
    public String LastUpdated;
    public String FwVersion;
    public String FifoData;
}
