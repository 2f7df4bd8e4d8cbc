package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.DateStatus;

import java.util.List;

/**
 * The exam rows: the exam's name, its class and whether its dates are to come, under way or over.
 * The id and the schedule JSON stand in hidden views, which the list's click reads.
 */
public class ExamListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<DateStatus> exams;

    public ExamListAdapter(Context context, List<DateStatus> exams) {
        this.inflater = LayoutInflater.from(context);
        this.exams = exams;
    }

    @Override
    public int getCount() {
        return exams.size();
    }

    @Override
    public DateStatus getItem(int position) {
        return exams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return exams.get(position).count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.list_row_exam, parent, false);
        DateStatus exam = exams.get(position);
        ((TextView) row.findViewById(R.id.examination_id)).setText(String.valueOf(exam.count));
        ((TextView) row.findViewById(R.id.exam_name)).setText(exam.title);
        ((TextView) row.findViewById(R.id.exam_standard)).setText(exam.description);
        ((TextView) row.findViewById(R.id.examination_details)).setText(exam.datesJson);
        TextView status = (TextView) row.findViewById(R.id.exam_status);
        // 1: all dates to come, 0: today lies within them, -1: all past; -2 (not worked out) shows nothing
        switch (exam.status) {
            case 1:
                status.setText(R.string.exam_status_upcoming);
                break;
            case 0:
                status.setText(R.string.exam_status_ongoing);
                break;
            case -1:
                status.setText(R.string.exam_status_completed);
                break;
            default:
                status.setText("");
        }
        return row;
    }
}
