/*
 * Adds nothing to API2Response; it only gives this reply its own type.
 */
package com.drarirel.drarirel.api;

public class API2LogoutResponse extends API2Response {
}
