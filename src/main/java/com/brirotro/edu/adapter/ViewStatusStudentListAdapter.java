/*
 * Builds one ListView row per student, showing the name, the mobile number and a
 * standard-and-division line. Tapping the number passes it to AppUtils.dialPhone. Rows are
 * recycled, with the view lookups cached in a holder stored as the view's tag.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.StudentBean;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;

public class ViewStatusStudentListAdapter extends BaseAdapter {

    private Context context;
    private final ArrayList<StudentBean> students;
    private LayoutInflater inflater;

    public ViewStatusStudentListAdapter(Context context, ArrayList<StudentBean> students) {
        this.context = context;
        this.students = students;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        // A holder is created only for a newly inflated view. A reused view already carries one in
        // its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_view_status_student_list, parent, false);

            StudentViewHolder studentViewHolder = new StudentViewHolder();
            studentViewHolder.nameView = (TextView) view.findViewById(R.id.student_name);
            studentViewHolder.mobileView = (TextView) view.findViewById(R.id.student_mobile_number);
            studentViewHolder.standardView = (TextView) view.findViewById(R.id.student_standard_and_division);
            view.setTag(studentViewHolder);
        }

        StudentViewHolder holder = (StudentViewHolder) view.getTag();
        holder.nameView.setText(students.get(position).getName());
        holder.mobileView.setText(students.get(position).getMobileNumber());
        // A new listener is set on every bind. It reads the number from the view at tap time, so a
        // recycled row dials the number bound last.
        holder.mobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dialPhone(context,((TextView)view).getText().toString());
            }
        });
        // The standard appears in brackets before the division, so standard "5" and division "B"
        // show as "[5] B".
        holder.standardView.setText("[" + students.get(position).getStandard() + "] " + students.get(position).getDivision());

        return view;
    }

    private class StudentViewHolder {

        private TextView nameView;
        private TextView mobileView;
        private TextView standardView;
    }
}
