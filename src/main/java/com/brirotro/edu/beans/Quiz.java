/*
 * Holds a quiz's type, time, marks, target classes, difficulty levels, active flag, id and title.
 * The constructor sets only the id, title and difficulty list.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Quiz {

    public class QuizClass {
        @SerializedName("standard")
        public String standard;

        @SerializedName("division")
        public String division;
    }

    @SerializedName("type")
    public String type;

    /**
     * Time and marks are doubles, so fractional values from the JSON are kept.
     */
    @SerializedName("time")
    public double time;

    @SerializedName("marks")
    public double marks;

    @SerializedName("classes")
    public List<QuizClass> classes;

    @SerializedName("difficulty")
    public List<Difficulty> difficulty;

    @SerializedName("is_active")
    public boolean isActive = false;

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    /**
     * Classes and type stay null, and isActive stays false.
     */
    public Quiz(int id, String title, List<Difficulty> difficulty)
    {
        this.id = id;
        this.title = title;
        this.difficulty = difficulty;
    }

}
