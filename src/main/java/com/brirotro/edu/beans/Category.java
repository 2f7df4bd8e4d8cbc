/*
 * Carries a category's id, name and creation date as strings, filled by Gson from the named keys
 * or through the constructor in that order.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Category {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("createdDate")
    public String createdDate;

    public Category(String id, String name, String createdDate) {
        this.id = id;
        this.name = name;
        this.createdDate = createdDate;
    }
}
