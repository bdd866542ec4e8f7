/*
 * One time zone entry: name, prefix, PHPTimezoneValue, offset, id and sort key.
 */
package com.drarirel.drarirel.api;

public class TimezoneData {
    public String Name;
    public String Prefix;
    public String PHPTimezoneValue;
    public Float Offset;
    public Long Id;
    public Long Sort;
}
