/*
 * Holds the data-payload key whose value names the command that a push message carries.
 */
package com.drarirel.drarirel.shared.services.firebase;

public final class DrarirelFBaseMessageDataKey {
    public static final String COMMAND = "COMMAND";
}
