/*
 * Names the alert table and its columns, reached through an instance's Columns field.
 */
package com.drarirel.drarirel.db.constants;

public class DbTableAlert extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        /**
         * ALERT_ID, DOSIMETER_ID, USER_ID and OWNER_ID are distinct columns. LATITUDE, LONGITUDE
         * and LOCATION_NAME use the same strings as the geo_lookup and connection log tables.
         */
        public String ALERT_ID = "alert_id";
        public String CCD = "ccd";
        public String DATE = "date";
        public String DURATION = "duration";
        public String DOSIMETER_ID = "dosimeter_id";
        public String USER_ID = "user_id";
        public String LATITUDE = "latitude";
        public String LONGITUDE = "longitude";
        public String OWNER_ID = "owner_id";
        public String LOCATION_NAME = "location_name";
        public String IS_READ = "is_read";
        public String DATE_FETCHED = "date_fetched";
        public String SUBJECT = "subject";
        public String CONTENT = "content";
        public String PAGE = "page";
    }
    
    // === Public Constructors ===

    public DbTableAlert() {
        super("alert");
    }
}
