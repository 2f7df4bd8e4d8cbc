package com.brirotro.edu.beans;

import java.util.List;

/**
 * A parent in a seen-by list: name, mobile number and one line per child.
 */
public class ParentBean {
    private final String name;
    private final String mobileNumber;
    private final List<String> children;

    public ParentBean(String name, String mobileNumber, List<String> children) {
        this.name = name;
        this.mobileNumber = mobileNumber;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public List<String> getChildren() {
        return children;
    }
}
