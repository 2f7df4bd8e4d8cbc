/*
 * Represents a quiz question whose options travel as JSON text. The public constructor parses that
 * text into a list, and toJson turns the list back into text. The private constructor lets Gson
 * apply the field defaults when a key is absent.
 */
package com.brirotro.edu.beans;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class QuizQuestion {
    @SerializedName("id")
    public int id;

    @SerializedName("question")
    public String question;

    @SerializedName("options")
    public List<String> options;

    @SerializedName("correct_option")
    public int correctOption = 0;

    @SerializedName("time_limit")
    public int timeLimit = 60;

    /**
     * Without an annotation, Gson uses the field name, so the JSON key is "penalty"; the same
     * holds for attempts and answered.
     */
    public double penalty = 0;

    @SerializedName("marks")
    public double marks = 1;

    public int attempts = 0;

    public boolean answered;

    /**
     * Used by Gson so the field defaults apply to values absent from the JSON.
     */
    private QuizQuestion()
    {
    }

    /**
     * The options argument is JSON array text. For example, ["A","B","C"] becomes a three-element
     * list, and correctOption is the index within that list.
     */
    public QuizQuestion(int id, String question, String options, int correctOption, int timeLimit, double penalty, double marks, int attempts)
    {
        this.id = id;
        this.question = question;
        this.options = new Gson().fromJson(options, new TypeToken<List<String>>(){}.getType());
        this.correctOption = correctOption;
        this.timeLimit = timeLimit;
        this.penalty = penalty;
        this.marks = marks;
        this.attempts = attempts;
    }

    /**
     * Serializes only the options, not the whole question. A list of "A" and "B" gives ["A","B"],
     * the same form that the constructor parses.
     */
    public String toJson()
    {
        return new Gson().toJson(options);
    }
}
