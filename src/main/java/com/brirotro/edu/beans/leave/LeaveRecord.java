/*
 * Gson target for one leave request: the staff member, first and last days as strings, apply date,
 * type, reason and the user id.
 */
package com.brirotro.edu.beans.leave;

import com.google.gson.annotations.SerializedName;

public class LeaveRecord {
    @SerializedName("leave_id")
    public int leaveId;
    @SerializedName("staff_name")
    public String staffName;
    @SerializedName("leave_day_min")
    public String leaveDayMin;
    @SerializedName("leave_day_max")
    public String leaveDayMax;

    @SerializedName("date_apply")
    public String dateApply;
    @SerializedName("leave_type")
    public String leaveType;
    @SerializedName("reason")
    public String reason;
    /**
     * These counts and leave_days_count are floats, so fractional values parse; a missing key
     * leaves 0.
     */
    @SerializedName("pending")
    public float pending;
    @SerializedName("approve")
    public float approve;
    @SerializedName("reject")
    public float reject;
    @SerializedName("cancel")
    public float cancel;
    @SerializedName("leave_days_count")
    public float leaveDaysCount;
    @SerializedName("user_id")
    public String userId;
}
