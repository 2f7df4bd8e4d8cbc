/*
 * Shows fee entries as cards styled by isPaid. Unpaid entries (0) show a due date, a pending or
 * overdue colour and, unless read-only, a checkbox; paid entries (1) show payment details. When
 * not read-only, tapping an unpaid card starts a contextual action mode on FeesListActivity and
 * toggles paidFlag on the FeesPayment itself, while the adapter keeps a running count and amount
 * total of the selection. The callback reads these through getSelectedCount, getSelectedTotal and
 * getSelectedFees. The selection state lives partly in the items and partly in these counters, so
 * the two must always change together, as clearSelection does.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeesListActivity;
import com.brirotro.edu.beans.FeesPayment;
import com.brirotro.edu.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeesAdapter extends RecyclerView.Adapter<FeesAdapter.FeeViewHolder> {

    /**
     * This is the caller's list, held by reference, so paidFlag toggles are visible to whoever
     * owns it.
     */
    List<FeesPayment> fees;
    private boolean readOnly = false;

    //Action mode related
    private Context context;
    /**
     * Passed to startSupportActionMode on the first selection. The ActionMode it returns is kept
     * so later taps can invalidate it and finishActionMode can close it.
     */
    private ActionMode.Callback actionModeCallback;
    private ActionMode actionMode;
    /**
     * True from the tap that starts the action mode until clearSelection. It decides whether a tap
     * starts a new selection or toggles a row within the current one.
     */
    private boolean selectionActive = false;
    private int selectedCount = 0;
    /**
     * Sum of each selected row's feesTotal parsed as a float, updated on every toggle rather than
     * recomputed.
     */
    private float selectedTotal = 0;

    private int dueColor, pendingColor, paidColor;
    private String currencySymbol;
    private SimpleDateFormat dateFormat;
    /**
     * Captured once when the adapter is built, so the pending or overdue colour is judged against
     * that moment, not the time of binding.
     */
    private Date today;

    public FeesAdapter(Context context, List<FeesPayment> fees, ActionMode.Callback actionModeCallback, boolean readOnly) {
        this.fees = fees;
        this.context = context;
        this.actionModeCallback = actionModeCallback;
        this.readOnly = readOnly;
        this.dueColor = this.context.getResources().getColor(R.color.orange);
        this.pendingColor = this.context.getResources().getColor(R.color.fees_status_pending);
        this.paidColor = this.context.getResources().getColor(R.color.fees_status_paid);
        this.currencySymbol = this.context.getString(R.string.rupees_symbol);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        today = AppUtils.getTodayDate();
    }

    @Override
    public FeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_fees, parent, false);
        FeeViewHolder viewHolder = new FeeViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onViewAttachedToWindow(FeeViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(FeesAdapter.FeeViewHolder holder, int position) {

        FeesPayment fee = fees.get(position);
        switch (fee.isPaid) {
            case 0:
                holder.transactionIdView.setVisibility(View.GONE);
                holder.paymentTypeView.setVisibility(View.GONE);
                holder.commentsView.setVisibility(View.GONE);
                holder.feeStatusView.setText("PENDING");

                try {
                    // before is strict, so a due date that is not later than today gives dueColor
                    // and a later one gives pendingColor.
                    boolean isFeePending = today.before(dateFormat.parse(fee.dueDate));
                    holder.cardView.setCardBackgroundColor(isFeePending ? pendingColor : dueColor);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // In an editable list, unpaid rows show the checkbox mirroring paidFlag, which is
                // how the selection is drawn after notifyItemChanged.
                if (!readOnly) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(fee.paidFlag);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                holder.dueDateView.setText("Due date: " + fee.dueDate);
                break;

            case 1:
                if (!TextUtils.isEmpty(fee.transactionNo)) {
                    holder.transactionIdView.setVisibility(View.VISIBLE);
                    // The match ignores case, so DD, Cheque or ONLINE each pick their label; any
                    // other type shows the bare number.
                    switch (fee.paymentType.toLowerCase()) {
                        case "dd":
                            holder.transactionIdView.setText("DD No.: " + fee.transactionNo);
                            break;

                        case "cheque":
                            holder.transactionIdView.setText("CHEQUE No.: " + fee.transactionNo);
                            break;

                        case "online":
                            holder.transactionIdView.setText("ORDER ID: " + fee.transactionNo);
                            break;

                        default:
                            holder.transactionIdView.setText(fee.transactionNo);
                            break;
                    }
                } else {
                    holder.transactionIdView.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(fee.comment)) {
                    holder.commentsView.setText("Comment: " + fee.comment);
                    holder.commentsView.setVisibility(View.VISIBLE);
                } else {
                    holder.commentsView.setVisibility(View.GONE);
                }

                holder.cardView.setCardBackgroundColor(paidColor);
                // For paid rows the status text is the payment type, and paymentTypeView holds the
                // receipt id.
                holder.feeStatusView.setText(fee.paymentType);
                holder.checkBox.setVisibility(View.GONE);
                holder.dueDateView.setText("Paid date: " + fee.paidDate);
                holder.paymentTypeView.setText(fee.receiptId);
                holder.paymentTypeView.setVisibility(View.VISIBLE);
                break;

        }
        holder.titleView.setText(fee.feesTypeName);
        // The amount is the symbol, a space and the parsed float, so a feesTotal of "1500" shows
        // as 1500.0 after the symbol.
        holder.amountView.setText(currencySymbol + " " + Float.parseFloat(fee.feesTotal));
    }

    @Override
    public int getItemCount() {
        return fees.size();
    }

    public class FeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView dueDateView;
        TextView feeStatusView;
        TextView amountView;
        TextView paymentTypeView;
        TextView transactionIdView;
        TextView commentsView;
        CardView cardView;
        AppCompatCheckBox checkBox;

        public FeeViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            dueDateView = (TextView) itemView.findViewById(R.id.tvDueDate);
            feeStatusView = (TextView) itemView.findViewById(R.id.tvFeeStatus);
            amountView = (TextView) itemView.findViewById(R.id.tvAmount);
            paymentTypeView = (TextView) itemView.findViewById(R.id.tvFeePaymentType);
            transactionIdView = (TextView) itemView.findViewById(R.id.tvTransactionId);
            commentsView = (TextView) itemView.findViewById(R.id.tvComments);
            cardView = (CardView) itemView.findViewById(R.id.cardViewFeesRow);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkBox);

            // readOnly is read once per holder; when it is set, neither the row nor its checkbox
            // handles taps.
            if (!readOnly) {
                checkBox.setOnClickListener(this);
                itemView.setOnClickListener(this);
            } else {
                checkBox.setOnClickListener(null);
                itemView.setOnClickListener(null);
            }

        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            // Paid rows can never be selected.
            if (fees.get(getAdapterPosition()).isPaid == 1)
                return;

            // For example, tapping unpaid rows of 500 and 250 gives a count of 2 and a total of
            // 750. Tapping the 500 row again gives a count of 1 and a total of 250.
            if (selectionActive) {
                if (fees.get(getAdapterPosition()).isPaid == 0) {
                    if (fees.get(getAdapterPosition()).paidFlag) {
                        selectedCount--;
                        selectedTotal -= Float.parseFloat(fees.get(getAdapterPosition()).feesTotal);
                    } else {
                        selectedCount++;
                        selectedTotal += Float.parseFloat(fees.get(getAdapterPosition()).feesTotal);
                    }

                    fees.get(getAdapterPosition()).paidFlag = !fees.get(getAdapterPosition()).paidFlag;
                    // invalidate makes the callback prepare the action mode again, so it can show
                    // the new count and total.
                    actionMode.invalidate();
                }
            } else {
                selectedCount++;
                fees.get(getAdapterPosition()).paidFlag = true;
                selectedTotal += Float.parseFloat(fees.get(getAdapterPosition()).feesTotal);
                // The context must be a FeesListActivity here, because the cast is needed to start
                // the support action mode.
                actionMode = ((FeesListActivity) context).startSupportActionMode(actionModeCallback);
                selectionActive = true;
            }
            // Rebinding the row redraws its checkbox from the toggled paidFlag.
            notifyItemChanged(getAdapterPosition());
        }
    }

    /**
     * This does not finish the action mode; finishActionMode does that separately. The full notify
     * redraws every checkbox unchecked.
     */
    public void clearSelection() {
        for (FeesPayment p : fees) {
            if (p.paidFlag) {
                p.paidFlag = false;
            }
        }
        notifyDataSetChanged();
        selectionActive = false;
        selectedCount = 0;
        selectedTotal = 0;
    }

    public int getSelectedCount() {
        return this.selectedCount;
    }

    public float getSelectedTotal() {
        return this.selectedTotal;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Built fresh from paidFlag on each call, so it reflects the items themselves rather than
     * selectedCount.
     */
    public List<FeesPayment> getSelectedFees() {
        List<FeesPayment> list = new ArrayList<>();
        for (FeesPayment fee : fees) {
            if (fee.paidFlag) {
                list.add(fee);
            }
        }
        return list;
    }

    /**
     * The new list replaces the old one by reference; a strictly larger list changes the rows
     * that were there and inserts the rest, any other size triggers a full refresh.
     */
    public void setFees(List<FeesPayment> fees) {
        // For example, replacing 5 rows with 8 marks rows 0 to 4 as changed and inserts 3 rows at
        // position 5. Replacing 8 rows with 5, or 8 with 8, takes the full refresh.
        int oldCount = this.fees.size();
        boolean diffSets = oldCount < fees.size();
        this.fees = fees;

        if (diffSets) {
            notifyItemRangeChanged(0, oldCount);
            notifyItemRangeInserted(oldCount, fees.size() - oldCount);
        } else
            notifyDataSetChanged();
    }
}
