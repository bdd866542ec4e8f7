/*
 * Names the device_readings table, with columns for account id, user id, Drarirel, date, dosage,
 * latitude and longitude.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableDeviceReadings extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        public String ACCOUNTID="accountid";
        public String DATE="date";
        public String DOSAGE="dosage";
        public String DRARIREL="drarirel";
        public String LATITUDE="latitude";
        public String LONGITUDE="longitude";
        public String USERID="userid";
    }
    
    // === Public Constructors ===

    public DbTableDeviceReadings() {
        super("device_readings");
    }
}
