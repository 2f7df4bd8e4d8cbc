/*
 * Holds a status, message, timestamp and image URL as strings. Gson fills them from the named
 * keys, or the constructor sets them in that argument order; the JSON key "timeStamp" lands in the
 * field timestamp.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("message")
    public String message;
    @SerializedName("timeStamp")
    public String timestamp;
    @SerializedName("imageUrl")
    public String imageUrl;

    public ApiResponse(String status, String message, String timestamp, String imageUrl) {
        this.status = status;
        this.message = message;
        this.timestamp = timestamp;
        this.imageUrl = imageUrl;
    }
}
