/*
 * Maps a staff member's profile from JSON, including contact details, degree, classes, subjects,
 * address, job type, join date and an active status.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StaffMember {
    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("phone_no")
    public String phoneNo;

    @SerializedName("email")
    public String email;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("degree")
    public String degree;

    /**
     * Classes and subjects are each one String rather than a list, so splitting them is left to
     * the reader.
     */
    @SerializedName("classes")
    public String classes;

    @SerializedName("subjects")
    public String subjects;

    @SerializedName("address_line_1")
    public String addressLine1;

    @SerializedName("job_type")
    public String jobType;

    @SerializedName("join_date")
    public String joinDate;

    /**
     * This field is a boolean, so the JSON must supply a boolean value for it.
     */
    @SerializedName("status")
    public boolean status;
}
