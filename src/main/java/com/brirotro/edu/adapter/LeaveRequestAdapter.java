/*
 * Shows leave requests in a RecyclerView, one row per LeaveRequest, and reports taps on a row's
 * cancel icon or attachment area to a LeaveListener. The adapter reads the list it was given
 * directly, so the owner must call a notify method after changing that list. Each LeaveViewHolder
 * looks up its views once, and binding then fills the text and toggles visibility from the item at
 * that position. Click handlers look up the item by the holder's current adapter position, not a
 * captured item, so they stay correct after insertions and removals.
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
import com.brirotro.edu.beans.LeaveRequest;

import java.util.List;

public class LeaveRequestAdapter extends RecyclerView.Adapter<LeaveRequestAdapter.LeaveViewHolder> {

    /**
     * Held by reference and never copied; getItemCount and both click paths index into this same
     * list.
     */
    private List<LeaveRequest> leaves;
    private LeaveListener listener;
    private final int confirmedColor;
    private final int pendingColor;
    /**
     * Fixed at construction; when true, every row shows " for " plus the item's firstName, and
     * otherwise that view is hidden.
     */
    private boolean showAppliedFor;

    public LeaveRequestAdapter(Context context, List<LeaveRequest> leaves, boolean showAppliedFor, LeaveListener listener) {
        this.leaves = leaves;
        confirmedColor = context.getResources().getColor(R.color.leave_status_confirmed);
        pendingColor = context.getResources().getColor(R.color.leave_status_pending);
        this.showAppliedFor = showAppliedFor;
        this.listener = listener;
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_leave_list_parent_student, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        LeaveRequest item = leaves.get(position);
        holder.reasonText.setText(item.reason);
        // Start and end that match, ignoring case, collapse to a single value; otherwise the row
        // reads "start to end", with both strings shown as received.
        String duration = item.startDate.equalsIgnoreCase(item.endDate) ? item.startDate : item.startDate + " to " + item.endDate;
        holder.durationText.setText(duration);
        holder.appliedOnText.setText(item.createdOn);
        // Each visibility is set in both branches because rows are recycled: a row that last
        // showed a comment or attachment would otherwise keep it for an item that has none.
        if (TextUtils.isEmpty(item.comment)) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(item.comment);
        }
        // Only status 0 shows the cancel icon, and a GONE icon cannot be tapped, so onCancelClick
        // fires only for items with status 0.
        if (item.status == 0) {
            holder.cancelIcon.setVisibility(View.VISIBLE);
        } else {
            holder.cancelIcon.setVisibility(View.GONE);
        }
        if (showAppliedFor) {
            holder.appliedForText.setVisibility(View.VISIBLE);
            holder.appliedForText.setText(" for " + item.firstName);
        } else {
            holder.appliedForText.setVisibility(View.GONE);
        }
        // The container appears only when attachmentId is non-empty, and its label shows fileName
        // rather than the id.
        if (!TextUtils.isEmpty(item.attachmentId)) {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            holder.attachmentText.setText(item.fileName);
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    /**
     * Non-static so its click handlers can read the adapter's leaves list.
     */
    public class LeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView reasonText;
        TextView durationText;
        TextView commentText;
        TextView appliedOnText;
        TextView appliedForText;
        ImageView cancelIcon;
        TextView attachmentText;
        View attachmentContainer;

        private LeaveListener listener;

        public LeaveViewHolder(View itemView, LeaveListener listener) {
            super(itemView);
            reasonText = (TextView) itemView.findViewById(R.id.tvReason);
            durationText = (TextView) itemView.findViewById(R.id.tvDuration);
            commentText = (TextView) itemView.findViewById(R.id.tvComment);
            appliedOnText = (TextView) itemView.findViewById(R.id.tvAppliedOnDate);
            appliedForText = (TextView) itemView.findViewById(R.id.tvAppliedFor);
            cancelIcon = (ImageView) itemView.findViewById(R.id.ivCancelLeave);
            attachmentText = (TextView) itemView.findViewById(R.id.tvAttachment);
            attachmentContainer = itemView.findViewById(R.id.containerAttachment);
            this.listener = listener;
            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is being removed or the
                    // data awaits a layout; returning here avoids calling leaves.get(-1).
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The listener is called without a null check, so the adapter needs a non-null
                    // LeaveListener.
                    listener.onAttachmentClick(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });
            cancelIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The cancel icon is the only view that registers this holder as its click listener,
            // so only that icon reaches this method.
            listener.onCancelClick(leaves.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface LeaveListener {
        void onCancelClick(LeaveRequest leaveRequest, int position);
        void onAttachmentClick(LeaveRequest leaveRequest, int position);
    }
}
