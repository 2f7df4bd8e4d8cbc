/*
 * Maps a syllabus subject from JSON, including its id, name, class, progress, total lectures and
 * staff name. selected is a client-side flag.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class SyllabusSubject {

    @SerializedName("syllabus_subject_id")
    public int syllabusSubjectId;

    @SerializedName("subject_name")
    public String subjectName;

    @SerializedName("standard")
    public String standard;

    @SerializedName("division")
    public String division;

    /**
     * Progress is a float, so the JSON value must be numeric.
     */
    @SerializedName("progress")
    public float progress;

    @SerializedName("total_lecture")
    public int totalLecture;

    @SerializedName("staff_name")
    public String staffName;

    public boolean selected = false;
}
