/*
 * Holds the reading_totals table name, passed to the DbTable base constructor, and its seven
 * column names as non-final strings reached through the Columns instance.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableReadingTotals extends DbTable 
{
    public class Column 
    {
        public String USERID             = "userid";
        public String RANGE_START        = "range_start";
        public String RANGE_END          = "range_end";
        public String MAX_DOSE           = "max_dose";
        public String AVERAGE_DOSE       = "average_dose";
        public String MAX_DOSE_RATE      = "max_dose_rate";
        public String AVERAGE_DOSE_RATE  = "average_dose_rate";
    }
    
    /**
     * Column is a non-static inner class, so names are read as READING_TOTALS.Columns.RANGE_START,
     * and assigning a field changes it for every caller of that shared instance.
     */
    public Column Columns = new Column();

    public DbTableReadingTotals()     
    {
        super("reading_totals");
    }
}
