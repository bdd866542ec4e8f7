/*
 * Names the geo_lookup table, whose columns pair a latitude and a longitude with a location name.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableGeoLookup extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        public String LATITUDE="latitude";
        public String LONGITUDE="longitude";
        public String LOCATION_NAME="location_name";
    }
    
    // === Public Constructors ===

    public DbTableGeoLookup() {
        super("geo_lookup");
    }
}
