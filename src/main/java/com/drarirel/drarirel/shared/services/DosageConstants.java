/*
 * Holds two fixed double constants shared by dosage code.
 */
package com.drarirel.drarirel.shared.services;

//  dosage constants
public class DosageConstants {

	public final static double CONVERSION_RATE = 10.0;

	public final static double INTERVAL_INCREASE_RATE = 2.5;

}
