/*
 * Maps a student's leave record from JSON, including the dates, reason, comment, status, requester
 * details, class and one attachment.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StudentLeaveRecord {
    @SerializedName("leave_id")
    public String leaveId;

    @SerializedName("start_date")
    public String startDate;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("reason")
    public String reason;

    @SerializedName("comment")
    public String comment;

    /**
     * Because the class has an implicit no-argument constructor, status and userType keep 0 when
     * Gson finds no matching key.
     */
    @SerializedName("status")
    public Integer status = 0;

    @SerializedName("user_type")
    public Integer userType = 0;

    @SerializedName("created_on")
    public String createdOn;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("rollNumber")
    public String rollNumber;

    /**
     * The key "class" cannot be used as a field name because class is a reserved word in Java, so
     * it is read into className.
     */
    @SerializedName("class")
    public String className;

    @SerializedName("attachment_id")
    public String attachmentId;

    @SerializedName("file_name")
    public String fileName;
}
