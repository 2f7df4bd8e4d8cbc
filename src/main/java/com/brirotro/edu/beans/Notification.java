/*
 * Maps one notification from JSON, including its date, type, target and read flag, plus optional
 * ad image and description. Two client-side fields, selected and position, carry no serialized
 * name.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Notification {
    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("notif_date")
    public String notifDate;

    @SerializedName("is_ad")
    public long isAd;

    @SerializedName("type")
    public int type;

    @SerializedName("target")
    public String target;

    @SerializedName("notif_is_read")
    public String notifIsRead;

    @SerializedName("ad_image")
    public String adImage;

    @SerializedName("ad_description")
    public String adDescription;

    /**
     * selected and position have no annotation, so Gson uses their field names as keys. Their
     * defaults match Java's zero values, so they hold even when Gson skips initializers.
     */
    public boolean selected = false;

    public int position = 0;

    /**
     * The int arguments isAd and id widen to the long fields, and the ad fields stay null.
     */
    public Notification(int isAd, int id, String title, String notifDate, int type, String target, String notifIsRead)
    {
        this.isAd = isAd;
        this.id = id;
        this.title = title;
        this.notifDate = notifDate;
        this.type = type;
        this.target = target;
        this.notifIsRead = notifIsRead;
    }
}
