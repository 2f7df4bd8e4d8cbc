/*
 * Holds a student's identifiers, name, class, roll number, contact number and a selection flag. It
 * has two constructors for two uses: one for a class-list entry with a parent and a roll number,
 * and one for a contact entry.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StudentInfo {
    @SerializedName("id")
    public String id;

    @SerializedName("parentId")
    public String parentId;

    @SerializedName("name")
    public String name;

    @SerializedName("stdDiv")
    public String standardDivision;

    @SerializedName("rollNo")
    public String rollNo;

    @SerializedName("contactNo")
    public String contactNo;

    /**
     * This is an int rather than a boolean, and both constructors start it at 0.
     */
    @SerializedName("selected")
    public int selected;

    /**
     * contactNo is set to "", so every String field is non-null whenever the arguments are.
     */
    public StudentInfo(String id, String parentId, String name, String standardDivision, String rollNo)
    {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.standardDivision = standardDivision;
        this.rollNo = rollNo;
        this.contactNo = "";
        this.selected = 0;
    }

    /**
     * parentId, standardDivision and rollNo are set to "" rather than left null.
     */
    public StudentInfo(String id, String name, String contactNo)
    {
        this.id = id;
        this.parentId = "";
        this.name = name;
        this.standardDivision = "";
        this.rollNo = "";
        this.contactNo = contactNo;
        this.selected = 0;
    }
}
