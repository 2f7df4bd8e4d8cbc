/*
 * Pairs a leave type id with its name, both strings, filled by Gson or passed to the constructor
 * in that order.
 */
package com.brirotro.edu.beans.leave;

import com.google.gson.annotations.SerializedName;

public class LeaveType {
    @SerializedName("leave_type_id")
    public String leaveTypeId;
    @SerializedName("leave_type")
    public String leaveType;

    public LeaveType(String leaveTypeId, String leaveType) {
        this.leaveTypeId = leaveTypeId;
        this.leaveType = leaveType;
    }
}
