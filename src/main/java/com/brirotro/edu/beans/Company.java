/*
 * Gson target for a company: its id, name, list of industries, numeric status and logo URL.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Company {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("industry")
    public List<String> industry;

    @SerializedName("status")
    public int status = 0;

    @SerializedName("logo_url")
    public String logoUrl;

    /**
     * Has no annotation, so Gson matches it by its own field name; it stays false when no such key
     * arrives.
     */
    public boolean selected = false;
}
