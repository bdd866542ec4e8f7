package com.drarirel.drarirel.db.constants;

/**
 * Column names of the timezones table, read through DrarirelTables.TIMEZONES.Columns. The fields are
 * not final.
 */
public final class DbTableTimezones extends DbTable 
{
    public class Column 
    {
        public String ID                     = "id";
        public String NAME                   = "name";
        public String PREFIX                 = "prefix";            
        public String OFFSET                 = "offset";
        public String PHP_TIMEZONE_VALUE     = "php_timezone_value";
        public String SORT                   = "sort";
    }
    
    public Column Columns = new Column();

    public DbTableTimezones()     
    {
        super("timezones");
    }
}
