/*
 * Shows the students a staff search found as list rows, reading the caller's list by reference, so
 * the list widget must be told when it changes. getView reuses a recycled row when one is given
 * and otherwise inflates one, then fills every text view from the StudentRecord at that position.
 * The status action appears only when a listener was passed; the two-argument constructor passes
 * null. Item ids are simply the positions.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.StudentRecord;

import java.util.List;

/**
 * The students that a staff search finds: name, roll text and classes, with the user id and the
 * active status ("0" inactive) in hidden views that the list's click reads. Given a listener, each
 * row also shows the student's status, which hands the student to it when tapped.
 */
public class StudentSearchListAdapter extends BaseAdapter {

    public interface StudentActionListener {
        void onStudentAction(StudentRecord studentRecord, int position);
    }

    private final Context context;
    private final List<StudentRecord> students;
    private final StudentActionListener listener;

    /**
     * Passes a null listener, so getView hides the status action on every row.
     */
    public StudentSearchListAdapter(Context context, List<StudentRecord> students) {
        this(context, students, null);
    }

    public StudentSearchListAdapter(Context context, List<StudentRecord> students, StudentActionListener listener) {
        this.context = context;
        this.students = students;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public StudentRecord getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_row_student_result, parent, false);
        final StudentRecord student = students.get(position);
        ((TextView) row.findViewById(R.id.result_student_id)).setText(student.userId);
        ((TextView) row.findViewById(R.id.is_student_active)).setText(student.status);
        ((TextView) row.findViewById(R.id.result_student_name)).setText(student.name);
        ((TextView) row.findViewById(R.id.result_student_roll)).setText(student.rollNumber);
        ((TextView) row.findViewById(R.id.result_student_classes)).setText(student.classes);
        TextView action = (TextView) row.findViewById(R.id.student_status_action);
        // Visibility is set in both branches because a recycled row keeps whatever state its
        // previous student left.
        if (listener == null) {
            action.setVisibility(View.GONE);
        } else {
            action.setVisibility(View.VISIBLE);
            // Only the exact text "0" shows the inactive label; any other value, including null,
            // shows active, and "0".equals never throws on null.
            action.setText("0".equals(student.status) ? R.string.student_inactive : R.string.student_active);
            // A fresh click listener replaces the one from the row's earlier bind, so a tap
            // reports the student and position of this bind.
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStudentAction(student, position);
                }
            });
        }
        return row;
    }
}
