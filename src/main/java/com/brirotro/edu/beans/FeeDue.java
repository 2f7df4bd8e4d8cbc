/*
 * Describes a pending fee for one student, including the fee type, the due date and the structure
 * id.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class FeeDue {
    @SerializedName("user_id")
    public String userId;

    @SerializedName("student_id")
    public String studentId;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("rollNumber")
    public String rollNumber;

    @SerializedName("due_date")
    public String dueDate;

    @SerializedName("fees_type_name")
    public String feesTypeName;

    @SerializedName("fees_structure_id")
    public String feesStructureId;

    /**
     * Starts at -1, which is outside every zero-based index. It has no serialized name, so Gson
     * reads and writes it under "selectedIndex".
     */
    public int selectedIndex = -1;
}
