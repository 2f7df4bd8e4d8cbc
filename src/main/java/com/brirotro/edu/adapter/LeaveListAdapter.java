/*
 * Lists student leave requests for staff review, one card per record. Taps on the attachment,
 * confirm and reject views are passed to a LeaveActionListener with the record and its current
 * adapter position. Binding hides the class name unless showStatusLabel is set and hides an empty
 * comment. It shows the confirm and reject icons only for pending records (status 0) and the
 * attachment row only when an attachment id exists. The listener is handed from the adapter to
 * each holder when the holder is created.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.StudentLeaveRecord;

import java.util.List;

public class LeaveListAdapter extends RecyclerView.Adapter<LeaveListAdapter.LeaveViewHolder> {

    private List<StudentLeaveRecord> leaves;
    private final int confirmedColor, pendingColor;
    private LeaveActionListener listener;
    /**
     * When true, each row shows the record's class name; when false, that view is removed from the
     * layout.
     */
    private boolean showStatusLabel = false;
    /**
     * Prefix for the roll-number line, so a label of "Roll No" gives "Roll No: 14".
     */
    private String headerLabel;

    public LeaveListAdapter(Context context, List<StudentLeaveRecord> leaves, LeaveActionListener listener, String headerLabel, boolean showStatusLabel) {
        this.leaves = leaves;
        confirmedColor = context.getResources().getColor(R.color.leave_status_confirmed);
        pendingColor = context.getResources().getColor(R.color.leave_status_pending);
        this.listener = listener;
        this.headerLabel = headerLabel;
        this.showStatusLabel = showStatusLabel;
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_leave_list_faculty, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        StudentLeaveRecord record = leaves.get(position);

        if (showStatusLabel) {
            holder.classesView.setVisibility(View.VISIBLE);
            holder.classesView.setText(record.className);
        } else {
            holder.classesView.setVisibility(View.GONE);
        }

        holder.studentNameView.setText(record.firstName + " " + record.lastName);
        holder.rollNumberView.setText(headerLabel+": " + record.rollNumber);
        // Shows one date when start and end match, ignoring case; otherwise it shows "start to
        // end".
        holder.durationView.setText(record.startDate.equalsIgnoreCase(record.endDate) ? record.startDate : record.startDate + " to " + record.endDate);
        holder.reasonView.setText(record.reason);

        if (TextUtils.isEmpty(record.comment)) {
            holder.commentView.setVisibility(View.GONE);
        } else {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(record.comment);
        }

        // userType 0 is shown as Student, and any other value is shown as Parent.
        holder.appliedOnView.setText("Applied on: " + record.createdOn + " by " + ((record.userType == 0) ? "Student" : "Parent"));

        // Only status 0 gets the action icons, so any other status cannot be confirmed or rejected
        // from the list.
        if (record.status == 0) {
            holder.confirmIcon.setVisibility(View.VISIBLE);
            holder.rejectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.confirmIcon.setVisibility(View.GONE);
            holder.rejectIcon.setVisibility(View.GONE);
        }

        // Visibility is decided by attachmentId, but the label shows fileName.
        if (!TextUtils.isEmpty(record.attachmentId)) {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            holder.attachmentView.setText(record.fileName);
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    /**
     * position is the adapter position at the moment of the tap, so the caller can update or
     * remove that row.
     */
    public interface LeaveActionListener {
        void onConfirm(StudentLeaveRecord record, int position);

        void onReject(StudentLeaveRecord record, int position);

        void onAttachment(StudentLeaveRecord record, int position);
    }

    public class LeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView studentNameView, rollNumberView, classesView, durationView, reasonView, commentView, attachmentView,
                appliedOnView;
        View attachmentContainer;
        ImageView confirmIcon, rejectIcon;
        /**
         * Each holder keeps the listener it was created with, which is the adapter's listener.
         */
        private LeaveActionListener listener;

        public LeaveViewHolder(View itemView, LeaveActionListener listener) {
            super(itemView);

            studentNameView = (TextView) itemView.findViewById(R.id.tvStudentName);
            rollNumberView = (TextView) itemView.findViewById(R.id.tvStudentRollNumber);
            classesView = (TextView) itemView.findViewById(R.id.tvClasses);
            durationView = (TextView) itemView.findViewById(R.id.tvDuration);
            reasonView = (TextView) itemView.findViewById(R.id.tvReason);
            commentView = (TextView) itemView.findViewById(R.id.tvComment);
            appliedOnView = (TextView) itemView.findViewById(R.id.tvAppliedOnDate);
            confirmIcon = (ImageView) itemView.findViewById(R.id.ivConfirmLeave);
            rejectIcon = (ImageView) itemView.findViewById(R.id.ivRejectLeave);

            attachmentView = (TextView) itemView.findViewById(R.id.tvAttachment);
            attachmentContainer = itemView.findViewById(R.id.containerAttachment);

            this.listener = listener;

            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps while the row has no adapter position, so leaves.get is never
                    // called with NO_POSITION. The other two buttons use the same guard.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    LeaveViewHolder.this.listener.onAttachment(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            confirmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    LeaveViewHolder.this.listener.onConfirm(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            rejectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    LeaveViewHolder.this.listener.onReject(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onConfirm(leaves.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}
