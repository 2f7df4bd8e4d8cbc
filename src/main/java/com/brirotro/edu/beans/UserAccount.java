package com.brirotro.edu.beans;

/**
 * One signed-in account as SchoolDataAccess stores it in the users table. type is the role:
 * "parent", "student", "staff", "faculty" or "admin".
 */
public class UserAccount {
    public String token;
    public String masterUid;
    public String name;
    public String type;
    public String attendanceType;
    public String schoolId;
    public String schoolCode;
    public String schoolName;
    public String schoolLogoUrl;
    public boolean schoolLogoEnabled;
    public String accessRights;
    public boolean showRemoveAds;

    public UserAccount(String token, String masterUid, String name, String type, String attendanceType, String schoolId,
                       String schoolCode, String schoolName, String schoolLogoUrl, boolean schoolLogoEnabled,
                       String accessRights, boolean showRemoveAds) {
        this.token = token;
        this.masterUid = masterUid;
        this.name = name;
        this.type = type;
        this.attendanceType = attendanceType;
        this.schoolId = schoolId;
        this.schoolCode = schoolCode;
        this.schoolName = schoolName;
        this.schoolLogoUrl = schoolLogoUrl;
        this.schoolLogoEnabled = schoolLogoEnabled;
        this.accessRights = accessRights;
        this.showRemoveAds = showRemoveAds;
    }

    public boolean isParent() {
        return "parent".equalsIgnoreCase(type);
    }

    public boolean isStudent() {
        return "student".equalsIgnoreCase(type);
    }

    public boolean isStaff() {
        return "staff".equalsIgnoreCase(type);
    }

    public boolean isFaculty() {
        return "faculty".equalsIgnoreCase(type);
    }

    /**
     * Teachers are the faculty accounts.
     */
    public boolean isTeacher() {
        return isFaculty();
    }

    public boolean isAdmin() {
        return "admin".equalsIgnoreCase(type);
    }

    /**
     * Whether the user sees who wrote a suggestion: the school's staff, who read everyone's, and
     * not the parents and students who write them.
     */
    public boolean canViewPosterDetails() {
        return !isParent() && !isStudent();
    }

    /**
     * Admins and office staff pick a class; a teacher works with the students of their own classes.
     */
    public boolean canSelectClass() {
        return isAdmin() || isStaff();
    }

    /**
     * Whether the account must keep a phone number in its profile: a parent's, which the school
     * calls and texts about the children.
     */
    public boolean isPhoneNumberRequired() {
        return isParent();
    }
}
