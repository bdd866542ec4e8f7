/*
 * Names the account_dosimeter table and its columns. Column is an inner class created with each
 * table object, so callers read names through an instance, as in new
 * DbTableAccountDosimeter().Columns.DOSE_RATE.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableAccountDosimeter extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        /**
         * The ID constant names the column device_id, not id, and is separate from DOSIMETER_ID
         * and CRADLE_ID. These names are non-final strings, so any query built from them reads
         * whatever value the field holds at that moment.
         */
        public String ID="device_id";
        public String DOSIMETER_ID="dosimeter_id";
        public String CRADLE_ID="cradle_id";
        public String USER_ID="user_id";
        public String ACCOUNT_ID = "account_id";
        public String MEASURED_INTERVAL = "measured_interval";
        public String THRESHOLD1 = "threshold1";
        public String THRESHOLD2 = "threshold2";
        public String API_KEY = "api_key";
        public String FW_VERSION = "fw_version";
        public String IN_CRADLE = "in_cradle";
        public String DOSE_RATE = "dose_rate";
        public String ALERT_STATUS = "alert_status";
        public String BATTERY_LEVEL = "battery_level";
        public String BATTERY_STATUS = "battery_status";
        public String FIFO_DATA = "fifo_data";
        public String LAST_SEQUENCE_ID = "last_sequence_id";
        public String SEND_NOW = "send_now";
        public String NOW_INTERVAL = "now_interval";
        public String CUMULATIVE_DOSE = "cumulative_dose";
        public String CUMULATIVE_START_DATE = "cumulative_start_date";
        public String TREND_INDICATOR = "trend_indicator";
        public String LAST_UPDATED = "last_updated";
    }
    
    // === Public Constructors ===

    public DbTableAccountDosimeter() {
        // This string is what getName returns for the table.
        super("account_dosimeter");
    }
}
