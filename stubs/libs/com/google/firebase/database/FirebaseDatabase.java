/*
 * Stand-in for FirebaseDatabase (com.google.firebase.database, Firebase Realtime Database, not
 * served by any registry here, and its server can't be had): the client of a database that the API
 * stand-in serves at <edu.api.host>/firebase/ (DatabaseReference reads it).
 */
package com.google.firebase.database;

public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
