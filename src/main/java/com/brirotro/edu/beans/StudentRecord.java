package com.brirotro.edu.beans;

/**
 * A student found by the staff's student search: the row's texts (name, roll text, classes), the
 * active status ("0" inactive) and the details that the search reply carries.
 */
public class StudentRecord {
    public String userId;
    public String name;
    public String userName;
    public String rollNumber;
    public String grNumber;
    public String classes;
    public String status;
    public String email;
    public String address;
    public String phoneNo;
    public String admissionDate;
    public String birthDate;
    public String parentName;
    public String gender;

    public StudentRecord(String userId, String name, String userName, String rollNumber, String grNumber, String classes,
                         String status, String email, String address, String phoneNo, String admissionDate,
                         String birthDate, String parentName, String gender) {
        this.userId = userId;
        this.name = name;
        this.userName = userName;
        this.rollNumber = rollNumber;
        this.grNumber = grNumber;
        this.classes = classes;
        this.status = status;
        this.email = email;
        this.address = address;
        this.phoneNo = phoneNo;
        this.admissionDate = admissionDate;
        this.birthDate = birthDate;
        this.parentName = parentName;
        this.gender = gender;
    }
}
