/*
 * Gson target for one day of a leave, with its id, date, day type, status and comment.
 */
package com.brirotro.edu.beans.leave;

import com.google.gson.annotations.SerializedName;

public class LeaveDetails {
    @SerializedName("leave_details_id")
    public int leaveDetailsId;
    @SerializedName("leave_date")
    public String leaveDate;
    @SerializedName("leave_day_type")
    public int leaveDayType;
    @SerializedName("leave_status")
    public int leaveStatus;
    @SerializedName("comment")
    public String comment;
    /**
     * Not annotated, so Gson fills it only from a "selected" key; otherwise it stays false.
     */
    public boolean selected = false;

    /**
     * Keeps false when the JSON omits "cancellable", since Gson starts from the declared initial
     * value.
     */
    @SerializedName("cancellable")
    public boolean cancellable = false;
}
