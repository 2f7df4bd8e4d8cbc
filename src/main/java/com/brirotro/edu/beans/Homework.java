/*
 * Holds one homework entry mapped from JSON: the classwork and homework text, the timing, the due
 * date, the staff member and the class. Each entry carries a list of HomeworkAttachment items and
 * two HomeworkCount objects, total and seen, and each count is split into student and parent
 * values. Both nested types are non-static inner classes, so each instance is tied to an enclosing
 * Homework.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Homework {

    public class HomeworkAttachment
    {
        @SerializedName("attachment_id")
        public String attachmentId;

        @SerializedName("file_name")
        public String fileName;
    }

    public class HomeworkCount
    {
        @SerializedName("student")
        public String student;

        @SerializedName("parent")
        public String parent;

    }

    @SerializedName("homework_id")
    public String homeworkId;

    @SerializedName("period_id")
    public String periodId;

    @SerializedName("subject_name")
    public String subjectName;

    @SerializedName("classwork")
    public String classwork;

    /**
     * The JSON key "homework" fills homeworkText.
     */
    @SerializedName("homework")
    public String homeworkText;

    @SerializedName("date")
    public String date;

    @SerializedName("start_time")
    public String startTime;

    @SerializedName("end_time")
    public String endTime;

    @SerializedName("due_date")
    public String dueDate;

    @SerializedName("staff_name")
    public String staffName;

    @SerializedName("standard")
    public String standard;

    @SerializedName("division")
    public String division;

    @SerializedName("attachments")
    public List<HomeworkAttachment> attachments;

    /**
     * Total and seen share the HomeworkCount shape. Comparing seen.student with total.student, or
     * seen.parent with total.parent, relates the two counts for each audience, and every count is
     * held as a String.
     */
    @SerializedName("total")
    public HomeworkCount total;

    @SerializedName("seen")
    public HomeworkCount seen;
}
