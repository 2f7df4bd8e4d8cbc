/*
 * Gson target for one exam entry: date, start and finish times, subject, details and total. All
 * are kept as strings as the JSON gives them.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ExamSchedule {

    @SerializedName("date")
    public String date;
    @SerializedName("finish_time")
    public String finishTime;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("subject")
    public String subject;
    @SerializedName("exam_details")
    public String examDetails;
    @SerializedName("total")
    public String total;
}
