package com.drarirel.drarirel.db.constants;

/**
 * Column names of the drarirel_logs table. The fields are not final, so assigning one changes it for
 * every caller sharing that instance.
 */
public final class DbTableLogs extends DbTable 
{
    public class Column 
    {
        public String LOG_ID          = "log_id";
        public String USER            = "user";
        public String APP_VERSION     = "app_version";
        public String DEVICE_MODEL    = "device_model";
        public String ANDROID_VERSION = "android_version";            
        public String TAG             = "tag";
        public String MESSAGE         = "message";
        public String DATE            = "date";
    }
    
    /**
     * This is a non-static inner class, so names are read through an instance, e.g.
     * DrarirelTables.LOGS.Columns.TAG.
     */
    public Column Columns = new Column();

    public DbTableLogs()     
    {
        super("drarirel_logs");
    }
}
