/*
 * Plain holder of the pairing reply: dosimeter, account, user and firmware version strings.
 */
package com.drarirel.drarirel.api;

public class PairDosimeterResponse {
	public String DosimeterId;
	public String AccountId;
	public String UserId;
	public String FwVersion;
}
