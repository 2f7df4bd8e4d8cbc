/*
 * Stand-in for DataSnapshot (com.google.firebase.database, Firebase Realtime Database, not served
 * by any registry here): a location's value as read, in JSON; getValue fills a class's fields from
 * it through Gson (served), and gives null where the location holds nothing.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

public final class DataSnapshot {

    private final String json;

    DataSnapshot(String json) {
        this.json = json;
    }

    public <T> T getValue(Class<T> valueType) {
        return new Gson().fromJson(json, valueType);
    }
}
