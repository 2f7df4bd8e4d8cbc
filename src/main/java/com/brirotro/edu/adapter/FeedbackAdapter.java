/*
 * Lists feedback entries, each a Category showing its name and created date, in a RecyclerView,
 * and opens FeedbackDetailActivity for the tapped entry. The adapter keeps the caller's list by
 * reference, so the caller must notify it after changing that list. A tap goes through only when
 * the holder still has an adapter position and AppUtils reports a network connection. Otherwise it
 * returns early, and in the second case it shows a no-internet toast.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeedbackDetailActivity;
import com.brirotro.edu.beans.Category;
import com.brirotro.edu.utils.AppUtils;

import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    /**
     * This is the same list the caller passed in. Rows are read from it at bind time, and again at
     * click time by adapter position.
     */
    List<Category> feedbacks;
    private Context context;

    public FeedbackAdapter(Context context, List<Category> feedbacks) {
        this.feedbacks = feedbacks;
        this.context = context;

    }

    @Override
    public FeedbackViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback, parent, false);
        FeedbackViewHolder viewHolder = new FeedbackViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FeedbackViewHolder holder, int position) {
        Category feedback = feedbacks.get(position);
        holder.nameView.setText(feedback.name);
        holder.dateView.setText(feedback.createdDate);
    }

    @Override
    public int getItemCount() {
        return feedbacks.size();
    }

    public class FeedbackViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView dateView;

        public FeedbackViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvFeedbackName);
            dateView = (TextView) itemView.findViewById(R.id.tvFeedbackDate);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // NO_POSITION means the row was removed or the data is being refreshed, so
                    // there is no entry to open.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternetToast(context);
                        return;
                    }

                    Intent intent = new Intent(context, FeedbackDetailActivity.class);
                    // The detail screen gets only the id, under the key feedback_id, not the whole
                    // entry.
                    intent.putExtra("feedback_id", feedbacks.get(getAdapterPosition()).id);
                    context.startActivity(intent);
                }
            });

        }
    }

}
