/*
 * Holds one subject's marks and exam details. Marks is kept as a String, so any numeric work has
 * to parse it first.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ExamMark {
    @SerializedName("subject")
    public String subject;

    @SerializedName("marks")
    public String marks;

    @SerializedName("exam_details")
    public String examDetails;

    public ExamMark(String subject, String marks, String examDetails) {
        this.subject = subject;
        this.marks = marks;
        this.examDetails = examDetails;

    }
}
