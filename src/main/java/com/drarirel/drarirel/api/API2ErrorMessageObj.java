package com.drarirel.drarirel.api;

/**
 * Response whose body carries a single ResponseContent text, the server's result or error
 * message. It is null when the body has no such field.
 */
public class API2ErrorMessageObj {

    private String ResponseContent;

    public String getResponseContent() {
        return ResponseContent;
    }
}
