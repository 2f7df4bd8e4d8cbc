/*
 * Gson target for one comment, with its text, author name, profile image and timestamp.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Comment {

    @SerializedName("id")
    public int id;

    @SerializedName("comment")
    public String comment;

    @SerializedName("comment_by")
    public String commentBy;

    @SerializedName("profile_image")
    public String profileImage;

    @SerializedName("timestamp")
    public String timestamp;

    /**
     * Declared as an int, so "is_me" must arrive as a number rather than a JSON boolean.
     */
    @SerializedName("is_me")
    public int isMe;
}
