/*
 * Binds each schedule item's fields to one recycled row and fills the total marks into a formatted
 * string resource. Item ids are simply positions.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ExamDetailItem;

import java.util.List;

/**
 * An exam's schedule, one row a subject: the day, the time, the subject, its details and its total
 * marks.
 */
public class ExamDetailListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ExamDetailItem> items;

    public ExamDetailListAdapter(Context context, List<ExamDetailItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ExamDetailItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as-is, and all five fields are overwritten on every bind, so no
        // stale text remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_row_exam_detail, parent, false);
        ExamDetailItem item = items.get(position);
        ((TextView) row.findViewById(R.id.exam_date)).setText(item.date);
        ((TextView) row.findViewById(R.id.exam_time)).setText(item.time);
        ((TextView) row.findViewById(R.id.exam_subject)).setText(item.subject);
        ((TextView) row.findViewById(R.id.exam_subject_details)).setText(item.details);
        ((TextView) row.findViewById(R.id.exam_total)).setText(context.getString(R.string.exam_total_marks, item.total));
        return row;
    }
}
