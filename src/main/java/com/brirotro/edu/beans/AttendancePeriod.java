/*
 * Describes one timetable period and its attendance value. onLeave defaults to 0, and because the
 * class has an implicit no-argument constructor, that default survives when the key is missing
 * from the JSON.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class AttendancePeriod {
    @SerializedName("start_time")
    public String startTime;

    @SerializedName("finish_time")
    public String finishTime;

    @SerializedName("period_subject")
    public String periodSubject;

    @SerializedName("attendance")
    public String attendance;

    @SerializedName("on_leave")
    public Integer onLeave = 0;
}
