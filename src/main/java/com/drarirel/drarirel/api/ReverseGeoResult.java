/*
 * Holds one reverse-geocoding result: type tags, address components and the formatted address.
 */
package com.drarirel.drarirel.api;

import java.util.List;

public class ReverseGeoResult {
    public List<String> types;

    public List<AddressComponent> address_components;

    public String formatted_address;
}
