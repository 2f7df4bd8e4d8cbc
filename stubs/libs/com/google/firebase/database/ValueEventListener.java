/*
 * Stand-in for ValueEventListener (com.google.firebase.database, Firebase Realtime Database, not
 * served by any registry here): told of a location's value, and when reading it is refused.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
