/*
 * Maps one syllabus topic's progress from JSON, including the topic, staff name and id, and the
 * class.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class TopicProgress {

    @SerializedName("topic_id")
    public String topicId;

    @SerializedName("topic")
    public String topic;

    @SerializedName("staff_name")
    public String staffName;

    /**
     * Unlike the String status in TopicAssignment, this status is read as a float.
     */
    @SerializedName("status")
    public float status;

    @SerializedName("staff_id")
    public String staffId;

    @SerializedName("standard")
    public String standard;

    @SerializedName("division")
    public String division;
}
