/*
 * Gson target for one assignment entry, with snake_case keys mapped to fields. The key "class"
 * goes into className because class is a Java keyword.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Assignment {

    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("sub_title")
    public String subTitle;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("class")
    public String className;
    @SerializedName("is_submitted")
    public boolean isSubmitted;
    @SerializedName("last_date")
    public String lastDate;
}
