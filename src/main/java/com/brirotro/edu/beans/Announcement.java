/*
 * Holds one announcement that Gson maps from JSON keys onto fields, with a nested attachment type.
 * Three fields (sequence, read, expanded) have no serialized name and exist only on the client
 * side. Because the class has no no-argument constructor, Gson creates instances without running
 * field initializers, so the constructor below is the only path that applies the declared
 * defaults.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Announcement {
    public class AnnouncementAttachment
    {
        @SerializedName("attachment_id")
        public String attachmentId;

        @SerializedName("file_name")
        public String fileName;
    }

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("ann_date")
    public String annDate;

    @SerializedName("type")
    public int type;

    @SerializedName("target")
    public String target;

    /**
     * This initializer only takes effect for objects built by the constructor below. Objects that
     * Gson deserializes get the value from the JSON, or null when the key is absent.
     */
    @SerializedName("ann_is_published")
    public String isPublished = "1";

    @SerializedName("is_ad")
    public long isAd;

    @SerializedName("ad_image")
    public String adImage;

    @SerializedName("ad_description")
    public String adDescription;

    @SerializedName("sent_by")
    public String sentBy;

    public int sequence = 0;

    public boolean read = false;

    public boolean expanded = false;

    /**
     * The int arguments isAd and id widen to the long fields. Target and the ad fields stay null.
     */
    public Announcement(int isAd, int id, String title, int type, String annDate, String sentBy)
    {
        this.isAd = isAd;
        this.id = id;
        this.title = title;
        this.type = type;
        this.annDate = annDate;
        this.sentBy = sentBy;
    }
}
