/*
 * Maps a staff member's assignment to a sub-topic from JSON, including the topic text, subject and
 * a status kept as a String.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class TopicAssignment {
    @SerializedName("staff_id")
    public String staffId;

    @SerializedName("sub_topic_id")
    public String subTopicId;

    @SerializedName("staff_topic")
    public String staffTopic;

    @SerializedName("topic_sub")
    public String topicSub;

    @SerializedName("status")
    public String status;
}
