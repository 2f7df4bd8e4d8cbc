package com.brirotro.edu.beans;

/**
 * One row of the to-do list: its id, its subject and its due date as shown (display format).
 */
public class TodoItem {
    private final String id;
    private final String name;
    private final String date;

    public TodoItem(String id, String name, String date) {
        this.id = id;
        this.name = name;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
