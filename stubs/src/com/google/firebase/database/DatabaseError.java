/*
 * Stand-in for DatabaseError of firebase-database (see FirebaseDatabase). The in-memory database
 * has no permissions or network, so nothing here cancels a listener; the type exists for
 * ValueEventListener.onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
