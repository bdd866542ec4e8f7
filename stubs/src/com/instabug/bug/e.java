/*
 * Stand-in for the bug-report manager of the Instabug SDK (com.instabug.bug.e, an obfuscated
 * name the SDK ships with; see com.instabug.library.Instabug). It holds the report being written.
 */
package com.instabug.bug;

import com.instabug.bug.model.Bug;

public class e {

    private static e instance;

    private Bug bug;

    public static synchronized e a() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /**
     * The report being written, started here when there is none.
     */
    public synchronized Bug d() {
        if (bug == null) {
            bug = new Bug();
        }
        return bug;
    }
}
