/*
 * Gson target for one remark: its text, date, attachment id, origin flag, who added or closed it,
 * the student, a file name and a type label.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Remark {

    @SerializedName("id")
    public int id;
    @SerializedName("description")
    public String description;

    @SerializedName("date")
    public String date;

    /**
     * An int, so a missing "attachment_id" leaves 0 and a non-numeric value makes parsing fail.
     */
    @SerializedName("attachment_id")
    public int attachmentId;

    @SerializedName("is_from_parent")
    public boolean isFromParent;


    @SerializedName("added_by_username")
    public String addedByUsername;

    @SerializedName("closed_by")
    public String closedBy;

    @SerializedName("student_name")
    public String studentName;

    @SerializedName("file_name")
    public String fileName;

    @SerializedName("type_text")
    public String typeText;

}
