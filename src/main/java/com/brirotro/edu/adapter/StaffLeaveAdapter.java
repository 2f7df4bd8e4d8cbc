/*
 * Lists staff leave requests in a RecyclerView. Each row shows the name, date range and day count,
 * leave type, reason, apply date and a coloured status. The status depends on how the day count
 * splits into pending, cancelled, approved and rejected days. statusHtml builds the status text
 * and, as a side effect, stores the row's background colour in currentColor, which
 * onBindViewHolder reads right after. setLeaves swaps the whole list and chooses the change
 * notifications, and a row tap goes to the optional OnLeaveClickListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.leave.LeaveRecord;

import java.util.List;

public class StaffLeaveAdapter extends RecyclerView.Adapter<StaffLeaveAdapter.LeaveViewHolder> {
    private List<LeaveRecord> leaves;
    private OnLeaveClickListener listener;

    /**
     * Colours are resolved once in the constructor; the hex strings derived from them drop the
     * alpha byte so they fit <font color=#...> tags.
     */
    private final int mixColor;
    private final int pendingColor;
    private final int cancelledColor;
    private final int confirmedColor;
    private final int rejectedColor;
    /**
     * Scratch value shared between statusHtml and onBindViewHolder; it is only meaningful right
     * after statusHtml has run for the row being bound.
     */
    private int currentColor;

    private String pendingHex;
    private String cancelledHex;
    private String confirmedHex;
    private String rejectedHex;

    public interface OnLeaveClickListener {
        void onLeaveClick(LeaveRecord leaveRecord, int position);
    }

    public StaffLeaveAdapter(Context context, List<LeaveRecord> leaves, OnLeaveClickListener listener) {
        this.leaves = leaves;
        this.listener = listener;

        mixColor = ContextCompat.getColor(context, R.color.staff_leave_status_mix);
        pendingColor = ContextCompat.getColor(context, R.color.staff_leave_status_pending);
        cancelledColor = ContextCompat.getColor(context, R.color.staff_leave_status_cancelled);
        confirmedColor = ContextCompat.getColor(context, R.color.staff_leave_status_confirmed);
        rejectedColor = ContextCompat.getColor(context, R.color.staff_leave_status_rejected);

        currentColor = mixColor;

        pendingHex = Integer.toHexString(pendingColor & 0x00FFFFFF);
        cancelledHex = Integer.toHexString(cancelledColor & 0x00FFFFFF);
        confirmedHex = Integer.toHexString(confirmedColor & 0x00FFFFFF);
        rejectedHex = Integer.toHexString(rejectedColor & 0x00FFFFFF);
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_staff_leave,
                parent, false), listener);
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        LeaveRecord leaveRecord = leaves.get(position);

        holder.username.setText(leaveRecord.staffName);
        // A one-day leave shows a single date, otherwise a range; equal min and max dates X with a
        // count of 1 give X (1 day(s)).
        holder.duration.setText(String.format("%s (%s day(s))", leaveRecord.leaveDayMin.equals(leaveRecord.leaveDayMax) ? leaveRecord.leaveDayMin :
                leaveRecord.leaveDayMin + " - " + leaveRecord.leaveDayMax, leaveRecord.leaveDaysCount));
        holder.leaveType.setText(String.format("Leave Type: %s", leaveRecord.leaveType));
        holder.notes.setText(leaveRecord.reason);
        holder.appliedOn.setText(String.format("Applied on: %s", leaveRecord.dateApply));
        holder.leaveStatus.setText(Html.fromHtml(statusHtml(leaveRecord.leaveDaysCount, leaveRecord.pending,
                leaveRecord.approve, leaveRecord.reject, leaveRecord.cancel)));

        // Must stay after the statusHtml call above, which set currentColor for this row; the SRC
        // mode replaces the image's own colours with that colour.
        holder.imageBackground.setColorFilter(currentColor, PorterDuff.Mode.SRC);
    }

    // Builds the status text and also picks the row's background colour
    private String statusHtml(float totalDays, float pending, float approved, float rejected, float cancelled) {
        // Checks run in the order pending, cancelled, approved, rejected, and the first status
        // that covers every day wins. The floats are compared exactly.
        if (pending == totalDays) {
            currentColor = pendingColor;
            return "<font color=#" + pendingHex + ">PENDING</font>";
        }
        if (cancelled == totalDays) {
            currentColor = cancelledColor;
            return "<font color=#" + cancelledHex + ">CANCELLED</font>";
        }
        if (approved == totalDays) {
            currentColor = confirmedColor;
            return "<font color=#" + confirmedHex + ">CONFIRMED</font>";
        }
        if (rejected == totalDays) {
            currentColor = rejectedColor;
            return "<font color=#" + rejectedHex + ">REJECTED</font>";
        }

        // Mixed case: each non-zero count is listed with a grey bar between. With totalDays 3,
        // pending 1 and approved 2, the visible text is PENDING: 1.0 | CONFIRMED: 2.0.
        currentColor = mixColor;

        return "" +
                (pending == 0 ? "" : "<font color=#" + pendingHex + ">PENDING: " + pending + "</font>" + "<font color=#535353> | </font>") +
                (cancelled == 0 ? "" : "<font color=#" + cancelledHex + ">CANCELLED: " + cancelled +
                        (approved == 0 && rejected == 0 ? "</font>" : "</font>" + "<font color=#535353> | </font>")) +
                (approved == 0 ? "" : "<font color=#" + confirmedHex + ">CONFIRMED: " + approved +
                        (rejected == 0 ? "</font>" : "</font>" + "<font color=#535353> | </font>")) +
                (rejected == 0 ? "" : "<font color=#" + rejectedHex + ">REJECTED: " + rejected + "</font>");
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    public void setLeaves(List<LeaveRecord> leaveRecords) {
        // A longer list refreshes the rows that were there in place and inserts the rest; any
        // other size change triggers a full refresh.
        int oldCount = leaves.size();
        // For example, 5 rows growing to 8 refresh rows 0 to 4 and insert 3 rows at position 5,
        // while 8 rows staying at 8 go through notifyDataSetChanged.
        boolean change = oldCount < leaveRecords.size();
        // The field is replaced before notifying, so the item count RecyclerView reads next comes
        // from the new list.
        leaves = leaveRecords;
        if (change) {
            notifyItemRangeChanged(0, oldCount);
            notifyItemRangeInserted(oldCount, leaves.size() - oldCount);
        } else {
            notifyDataSetChanged();
        }
    }

    public class LeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView username;
        TextView duration;
        TextView leaveType;
        TextView notes;
        TextView appliedOn;
        TextView leaveStatus;
        ImageView imageBackground;
        private OnLeaveClickListener listener;

        public LeaveViewHolder(View itemView, OnLeaveClickListener listener) {
            super(itemView);
            imageBackground = (ImageView) itemView.findViewById(R.id.ivBackground);
            username = (TextView) itemView.findViewById(R.id.tvUsername);
            duration = (TextView) itemView.findViewById(R.id.tvDuration);
            leaveType = (TextView) itemView.findViewById(R.id.tvLeaveType);
            leaveStatus = (TextView) itemView.findViewById(R.id.tvLeaveStatus);
            notes = (TextView) itemView.findViewById(R.id.tvNotes);
            appliedOn = (TextView) itemView.findViewById(R.id.tvAppliedOnDate);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == -1)
                return;
            // The listener is optional; taps do nothing when none was given.
            if (listener != null)
                listener.onLeaveClick(leaves.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}
