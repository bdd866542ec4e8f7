/*
 * Plain data holder for a user profile, with identity, contact, privilege, timezone and
 * verification fields all kept as Strings.
 */
package com.drarirel.drarirel.api;

public class API2GetUserInfoResponse {
    public String ID ;
    public String Account ;
    public String Email ;
    public String FirstName ;
    public String LastName  ;
    public String Mobile ;
    public String Description  ;
    public String Privilege ;
    public String LastUpdate ;
    public String Active  ;
    public String ApiKey  ;
    public String Timezone ;
    public String resetToken ;
    public String isVerified ;
}
