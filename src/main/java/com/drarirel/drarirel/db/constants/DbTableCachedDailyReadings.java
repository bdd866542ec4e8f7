/*
 * Names the cached_daily_readings table and its columns. The list repeats the columns of
 * DbTableCachedReadings and adds CUMULATIVE_DOSE. Because this class extends DbTable directly and
 * not DbTableCachedReadings, renaming a column means editing this class, the weekly and monthly
 * readings classes and cached_readings separately.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableCachedDailyReadings extends DbTable {

    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        /**
         * USER and USERID, SEQUENCE and SEQUENCEID, and DOSE and HOURLYDOSE each name a separate
         * column.
         */
        public String READINGID="readingid";
        public String DRARIREL="drarirel";
        public String CRADLE="cradle";
        public String USER="user";
        public String ACCOUNTID="accountid";
        public String MODE="mode";
        public String DOSE="dose";
        public String VALUE="value";
        public String DOSERATEHOUR="doseratehour";
        public String DOSERATEMAX="doseratemax";
        public String DOSEDIFFERENTIAL="dosedifferential";
        public String LONGITUDE="longitude";
        public String LATITUDE="latitude";
        public String SAMPLETIME="sampletime";
        public String READTIME="readtime";
        public String READDATE="readdate";
        public String ALARMSTATUS="alarmstatus";
        public String ALARMTIME="alarmtime";
        public String DOSERESET="dosereset";
        public String DOSIMETERID="dosimeterid";
        public String SEQUENCE="sequence";
        public String DATETIME="datetime";
        public String HOURLYDOSE="hourlydose";
        public String MAXDOSERATE="maxdoserate";
        public String BATTERYVOLTAGE="batteryvoltage";
        public String ALERTTIME="alerttime";
        public String STATUS="status";
        public String USERID="userid";
        public String HASH="hash";
        public String UUID="uuid";
        public String DURATION="duration";
        public String SEQUENCEID="sequenceid";
        /**
         * Present here and in the weekly and monthly readings tables, but not in cached_readings
         * or cached_user_max_readings.
         */
        public String CUMULATIVE_DOSE = "cumulative_dose";
        public String DATE = "date";
    }
    
    // === Public Constructors ===

    public DbTableCachedDailyReadings() {
        // The table name returned by getName.
        super("cached_daily_readings");
    }
}
