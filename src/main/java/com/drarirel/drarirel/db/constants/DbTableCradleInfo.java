/*
 * Names the cradles table. Its columns match DbTableDeviceInfo one for one, so the same column
 * strings work on both tables; only the table name differs.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableCradleInfo extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        public String ADDRESS="address";
        public String NAME="name";
        public String FIRMWARE_REVISION="firmware_revision";
        public String SERIAL_NUMBER="serial_number";
        public String MANUFACTURER_NAME="manufacturer_name";
        public String CONNECTION_STATE="connection_state";
        public String DATE="date";
    }
    
    // === Public Constructors ===

    public DbTableCradleInfo() {
        super("cradles");
    }
}
