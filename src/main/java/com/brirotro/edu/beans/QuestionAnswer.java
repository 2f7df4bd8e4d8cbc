/*
 * Gson target for one question: its options, the chosen option index and any free-text answer.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class QuestionAnswer {

    @SerializedName("id")
    public long id;

    @SerializedName("question")
    public String question;

    @SerializedName("type")
    public String type;

    @SerializedName("options")
    public List<String> options;

    @SerializedName("selected_option")
    public int selectedOption;

    @SerializedName("text_answer")
    public String textAnswer;


    /**
     * Has no annotation, so Gson reads it only from a key named "marked"; otherwise it stays
     * false.
     */
    public boolean marked;
}
