/*
 * Represents a difficulty level with an id, a title and a numeric score. It is built either by
 * Gson or by the three-argument constructor.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Difficulty {
    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("score")
    public double score;

    public Difficulty(int id, String title, double score)
    {
        this.id = id;
        this.title = title;
        this.score = score;
    }
}
