/*
 * Gson target for a feedback reply: a status string plus a data object. That object holds two
 * lists, the submitted feedback items and the responses to them. Each entry carries its own text
 * and creation date.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FeedbackResponse {

    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public FeedbackData data;
    public class FeedbackData {
        @SerializedName("feedback")
        public List<FeedbackItem> feedback;
        @SerializedName("response")
        public List<ResponseItem> response;
    }

    /**
     * One response in the list. user_type arrives as a string, and the date stays as the unparsed
     * text.
     */
    public class ResponseItem {
        @SerializedName("user_type")
        public String userType;
        @SerializedName("response_created_date")
        public String responseCreatedDate;
        @SerializedName("response_text")
        public String responseText;

    }

    /**
     * One submitted feedback entry. Its status and attachment_id are read as strings, not numbers.
     */
    public class FeedbackItem {
        @SerializedName("subject")
        public String subject;

        @SerializedName("description")
        public String description;
        @SerializedName("status")
        public String status;

        @SerializedName("attachment_id")
        public String attachmentId;

        @SerializedName("feedback_created_date")
        public String feedbackCreatedDate;
    }
}
