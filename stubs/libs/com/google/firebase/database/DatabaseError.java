/*
 * Stand-in for DatabaseError (com.google.firebase.database, Firebase Realtime Database, not served
 * by any registry here): why the database refused to read a location.
 */
package com.google.firebase.database;

public final class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
