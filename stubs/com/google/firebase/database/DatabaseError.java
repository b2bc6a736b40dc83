package com.google.firebase.database;

/** Stand-in for the Realtime Database error type (the in-memory database cancels no listener). */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
