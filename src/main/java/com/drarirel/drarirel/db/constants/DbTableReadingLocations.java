/*
 * Maps the reading_locations table name, handed to the DbTable base constructor, to its two column
 * names, held as non-final strings on one Columns instance.
 */
package com.drarirel.drarirel.db.constants;

/**
 * Column names of reading_locations, read through DrarirelTables.READING_LOCATIONS.Columns.
 */
public final class DbTableReadingLocations extends DbTable 
{
    public class Column 
    {
        public String READINGID    = "readingid";
        public String LOCATIONNAME = "locationname";
    }
    
    public Column Columns = new Column();

    public DbTableReadingLocations()     
    {
        super("reading_locations");
    }
}
