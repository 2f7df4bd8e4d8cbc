package com.brirotro.edu.beans;

/**
 * A parent's child as stored in the children table: its user id, name and user name.
 */
public class Child {
    public String id;
    public String name;
    public String userName;

    public Child(String id, String name, String userName) {
        this.id = id;
        this.name = name;
        this.userName = userName;
    }
}
