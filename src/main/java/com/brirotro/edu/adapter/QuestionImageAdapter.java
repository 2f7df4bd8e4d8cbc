/*
 * Shows a question's image attachments as thumbnails that Picasso loads from the ApiClient host
 * joined with each attachment's path. A null entry in the list is allowed and shows the gallery
 * drawable without starting a load. Taps report the attachment and its position to an optional
 * OnImageClickListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.QuizResponse.Attachment;

import java.util.List;

public class QuestionImageAdapter extends RecyclerView.Adapter<QuestionImageAdapter.ImageViewHolder>{

    private List<Attachment> images;
    private Context context;
    private OnImageClickListener listener;

    public QuestionImageAdapter(Context context, List<Attachment> images, OnImageClickListener listener) {
        this.images = images;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.exam_question_images, parent, false);

        ImageViewHolder holder = new ImageViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {

        Attachment current = images.get(position);

        // Null entries keep their slot, so positions still line up with the caller's list; the
        // listener then receives null for such a row.
        if (current == null) {
            holder.image.setImageResource(R.drawable.ic_dashboard_gallery_blue);
        } else {
            // The URL is the host, a slash, then getPath(). The same drawable serves as
            // placeholder and error image, so a failed load looks the same as a row still loading.
            Picasso.with(context).load(ApiClient.host("https://api.campus.example") + "/" + current.getPath())
                    .error(R.drawable.ic_dashboard_gallery_blue)
                    .placeholder(R.drawable.ic_dashboard_gallery_blue)
                    .into(holder.image);
        }

    }

    @Override
    public int getItemCount() {

        return images.size();
    }


    /**
     * Inner class so the click handler can read images and listener from the adapter.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image_gallery);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // With no listener set, taps do nothing.
            if (listener != null) {
                listener.onImageClick(images.get(getAdapterPosition()), getAdapterPosition());
            }
        }
    }

    public interface OnImageClickListener {
        void onImageClick(Attachment attachment, int position);
    }
}
