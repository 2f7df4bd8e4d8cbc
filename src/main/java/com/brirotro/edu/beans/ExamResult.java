package com.brirotro.edu.beans;

/**
 * An exam result as kept in the results table.
 */
public class ExamResult {
    public String userId;
    public int id;
    public String name;
    public String date;
    public String detail;
    public String stdDiv;
}
