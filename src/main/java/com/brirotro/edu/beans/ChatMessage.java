/*
 * Gson target for one chat message: its text, timestamp string, numeric user id and user name.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ChatMessage {

    @SerializedName("message")
    public String message;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("user_id")
    public int userId;
    @SerializedName("user_name")
    public String userName;

}
