/*
 * Request body updating a user's first name, last name and time zone.
 */
package com.drarirel.drarirel.api;

public class UpdateUserRequestBody {
    public String FirstName;
    public String LastName;
    public String Timezone;
}
