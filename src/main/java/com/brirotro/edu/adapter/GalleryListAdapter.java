/*
 * Lists video categories as gallery rows with a title and a thumbnail, and reports taps to a
 * GalleryClickListener. Binding chooses between an empty-state view and a Picasso-loaded
 * thumbnail. The thumbnail URL comes from a YouTube id when one is set, and otherwise from the
 * gallery base URL plus the image name. onCreateViewHolder and onBindViewHolder just forward to
 * createGalleryViewHolder and bindGallery.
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

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.VideoCategory;
import com.brirotro.edu.utils.AppUtils;

import java.util.List;

public class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.GalleryViewHolder> {

    private Context context;
    private List<VideoCategory> galleryItems;
    private GalleryClickListener listener;

    public interface GalleryClickListener {
        public void onGalleryClick(VideoCategory videoCategory, int position);
    }

    public GalleryListAdapter(Context context, List<VideoCategory> galleryItems,
            GalleryClickListener listener) {
        this.context = context;
        this.galleryItems = galleryItems;
        this.listener = listener;
    }

    public GalleryListAdapter.GalleryViewHolder createGalleryViewHolder(ViewGroup parent,
            int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_gallery_list, parent, false);

        return new GalleryViewHolder(itemView, listener);
    }

    /**
     * Sets the category name, then picks the image state from imageName first and youtubeId
     * second.
     */
    public void bindGallery(GalleryListAdapter.GalleryViewHolder holder, int position) {
        VideoCategory videoCategory = galleryItems.get(position);

        holder.titleView.setText(videoCategory.categoryName);

        holder.emptyView.setVisibility(View.GONE);

        // imageName alone decides the empty state. A category with a YouTube id but no image name
        // still shows the empty view, and no image is loaded.
        if (TextUtils.isEmpty(videoCategory.imageName)) {
            holder.emptyView.setVisibility(View.VISIBLE);
        } else {

            // Set again on this branch because a recycled row may still have the empty view
            // visible from another item.
            holder.emptyView.setVisibility(View.GONE);

            String thumbnailUrl;

            // Example: with an empty youtubeId and imageName "a.jpg", the URL is
            // galleryThumbnailBaseUrl + "a.jpg". With any youtubeId, the image name is not used in
            // the URL.
            if (TextUtils.isEmpty(videoCategory.youtubeId)) {
                thumbnailUrl = AppUtils.galleryThumbnailBaseUrl + videoCategory.imageName;
            } else {
                thumbnailUrl = AppUtils.getYoutubeThumbnailUrl(videoCategory.youtubeId);
            }

            // The default gallery image serves as both the placeholder during the download and the
            // fallback on error.
            Picasso.with(context)
                    .load(thumbnailUrl)
                    .error(R.drawable.ic_gallery_default_image)
                    .placeholder(R.drawable.ic_gallery_default_image)
                    .into(holder.thumbnailView);
        }
    }

    @Override
    public int getItemCount() {
        return galleryItems.size();
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View emptyView;
        TextView titleView;
        ImageView thumbnailView;

        private GalleryClickListener listener;

        public GalleryViewHolder(View itemView, GalleryClickListener listener) {
            super(itemView);

            emptyView = itemView.findViewById(R.id.noImagesView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            thumbnailView = (ImageView) itemView.findViewById(R.id.ivThumbnail);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when the row has no adapter position or when the adapter was built
            // with a null listener.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null) return;

            listener.onGalleryClick(galleryItems.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    @Override
    public GalleryListAdapter.GalleryViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        return createGalleryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GalleryListAdapter.GalleryViewHolder holder, int position) {
        bindGallery(holder, position);
    }

}
