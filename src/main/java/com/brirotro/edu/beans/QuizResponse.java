/*
 * Gson target for a quiz: a time value plus a list of questions read from the "data" key. Each
 * question carries its text, options, the index of the correct option and attachment paths. The
 * parsed question fields are private and exposed only through getters. The answered, weight and
 * score fields are left for other code to set.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class QuizResponse {

    @SerializedName("time")
    private int time;

    @SerializedName("data")
    private List<Question> questions;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public static class Question {

        @SerializedName("id")
        private int id;

        @SerializedName("question")
        private String question;

        /**
         * Stored as received; nothing here checks it against the size of options.
         */
        @SerializedName("correct_option")
        private int correctOption;

        @SerializedName("options")
        private List<String> options;

        @SerializedName("attachments")
        private List<Attachment> attachments;

        /**
         * Unannotated public fields that Gson fills only from keys with the same names. Otherwise
         * answered stays false, weight 0 and score 0.
         */
        public boolean answered = false;

        public double weight;

        public double score = 0;

        public int getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public int getCorrectOption() {
            return correctOption;
        }

        public List<String> getOptions() {
            return options;
        }

        public List<Attachment> getAttachments() {
            return attachments;
        }
    }

    /**
     * Wraps a single attachment path string, read from the "path" key.
     */
    public static class Attachment {
        @SerializedName("path")
        private String path;

        public String getPath() {
            return path;
        }
    }
}
