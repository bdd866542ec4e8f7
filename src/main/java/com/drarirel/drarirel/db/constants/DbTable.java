/*
 * Base for table constants: each subclass passes its table name to the constructor, and getName
 * returns it unchanged.
 */
package com.drarirel.drarirel.db.constants;

public class DbTable {
    
    // === Protected Properties ===

    protected String name;

    // === Public Constructors ===

    public DbTable(String name) {
        this.name = name;
    }

    // === Public Accessors ===
    
    public String getName() {
        return this.name;
    }
}
