/*
 * Maps a placement drive from JSON, including its date, package, location, number of openings,
 * detail text, process steps and attachments. It also has a client-side selected flag.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Placement {
    @SerializedName("title")
    public String title;

    @SerializedName("placement_date")
    public String placementDate;

    /**
     * The key "package" cannot be used as a field name because package is a reserved word in Java,
     * so it is read into packageName.
     */
    @SerializedName("package")
    public String packageName;

    @SerializedName("location")
    public String location;

    @SerializedName("opening")
    public int opening;

    @SerializedName("detail")
    public String detail;

    /**
     * Each string is one step, kept in the order the JSON array lists them.
     */
    @SerializedName("process")
    public List<String> process;

    @SerializedName("attachments")
    public List<PlacementAttachment> attachments;

    public boolean selected = false;

    public class PlacementAttachment
    {
        @SerializedName("attachment_id")
        public String attachmentId;

        @SerializedName("file_name")
        public String fileName;
    }

}
