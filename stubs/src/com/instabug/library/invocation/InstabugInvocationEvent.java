/*
 * Stand-in for InstabugInvocationEvent of the Instabug SDK (see com.instabug.library.Instabug):
 * the user gesture that opens the bug reporter.
 */
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    SHAKE
}
