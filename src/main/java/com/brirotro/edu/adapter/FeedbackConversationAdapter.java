/*
 * Shows a feedback conversation as rows built from ApiResponse items, each with the status as
 * title, the message as body, a timestamp and a round avatar. Binding reads the item at the given
 * position and picks the image source for each row. A non-blank imageUrl is turned into a profile
 * image URL by AppUtils and loaded through Picasso with CircleTransform, while a blank one loads
 * the launcher icon. The list is held by reference, so any update must be followed by a notify
 * call.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ApiResponse;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeedbackConversationAdapter extends RecyclerView.Adapter<FeedbackConversationAdapter.ConversationViewHolder> {

    List<ApiResponse> conversations;
    private Context context;

    public FeedbackConversationAdapter(Context context, List<ApiResponse> conversations) {
        this.conversations = conversations;
        this.context = context;

    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback_conversation, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        ApiResponse response = conversations.get(position);
        holder.titleView.setText(response.status);
        holder.descriptionView.setText(response.message);
        holder.timestampView.setText(response.timestamp);

        // trim() makes a value of only spaces count as blank, so it takes the launcher icon branch
        // instead of making a URL request.
        if (response.imageUrl.trim().length() != 0) {
            String imageUrl = AppUtils.getProfileImageUrl(response.imageUrl);
            // The default user photo covers both the wait and a failed load, so a bad URL still
            // leaves a placeholder. The request also replaces whatever image a recycled holder
            // showed before.
            Picasso.with(context).load(imageUrl).placeholder(R.drawable.ic_default_user_photo).error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform()).into(holder.imageView);
        } else {
            // This branch skips CircleTransform, so the launcher icon is drawn without the round
            // clip.
            Picasso.with(context).load(R.mipmap.ic_launcher).placeholder(R.drawable.ic_default_user_photo).error(R.drawable.ic_default_user_photo)
                    .into(holder.imageView);
        }

    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        TextView timestampView;
        ImageView imageView;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvConversationTitle);
            descriptionView = (TextView) itemView.findViewById(R.id.tvConversationDescription);
            timestampView = (TextView) itemView.findViewById(R.id.tvConversationTimestamp);
            imageView = (ImageView) itemView.findViewById(R.id.ivConversationImage);
        }

    }

}
