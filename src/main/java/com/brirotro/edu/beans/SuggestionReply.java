package com.brirotro.edu.beans;

/**
 * A reply in a suggestion's thread: who wrote it (their name, and the user name that their photo is
 * kept under), when, and its text.
 */
public class SuggestionReply {
    private final String userName;
    private final String date;
    private final String detail;
    private final String photo;

    public SuggestionReply(String userName, String date, String detail, String photo) {
        this.userName = userName;
        this.date = date;
        this.detail = detail;
        this.photo = photo;
    }

    public String getUserName() {
        return userName;
    }

    public String getDate() {
        return date;
    }

    public String getDetail() {
        return detail;
    }

    public String getPhoto() {
        return photo;
    }
}
