/*
 * Maps a JSON object, keyed by module name, onto one ModulePermission of five int flags per
 * module. Every field is initialized, and Gson uses this class's implicit no-argument constructor,
 * so a module missing from the JSON keeps an all-zero ModulePermission instead of becoming null.
 * Callers can therefore read, for example, fees.view without a null check whenever the key is
 * absent.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ModulePermissions {
    /**
     * Gson matches keys case-sensitively, so these capitalized names must match the server's
     * spelling exactly.
     */
    @SerializedName("Announcements")
    public ModulePermission announcements = new ModulePermission();

    @SerializedName("Schedule")
    public ModulePermission schedule = new ModulePermission();

    @SerializedName("Attendance")
    public ModulePermission attendance = new ModulePermission();

    @SerializedName("Assignment")
    public ModulePermission assignment = new ModulePermission();

    @SerializedName("Examination")
    public ModulePermission examination = new ModulePermission();

    @SerializedName("Result")
    public ModulePermission result = new ModulePermission();

    @SerializedName("Student")
    public ModulePermission student = new ModulePermission();

    @SerializedName("Gallery")
    public ModulePermission gallery = new ModulePermission();

    @SerializedName("Suggestion")
    public ModulePermission suggestion = new ModulePermission();

    @SerializedName("Fees")
    public ModulePermission fees = new ModulePermission();

    @SerializedName("Transportation")
    public ModulePermission transportation = new ModulePermission();

    @SerializedName("StudentLeave")
    public ModulePermission studentLeave = new ModulePermission();

    @SerializedName("StaffLeave")
    public ModulePermission staffLeave = new ModulePermission();

    @SerializedName("Placement")
    public ModulePermission placement = new ModulePermission();

    @SerializedName("Syllabus")
    public ModulePermission syllabus = new ModulePermission();

    @SerializedName("Quiz")
    public ModulePermission quiz = new ModulePermission();

    @SerializedName("Holidays")
    public ModulePermission holidays = new ModulePermission();

    /**
     * The JSON key is "Digitaldiary" while the field is digitalDiary; the annotation bridges the
     * difference in casing.
     */
    @SerializedName("Digitaldiary")
    public ModulePermission digitalDiary = new ModulePermission();

    /**
     * This is a non-static inner class, so each instance built by the initializers above is bound
     * to its enclosing ModulePermissions. The flags are ints, so 0/1 values in the JSON map
     * directly. An absent flag reads 0 whether or not initializers run, because 0 is also the int
     * default.
     */
    public class ModulePermission
    {
        @SerializedName("view")
        public int view = 0;
        @SerializedName("add")
        public int add = 0;
        @SerializedName("edit")
        public int edit = 0;
        @SerializedName("delete")
        public int delete = 0;
        @SerializedName("all")
        public int all = 0;
    }
}
