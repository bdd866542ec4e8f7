/*
 * Subclass of API2ErrorMessageObj that adds no fields or behaviour.
 */
package com.drarirel.drarirel.api;

public class API2PushAlertResponse extends API2ErrorMessageObj {
}
