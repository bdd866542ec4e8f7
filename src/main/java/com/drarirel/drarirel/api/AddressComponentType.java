package com.drarirel.drarirel.api;

/**
 * Geocoding address component types that can name a location, with the weight GoogleAPIUtils
 * gives each. A component's weights are summed over its types, and a sum of 4 or more is taken
 * at once: a locality is the preferred name, the larger administrative areas are fallbacks.
 */
public enum AddressComponentType {

    LOCALITY("locality", 4),
    POSTAL_TOWN("postal_town", 3),
    SUBLOCALITY("sublocality", 2),
    ADMINISTRATIVE_AREA_LEVEL_3("administrative_area_level_3", 2),
    ADMINISTRATIVE_AREA_LEVEL_2("administrative_area_level_2", 1),
    ADMINISTRATIVE_AREA_LEVEL_1("administrative_area_level_1", 1),
    COUNTRY("country", 0);

    private String value;
    private int priority;

    AddressComponentType(String value, int priority) {
        this.value = value;
        this.priority = priority;
    }

    public String getValue() { return this.value; }

    public int getPriority() { return this.priority; }
}
