// Error type of the in-memory replacement for the Firebase Realtime Database (a server that can't be had here);
// raised only where a test refuses reads.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
