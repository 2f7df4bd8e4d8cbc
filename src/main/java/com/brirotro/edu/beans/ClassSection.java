/*
 * Pairs a standard and a division, and formats the two for display.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ClassSection {
    @SerializedName("standard")
    public String standard;

    @SerializedName("division")
    public String division;

    public ClassSection() {
    }

    public ClassSection(String standard, String division) {
        this.standard = standard;
        this.division = division;
    }

    /**
     * Joins the two parts with a hyphen, so standard "10" and division "B" give "10-B". A null
     * part prints as "null".
     */
    public String getDisplayName() {
        return standard + "-" + division;
    }
}
