/*
 * Plain data holder for the user nested in a dosimeter record; every field is a String.
 */
package com.drarirel.drarirel.api;

public class API2AccountDosimeterUser {
    public String ID;
    public String Account;
    public String FirstName;
    public String LastName;
    public String Email;
    public String ApiKey;
    public String Timezone;
}
