/*
 * Holds one student for a seen-by list as values fixed at construction: name, mobile number, and
 * the class split into standard and division, each returned unchanged by its getter.
 */
package com.brirotro.edu.beans;

/**
 * A student in a seen-by list: name, mobile number and class.
 */
public class StudentBean {
    private final String name;
    private final String mobileNumber;
    private final String standard;
    private final String division;

    public StudentBean(String name, String mobileNumber, String standard, String division) {
        this.name = name;
        this.mobileNumber = mobileNumber;
        this.standard = standard;
        this.division = division;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getStandard() {
        return standard;
    }

    public String getDivision() {
        return division;
    }
}
