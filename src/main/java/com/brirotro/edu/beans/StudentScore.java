/*
 * Maps a student's quiz results from JSON: the names, user name and class, plus one score entry
 * per difficulty level.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentScore {
    public class DifficultyScore {
        @SerializedName("difficulty_name")
        public String difficultyName;

        @SerializedName("score")
        public String score;
    }

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("user_name")
    public String userName;

    /**
     * "class" is a reserved word in Java, so the field is named className.
     */
    @SerializedName("class")
    public String className;

    /**
     * Each entry pairs a difficulty name with its score as a String.
     */
    @SerializedName("score")
    public List<DifficultyScore> scores;
}
