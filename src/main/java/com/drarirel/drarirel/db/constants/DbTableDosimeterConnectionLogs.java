/*
 * Names the dosimeter_connection_logs table, with columns for a log id, a MAC address, latitude,
 * longitude, location name and date.
 */
package com.drarirel.drarirel.db.constants;

public class DbTableDosimeterConnectionLogs extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        public String LOG_ID = "log_id";
        public String MAC_ADDRESS = "mac_address";
        public String LATITUDE = "latitude";
        public String LONGITUDE = "longitude";
        public String LOCATION_NAME = "location_name";
        public String DATE = "date";
    }
    
    // === Public Constructors ===

    public DbTableDosimeterConnectionLogs() {
        super("dosimeter_connection_logs");
    }
}
