/*
 * Lists individual staff leave days, each with a date badge and controls that depend on
 * showOwnLeaves. For the user's own leaves, a row shows a colored status label and, when allowed,
 * a cancel button. In the other mode, it shows confirm and reject icons, and only the one matching
 * the current status keeps its own colors. Click handlers report action codes 1 (reject), 2
 * (confirm) and 3 (cancel) to the LeaveActionListener, and these match the leaveStatus values the
 * bind code checks. showOwnLeaves is read both when holders are created and when they are bound,
 * so the two must agree for the own-leave views to exist.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.leave.LeaveDetails;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class StaffLeaveDayAdapter extends RecyclerView.Adapter<StaffLeaveDayAdapter.LeaveViewHolder> {

    private List<LeaveDetails> leaves;
    private LeaveActionListener listener;

    /**
     * The colors are resolved once from the context in the constructor, so binding never needs a
     * context.
     */
    private final int pendingColor;
    private final int cancelledColor;
    private final int confirmedColor;
    private final int rejectedColor;
    private final int disabledColor;

    /**
     * Decides which views the holder looks up and which branch bindLeave takes. It is stored
     * before any holder is created, so both read the same value.
     */
    private boolean showOwnLeaves = true;

    public interface LeaveActionListener {
        /**
         * Called on a long press of any non-pending leave.
         */
        public void onLeaveLongClick(LeaveDetails leaveDetails, int position);

        /**
         * action is 1 from the reject icon, 2 from the confirm icon and 3 from the cancel button.
         */
        public void onLeaveAction(LeaveDetails leaveDetails, int position, int action);
    }

    public StaffLeaveDayAdapter(Context context, List<LeaveDetails> leaves, LeaveActionListener
            listener, boolean showOwnLeaves) {

        disabledColor = ContextCompat.getColor(context, R.color.staff_leave_disabled_button);
        this.leaves = leaves;
        this.listener = listener;
        pendingColor = ContextCompat.getColor(context, R.color.staff_leave_status_pending);
        cancelledColor = ContextCompat.getColor(context, R.color.staff_leave_status_cancelled);
        confirmedColor = ContextCompat.getColor(context, R.color.staff_leave_status_confirmed);
        rejectedColor = ContextCompat.getColor(context, R.color.staff_leave_status_rejected);

        this.showOwnLeaves = showOwnLeaves;
    }

    public LeaveViewHolder createLeaveViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_staff_leave_individual_day, parent, false);

        return new LeaveViewHolder(itemView, listener);
    }

    /**
     * Fills the date badge from fixed character ranges of leaveDate, styles the badge from
     * leaveDayType, then applies the own-leaves or review controls.
     */
    public void bindLeave(LeaveViewHolder holder, int position) {
        LeaveDetails leaveDetails = leaves.get(position);

        // Example: "05-03-2018" gives day "05", year "2018" and month "03", which monthName turns
        // into "Mar". Shorter strings give "" for any slice that does not fit.
        holder.dateView.setText(sliceText(leaveDetails.leaveDate, 0, 2));
        holder.yearView.setText(sliceText(leaveDetails.leaveDate, 6, 10));
        holder.monthView.setText(monthName(sliceText(leaveDetails.leaveDate, 3, 5)));

        // 0 selects the full-day badge background, and 1 and 2 select the first-half and
        // second-half ones. Any other value sets no background, so the view keeps whatever it had
        // last.
        switch (leaveDetails.leaveDayType) {
            case 0:
                holder.dateContainer.setBackgroundResource(R.drawable.bg_full_activated_leave_date);
                break;
            case 1:
                holder.dateContainer.setBackgroundResource(R.drawable.bg_first_half_activated_leave_date);
                break;
            case 2:
                holder.dateContainer.setBackgroundResource(R.drawable.bg_second_half_activated_leave_date);
                break;
        }

        if (showOwnLeaves) {
            // The cancel button never shows for rejected (1) or cancelled (3) leaves. For pending
            // or confirmed leaves, it follows the leave's cancellable flag.
            if (leaveDetails.leaveStatus == 3 || leaveDetails.leaveStatus == 1) {
                holder.cancelLeaveView.setVisibility(View.GONE);
            } else {
                holder.cancelLeaveView.setVisibility(leaveDetails.cancellable ? View.VISIBLE : View
                        .GONE);
            }

            // Status codes 0 to 3 map to PENDING, REJECTED, CONFIRMED and cancelled, each in its
            // own color. Other values leave the label unchanged.
            switch (leaveDetails.leaveStatus) {
                case 0:
                    holder.leaveStatusView.setText("PENDING");
                    holder.leaveStatusView.setTextColor(pendingColor);
                    break;
                case 1:
                    holder.leaveStatusView.setText("REJECTED");
                    holder.leaveStatusView.setTextColor(rejectedColor);
                    break;
                case 2:
                    holder.leaveStatusView.setText("CONFIRMED");
                    holder.leaveStatusView.setTextColor(confirmedColor);
                    break;
                case 3:
                    holder.leaveStatusView.setText("LEAVE \nCANCELLED");
                    holder.leaveStatusView.setTextColor(cancelledColor);
                    break;
            }
        } else {
            // DST keeps the icon's own pixels, so the filter has no visible effect. SRC_ATOP
            // paints disabledColor over the icon. Example: with status 2, the confirm icon keeps
            // its colors and the reject icon is tinted. With status 0, both are tinted.
            holder.confirmedIcon.setColorFilter(disabledColor,
                    leaveDetails.leaveStatus == 2 ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP);
            holder.rejectedIcon.setColorFilter(disabledColor,
                    leaveDetails.leaveStatus == 1 ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP);
            holder.leaveCancelledView.setVisibility(leaveDetails.leaveStatus == 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a calendar on day 1 of the given month and returns the short English month name. The
     * year only serves to build the calendar. Example: "03" gives index 2, which is "Mar". Text
     * that is not a number gives "".
     */
    private String monthName(String dateStr) {
        try {
            GregorianCalendar cal = new GregorianCalendar(2017, Integer.parseInt(dateStr) - 1, 1);
            return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns "" instead of throwing when src is too short or null, so one malformed date does not
     * stop the bind.
     */
    private String sliceText(String src, int start, int end) {
        try {
            return src.substring(start, end);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    /**
     * Every click handler reads the adapter's leaves at the current adapter position and skips
     * rows without a position or holders without a listener.
     */
    public class LeaveViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView yearView;
        TextView monthView;
        TextView leaveCancelledView;
        TextView leaveStatusView;
        View dateContainer;

        ImageView rejectedIcon;
        ImageView confirmedIcon;

        View cancelLeaveView;

        View ownLeaveContainer;

        private LeaveActionListener listener;

        public LeaveViewHolder(View itemView, LeaveActionListener listener) {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.tvDate);
            yearView = (TextView) itemView.findViewById(R.id.tvYear);
            monthView = (TextView) itemView.findViewById(R.id.tvMonth);
            leaveCancelledView = (TextView) itemView.findViewById(R.id.tvLeaveCancelled);
            dateContainer = itemView.findViewById(R.id.containerDate);
            rejectedIcon = (ImageView) itemView.findViewById(R.id.ivRejected);
            confirmedIcon = (ImageView) itemView.findViewById(R.id.ivConfirmed);

            this.listener = listener;

            rejectedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION || LeaveViewHolder.this.listener == null)
                        return;

                    LeaveViewHolder.this.listener.onLeaveAction(leaves.get(getAdapterPosition()), getAdapterPosition(),
                            1);
                }
            });

            confirmedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION || LeaveViewHolder.this.listener == null)
                        return;

                    LeaveViewHolder.this.listener.onLeaveAction(leaves.get(getAdapterPosition()), getAdapterPosition(),
                            2);
                }
            });

            // The cancel button and status label are only looked up in own-leaves mode. They stay
            // null otherwise, and bindLeave touches them only under the same flag.
            if (showOwnLeaves) {
                ownLeaveContainer = itemView.findViewById(R.id.ownLeaveContainer);
                ownLeaveContainer.setVisibility(View.VISIBLE);
                cancelLeaveView = itemView.findViewById(R.id.cancelLeave);
                leaveStatusView = (TextView) itemView.findViewById(R.id.tvLeaveStatus);

                cancelLeaveView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION || LeaveViewHolder.this.listener == null) return;

                        LeaveViewHolder.this.listener.onLeaveAction(leaves.get(getAdapterPosition()), getAdapterPosition(), 3);
                    }
                });
            }

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION || LeaveViewHolder.this.listener == null)
                        return false;

                    // Pending (status 0) leaves do not trigger the long-press callback.
                    if (leaves.get(getAdapterPosition()).leaveStatus == 0) {
                        return false;
                    }

                    LeaveViewHolder.this.listener.onLeaveLongClick(leaves.get(getAdapterPosition()), getAdapterPosition());

                    // Always returns false, so the long press is never marked as consumed.
                    return false;
                }
            });
        }
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLeaveViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        bindLeave(holder, position);
    }

}
