/*
 * Command names matched case-insensitively by the messaging service; alert sync also runs for any
 * command not listed here, and SYNC_ALERTS is the default when a message names none.
 */
package com.drarirel.drarirel.shared.services.firebase;

public final class DrarirelFBaseMessageDataValues {
    public static final String SYNC_SERVICE_SETTINGS    = "SYNC_SERVICE_SETTINGS";
    public static final String PUSH_DEBUG_LOGS          = "PUSH_DEBUG_LOGS";
    public static final String SYNC_ALERTS              = "SYNC_ALERTS";
    public static final String SYNC_TIME                = "SYNC_TIME";
    public static final String RESET_COUNTERS           = "RESET_COUNTERS";
}
