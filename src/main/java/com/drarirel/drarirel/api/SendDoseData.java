/*
 * JSON body for posting one dose: user, date, dose rate and unit, all strings.
 */
package com.drarirel.drarirel.api;

public class SendDoseData {
	public String User;
	public String Date;
	public String DoseRate;
	public String UnitOfMeasurement;
}
