/*
 * Shows syllabus subjects as rows with name, class, staff, lecture count and a progress bar plus
 * percentage. Rows are inflated in onCreateViewHolder and filled by bindRow from the shared items
 * list. Taps on a row or its edit button are reported through OnSubjectActionListener with the
 * subject at the current adapter position. A subject whose selected flag is set gets a touch-down
 * dispatched to its row on the next bind, and the flag is cleared there so this happens once.
 */
package com.brirotro.edu.adapter;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.SyllabusSubject;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import java.util.List;

public class SyllabusSubjectAdapter extends RecyclerView.Adapter<SyllabusSubjectAdapter.SubjectViewHolder> {

    List<SyllabusSubject> items;
    private OnSubjectActionListener listener;
    private boolean readOnly;

    public SyllabusSubjectAdapter(List<SyllabusSubject> items, OnSubjectActionListener listener, boolean readOnly) {
        this.items = items;
        this.listener = listener;
        this.readOnly = readOnly;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubjectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_subject, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        bindRow(holder, position);
    }

    public void bindRow(SubjectViewHolder holder, final int position) {
        SyllabusSubject topic = items.get(position);
        holder.subjectText.setText(topic.subjectName);
        // The label uses the raw progress value, while the bar gets it cast to int.
        holder.progressText.setText(String.valueOf(topic.progress) + "%");
        holder.facultyText.setText(topic.staffName);
        // TextUtils.isEmpty is true for both null and "", so a subject without a staff name hides
        // the row's staff line entirely.
        holder.facultyText.setVisibility(TextUtils.isEmpty(topic.staffName) ? View.GONE : View.VISIBLE);
        // For example, standard 10 and division A show as "[10-A]".
        holder.classText.setText("[" + topic.standard + "-" + topic.division + "]");
        holder.lectureCountText.setText("Lecture: " + topic.totalLecture);
        // The cast truncates any fractional part before the bar is set.
        ViewAnimationUtils2.setProgress(holder.progressBar, (int) topic.progress);
        if (topic.selected) {
            // Cleared before dispatching so that later rebinds of this subject do not repeat the
            // touch.
            topic.selected = false;
            // Send a single touch-down to the row so it shows as pressed once
            holder.itemView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner class so the click handlers can read the adapter's items list at click time.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView lectureCountText;
        TextView classText;
        TextView progressText;
        TextView facultyText;
        TextView subjectText;
        OnSubjectActionListener listener;
        ImageView editButton;

        ProgressBar progressBar;

        public SubjectViewHolder(View itemView, OnSubjectActionListener listener) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
            lectureCountText = (TextView) itemView.findViewById(R.id.tvLectureCount);
            classText = (TextView) itemView.findViewById(R.id.tvClass);
            progressText = (TextView) itemView.findViewById(R.id.tvProgress);
            subjectText = (TextView) itemView.findViewById(R.id.tvSubjectName);
            facultyText = (TextView) itemView.findViewById(R.id.tvFacultyName);
            this.listener = listener;
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    listener.onEditClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            // Decided once per holder from the adapter's readOnly flag.
            editButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // NO_POSITION during removal or pending updates would make items.get throw, so the tap
            // is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
        }
    }


    public interface OnSubjectActionListener {
        void onItemClick(SyllabusSubject subject, int position);

        void onEditClick(SyllabusSubject subject, int position, View view);
    }

}
