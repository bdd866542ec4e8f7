package com.drarirel.drarirel.db.constants;

/**
 * Column names of user_data. The fields are not final, so assigning one through Columns changes it
 * for every user of DrarirelTables.USER_DATA.
 */
public final class DbTableUserData extends DbTable
{
    public class Column
    {
        public String ACCOUNTID = "accountid";
        public String APIKEY   = "apikey";
        public String EMAIL    = "email";
        public String FIRSTNAME = "firstname";
        public String LASTNAME  = "lastname";
        public String USERID    = "userid";
        public String USERNAME  = "username";
        public String PASSWORD  = "password";
        public String TIMEZONE  = "timezone";
    }

    public Column Columns = new Column();

    public DbTableUserData()
    {
        super("user_data");
    }
}
