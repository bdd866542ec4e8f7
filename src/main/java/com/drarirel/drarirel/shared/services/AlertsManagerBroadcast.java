package com.drarirel.drarirel.shared.services;

//  alert manager broadcast
public enum AlertsManagerBroadcast {

	//  Definitions

	NEW_ALERT("NEW_ALERT"),
	ROWS_INSERTED("ROWS_INSERTED"),
	START_SYNC("START_SYNC"),
	END_SYNC("END_SYNC");


	//  Properties

	private String value;


	//  Constructors

	AlertsManagerBroadcast(String value) {
		// The constant's name is appended to the prefix with no separator, so filters must match
		// getValue() and not the bare name.
		this.value = "com.mirion.drarirel.shared.services" + value;
	}


	//  Getters and Setters

	public String getValue() {
		return value;
	}

}
