/*
 * Holds a student's id, names, roll number and class list. formatClasses renders the class list as
 * bracketed labels, and equals and hashCode identify a profile by userId alone, so profiles can be
 * used as keys in hash-based collections.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentProfile {
    @SerializedName("user_id")
    public String userId;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("rollNumber")
    public String rollNumber;

    @SerializedName("classes")
    public List<ClassSection> classes;

    public String formatClasses() {
        // An empty list returns "" rather than an empty bracket pair.
        if(classes.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        // Each class adds a bracketed label followed by a space. For example, 10-A and 10-B give
        // "[10-A] [10-B] ", with a trailing space.
        for(ClassSection cs : classes) {
            sb.append("[");
            sb.append(cs.getDisplayName());
            sb.append("] ");
        }

        return sb.toString();
    }

    /**
     * Compares userId only. It returns false on null or a foreign type, and hashCode is overridden to
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StudentProfile)) {
            return false;
        }
        // Names and classes are ignored, so two profiles with the same userId are equal.
        return this.userId.equals(((StudentProfile) obj).userId);
    }

    @Override
    public int hashCode() {
        // A null userId hashes to 0.
        return userId == null ? 0 : userId.hashCode();
    }
}
