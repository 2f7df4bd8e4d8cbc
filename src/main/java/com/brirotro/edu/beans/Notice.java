/*
 * Holds a notice together with counts of its recipients and readers, its attachments, the selected
 * roles and classes, SMS text and publication state. The private no-argument constructor lets Gson
 * create notices with the RecipientCount initializers applied. The public constructor instead
 * receives the attachments as JSON text and parses them into a typed list.
 */
package com.brirotro.edu.beans;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Notice {
    /**
     * This nested class is static, so Gson can create it without an enclosing Notice. Its "0"
     * defaults remain for any role missing from the JSON.
     */
    public static class RecipientCount
    {
        @SerializedName("parent")
        public String parent = "0";

        @SerializedName("student")
        public String student = "0";

        @SerializedName("staff")
        public String staff = "0";
    }

    public class NoticeAttachment
    {
        @SerializedName("attachment_id")
        public String attachmentId;

        @SerializedName("file_name")
        public String fileName;
    }

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("type")
    public String type;

    @SerializedName("date")
    public String date;

    /**
     * Both constructors run this initializer. A notice lacking total_user or seen_user therefore
     * still reports counts of "0".
     */
    @SerializedName("total_user")
    public RecipientCount totalUser = new RecipientCount();

    @SerializedName("seen_user")
    public RecipientCount seenUser = new RecipientCount();

    @SerializedName("details")
    public String details;

    @SerializedName("attachments")
    public List<NoticeAttachment> attachments;

    @SerializedName("selected_roles")
    public String[] selectedRoles;

    /**
     * Reuses ClassSection, so each selected class can be shown through getDisplayName.
     */
    @SerializedName("selected_classes")
    public List<ClassSection> selectedClasses;

    @SerializedName("sent_by")
    public String sentBy;

    @SerializedName("sms_text")
    public String smsText;

    @SerializedName("is_published")
    public String isPublished;

    /**
     * Gives Gson a no-argument constructor, so field initializers run for deserialized notices.
     */
    private Notice()
    {
    }

    /**
     * The attachments argument is JSON array text. For example,
     * [{"attachment_id":"7","file_name":"a.pdf"}] becomes a one-element list. selectedRoles,
     * selectedClasses, smsText and isPublished stay null.
     */
    public Notice(int id, String title, String type, String details, String date, String attachments, String sentBy)
    {
        this.id = id;
        this.title = title;
        this.type = type;
        this.details = details;
        this.date = date;
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so the
        // elements become NoticeAttachment objects rather than generic maps.
        this.attachments = new Gson().fromJson(attachments, new TypeToken<List<NoticeAttachment>>(){}.getType());
        this.sentBy = sentBy;
    }
}
