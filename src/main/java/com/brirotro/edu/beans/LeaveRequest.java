/*
 * Maps a leave request from JSON, including its dates, reason, reviewer comment, requester's first
 * name and one flat attachment id and file name.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class LeaveRequest {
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
     * This is a boxed Integer with no default, so it stays null when the status key is missing.
     */
    @SerializedName("status")
    public Integer status;

    @SerializedName("created_on")
    public String createdOn;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("attachment_id")
    public String attachmentId;

    @SerializedName("file_name")
    public String fileName;
}
