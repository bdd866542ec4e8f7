/*
 * Plain reply holding a success string and a message string.
 */
package com.drarirel.drarirel.api;

public class API2Response {

    public String success;

    public String message;
}
