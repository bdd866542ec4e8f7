/*
 * Immutable login payload that stores the username argument in Email, alongside Password.
 */
package com.drarirel.drarirel.api;

public class LoginRequestBody
{
    public final String Email;
    public final String Password;

    public LoginRequestBody(String username, String password)
    {
        Email = username;
        Password = password;
    }
}
