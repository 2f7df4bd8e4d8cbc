package com.brirotro.edu.beans;

/**
 * A staff member in a seen-by list: name and mobile number.
 */
public class TeacherBean {
    private final String name;
    private final String mobileNumber;

    public TeacherBean(String name, String mobileNumber) {
        this.name = name;
        this.mobileNumber = mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
