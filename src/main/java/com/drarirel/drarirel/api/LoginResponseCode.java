package com.drarirel.drarirel.api;

/**
 * HTTP status codes the login endpoint answers with, compared against Response.code().
 */
public enum LoginResponseCode {

    /**
     * The server rejects unknown users and wrong passwords as unauthorized.
     */
    INVALID_USERNAME_OR_PASSWORD(401);

    private int value;

    LoginResponseCode(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }
}
