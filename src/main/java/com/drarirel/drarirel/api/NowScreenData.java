/*
 * Plain holder of one reading's date, unit, dose rate and user, all as strings.
 */
package com.drarirel.drarirel.api;

public class NowScreenData {
    public String Date;
    public String UnitOfMeasurement;
    public String DoseRate;
    public String User;
}
