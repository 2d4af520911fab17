// Error type of the in-memory replacement for the Firebase Realtime Database (a server that can't be had here); never raised.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}
}
