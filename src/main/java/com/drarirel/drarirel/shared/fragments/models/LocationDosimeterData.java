/*
 * Empty model class with no fields or methods of its own.
 */
package com.drarirel.drarirel.shared.fragments.models;

public class LocationDosimeterData {

}
