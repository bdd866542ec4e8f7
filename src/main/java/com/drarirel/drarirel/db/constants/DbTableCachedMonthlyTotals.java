/*
 * Names the cached_monthly_totals table. Its columns match the daily and weekly totals tables one
 * for one; only the table name differs.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableCachedMonthlyTotals extends DbTable {
    
    // === Public Properties ===

    public Column Columns = new Column();

    // === Public Classes ===

    public class Column {
        public String DATE="date";
        public String USER="user";
        public String MAX_DOSE="max_dose";
        public String AVERAGE_DOSE="average_dose";
        public String MAX_DOSE_RATE="max_dose_rate";
        public String AVERAGE_DOSE_RATE="average_dose_rate";
        public String READINGS="readings";
    }
    
    // === Public Constructors ===

    public DbTableCachedMonthlyTotals() {
        super("cached_monthly_totals");
    }
}
