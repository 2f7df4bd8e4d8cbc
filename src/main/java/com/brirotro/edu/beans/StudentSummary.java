/*
 * Maps a student's attendance summary from JSON, including names, status, roll number, parent
 * phone and a leave flag. onLeave keeps 0 when the key is absent.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StudentSummary {

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("status")
    public String status;

    @SerializedName("rollNumber")
    public String rollNumber;

    @SerializedName("parent_phone_no")
    public String parentPhoneNo;

    @SerializedName("on_leave")
    public Integer onLeave = 0;
}
