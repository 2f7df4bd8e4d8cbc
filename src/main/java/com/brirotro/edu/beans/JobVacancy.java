package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class JobVacancy {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("total_vacancy")
    public int totalVacancy;
    @SerializedName("job_title")
    public List<String> jobTitles;
    @SerializedName("location")
    public List<String> locations;
    @SerializedName("application_last_date")
    public String applicationLastDate;
    @SerializedName("logo_url")
    public String logoUrl;
    public boolean expired;

    /**
     * Local state, not read from JSON: the row to mark when the list shows (a notification's vacancy).
     */
    public boolean highlight = false;
}
