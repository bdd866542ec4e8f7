/*
 * Reuses the cached_readings columns, stored under the cached_user_max_readings table.
 */
package com.drarirel.drarirel.db.constants;

public final class DbTableCachedUsermaxReadings extends DbTableCachedReadings {
    
    // === Public Constructors ===

    public DbTableCachedUsermaxReadings() {
        super("cached_user_max_readings");
    }
}
