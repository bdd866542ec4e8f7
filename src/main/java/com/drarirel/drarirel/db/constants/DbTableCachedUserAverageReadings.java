/*
 * Names the cached_user_average_readings table, with columns for a user id, a value and a date.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableCachedUserAverageReadings extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        public String USERID="userid";
        public String VALUE="value";
        public String DATE="date";
    }
    
    // === Public Constructors ===

    public DbTableCachedUserAverageReadings() {
        super("cached_user_average_readings");
    }
}
