/*
 * Shows a searchable, checkable list of students and tracks which are selected in a list shared
 * with the caller. Two views of the data are kept: students is the full list and visibleStudents
 * the current filter result, which starts as the same list object and is replaced by StudentFilter
 * after each search. Selection lives in selectedStudents independently of filtering, so it
 * survives a search; row taps and toggleSelectAll change it and notify the
 * OnStudentSelectListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.StudentProfile;

import java.util.ArrayList;
import java.util.List;

public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentViewHolder> implements Filterable{

    List<StudentProfile> students;
    /**
     * RecyclerView positions index this list, not students; it is reassigned rather than modified
     * when a filter result is published.
     */
    List<StudentProfile> visibleStudents;
    /**
     * The caller's list is held without copying; adds and removes here change that same list, and
     * getSelectedStudents returns it.
     */
    List<StudentProfile> selectedStudents;

    /**
     * Used as the prefix before the roll number, e.g. className "Class" and roll number "12" show
     * "Class: 12".
     */
    private String className;

    private Context context;
    private OnStudentSelectListener listener;

    private StudentFilter filter;

    public StudentListAdapter(Context context, List<StudentProfile> students, List<StudentProfile> selectedStudents, String className, OnStudentSelectListener listener) {
        this.students = students;
        this.visibleStudents = students;
        this.selectedStudents = selectedStudents;

        this.context = context;
        this.className = className;

        this.listener = listener;
    }

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_digital_diary_student_list, parent, false);

        StudentViewHolder holder = new StudentViewHolder(view, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(StudentViewHolder holder, int position) {

        StudentProfile current = visibleStudents.get(position);

        holder.name.setText(current.firstName + " " + current.lastName);
        holder.rollNo.setText(className + ": " + current.rollNumber);
        holder.studentClass.setText(current.formatClasses());

        // Checked state comes from contains, so it relies on StudentProfile equality; it is set on
        // every bind so a recycled checkbox never keeps a stale tick.
        holder.checkBox.setChecked(selectedStudents.contains(current));
    }

    @Override
    public int getItemCount() {
        return visibleStudents.size();
    }

    public List<StudentProfile> getSelectedStudents() {
        return selectedStudents;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused for later searches.
        if (filter == null) {
            filter = new StudentFilter();
        }

        return filter;
    }

    private class StudentFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            // Matching is a case-insensitive substring test on first name, last name, roll number
            // or "first last". The combined form lets a query span the space: "ann le" matches Ann
            // Lee though neither name alone contains it. A null or empty query restores the full
            // students list.
            if (constraint != null && constraint.length() > 0) {

                ArrayList<StudentProfile> filteredList = new ArrayList<StudentProfile>();

                for (StudentProfile student : students) {
                    if (student.firstName.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            student.lastName.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            student.rollNumber.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (student.firstName + " " + student.lastName).toLowerCase().contains(constraint.toString().toLowerCase())) {

                        filteredList.add(student);
                    }
                }

                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
            } else {
                filterResults.count = students.size();
                filterResults.values = students;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Filter delivers results on the main thread, so replacing visibleStudents and
            // notifying here keeps the data and the RecyclerView in step.
            visibleStudents = (ArrayList<StudentProfile>)results.values;
            notifyDataSetChanged();
        }
    }

    public class StudentViewHolder extends RecyclerView.ViewHolder{

        TextView name, rollNo, studentClass;
        AppCompatCheckBox checkBox;

        private OnStudentSelectListener listener;

        public StudentViewHolder(View itemView, OnStudentSelectListener listener) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.tvName);
            rollNo = (TextView)itemView.findViewById(R.id.tvRollNo);
            studentClass = (TextView)itemView.findViewById(R.id.tvClass);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);

            this.listener = listener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // Toggles the tapped student: added if absent, removed if present. The
                    // listener is told after the change, and only this row is redrawn.
                    if (!selectedStudents.contains(visibleStudents.get(getAdapterPosition()))) {
                        selectedStudents.add(visibleStudents.get(getAdapterPosition()));
                    } else {
                        selectedStudents.remove(visibleStudents.get(getAdapterPosition()));
                    }

                    StudentViewHolder.this.listener.onStudentToggled(visibleStudents.get(getAdapterPosition()), getAdapterPosition());

                    notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Inverts the selection of each currently visible student rather than selecting all: with A
     * selected and B, C not, visible rows A, B, C end with only B and C selected. Students hidden
     * by the filter keep their state. It returns early only when the full list is empty, then
     * redraws the visible rows and calls onSelectionChanged.
     */
    public void toggleSelectAll() {
        if (students.size() == 0) {
            return;
        }

        for (StudentProfile student : visibleStudents) {
            if (!selectedStudents.contains(student)) {
                selectedStudents.add(student);
            } else {
                selectedStudents.remove(student);
            }
        }

        notifyItemRangeChanged(0, visibleStudents.size());
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * onStudentToggled follows a single row tap; onSelectionChanged follows toggleSelectAll.
     */
    public interface OnStudentSelectListener {
        void onStudentToggled(StudentProfile student, int position);

        void onSelectionChanged();
    }
}
