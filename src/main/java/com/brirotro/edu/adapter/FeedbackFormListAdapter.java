/*
 * Lists feedback forms as Assignment rows showing the title, subtitle, class name and a bolded
 * last-date label, and passes row taps to an OnFormClickListener. The list is held by reference
 * and read at bind time and at click time by adapter position. The listener may be null, and then
 * taps do nothing.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.Assignment;

import java.util.List;

public class FeedbackFormListAdapter extends RecyclerView.Adapter<FeedbackFormListAdapter.FormListViewHolder> {

    private Context context;
    private List<Assignment> items;
    private OnFormClickListener listener;

    public FeedbackFormListAdapter(Context context, List<Assignment> items, OnFormClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public FormListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback_form_list, parent, false);
        return new FormListViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(FormListViewHolder holder, int position) {
        Assignment item = items.get(position);
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subTitle);
        holder.classView.setText(item.className);
        // Html.fromHtml parses the whole string, so the label is bold and lastDate follows as
        // plain text when it holds no markup.
        holder.lastDateView.setText(Html.fromHtml("<b>Last Date to Submit: </b>" + item.lastDate));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FormListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        TextView classView;
        TextView lastDateView;

        private OnFormClickListener listener;

        public FormListViewHolder(View itemView, OnFormClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.tvSubTitle);
            classView = (TextView) itemView.findViewById(R.id.tvClass);
            lastDateView = (TextView) itemView.findViewById(R.id.tvLastDate);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both checks guard the call: a row being removed has NO_POSITION, and with a null
            // listener there is nobody to tell.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && listener != null) {
                // The item is looked up again here rather than cached at bind time, so it matches
                // the row's position at the moment of the tap.
                listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
            }
        }
    }

    public interface OnFormClickListener {
        void onItemClick(Assignment assignment, int position, View view);
    }
}
