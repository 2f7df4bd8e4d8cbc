/*
 * Builds one ListView row per teacher with the name and a mobile number that is passed to
 * AppUtils.dialPhone when tapped. Rows are recycled, with the two view lookups cached in a holder
 * stored as the view's tag, and every call rebinds both fields.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.TeacherBean;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;

public class ViewStatusTeacherListAdapter extends BaseAdapter {

    private Context context;
    private final ArrayList<TeacherBean> teachers;
    private LayoutInflater inflater;

    public ViewStatusTeacherListAdapter(Context context, ArrayList<TeacherBean> teachers) {
        this.context = context;
        this.teachers = teachers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        // Only a newly inflated view gets a holder; a reused view is read back through getTag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_view_status_teacher_list, parent, false);

            TeacherViewHolder teacherViewHolder = new TeacherViewHolder();
            teacherViewHolder.nameView = (TextView) view.findViewById(R.id.teacher_name);
            teacherViewHolder.mobileView = (TextView) view.findViewById(R.id.teacher_mobile_number);
            view.setTag(teacherViewHolder);
        }

        TeacherViewHolder holder = (TeacherViewHolder) view.getTag();

        holder.nameView.setText(teachers.get(position).getName());
        holder.mobileView.setText(teachers.get(position).getMobileNumber());
        // The listener is replaced on each bind and reads the shown text when tapped, so it always
        // dials the number currently on the row.
        holder.mobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dialPhone(context,((TextView)view).getText().toString());
            }
        });

        return view;
    }

    private class TeacherViewHolder {

        private TextView nameView;
        private TextView mobileView;
    }
}
