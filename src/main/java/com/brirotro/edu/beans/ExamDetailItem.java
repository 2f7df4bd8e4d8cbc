package com.brirotro.edu.beans;

/**
 * One subject of an exam's schedule as the detail screens show it: the day, the time span, the
 * subject, its details and its total marks.
 */
public class ExamDetailItem {
    public String date;
    public String time;
    public String subject;
    public String details;
    public String total;

    public ExamDetailItem(String date, String time, String subject, String details, String total) {
        this.date = date;
        this.time = time;
        this.subject = subject;
        this.details = details;
        this.total = total;
    }
}
