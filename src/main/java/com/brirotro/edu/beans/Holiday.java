/*
 * Maps one holiday entry from JSON, including its date range or single date and its type.
 * repeatAnnually is an Integer with no initializer, so it stays null when the key is absent.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Holiday {
    @SerializedName("id")
    public String id;

    @SerializedName("holiday_name")
    public String holidayName;

    @SerializedName("start_date")
    public String startDate;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("date")
    public String date;

    @SerializedName("repeat_annually")
    public Integer repeatAnnually;

    @SerializedName("type")
    public String type;
}
