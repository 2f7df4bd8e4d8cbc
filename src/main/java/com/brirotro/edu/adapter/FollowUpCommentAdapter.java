/*
 * Renders follow-up comments as a chat thread. Comments with isMe == 1 go in a right-hand bubble,
 * and every other comment goes in a left-hand bubble with a round avatar loaded by Picasso.
 * onCreateViewHolder and onBindViewHolder only forward to createCommentViewHolder and bindComment.
 * bindComment compares each comment with the one before it, so a run of comments from the same
 * side is drawn as one group. The adapter keeps the caller's list by reference. Its holder reads
 * that list by adapter position to report item and edit clicks to the CommentActionListener, and
 * to copy the text on a long press.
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
import com.brirotro.edu.beans.Comment;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FollowUpCommentAdapter extends RecyclerView.Adapter<FollowUpCommentAdapter.CommentViewHolder> {

    private Context context;
    /**
     * Package-private so the inner holder can look up the tapped comment. It is the caller's own
     * list, so any change to it needs a matching notify call before the next bind.
     */
    List<Comment> comments;
    private CommentActionListener listener;
    /**
     * Only affects the edit icon on the user's own (right-hand) comments. Other comments never
     * show it.
     */
    private boolean editable;

    /**
     * Callbacks from the holder. Both receive the comment at the row's current adapter position,
     * not the position it had when it was bound.
     */
    public interface CommentActionListener {
        void onItemClick(Comment comment, int position);

        void onEditClick(Comment comment, int position);
    }

    public FollowUpCommentAdapter(Context context, List<Comment> comments, boolean editable,
            CommentActionListener listener) {
        this.context = context;
        this.comments = comments;
        this.editable = editable;
        this.listener = listener;
    }

    public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_follow_up_comment, parent, false);

        return new CommentViewHolder(itemView, listener);
    }

    /**
     * Fills one row by showing one side's container and hiding the other, then filling that side's
     * texts. When the previous comment has the same isMe value, the bubble switches to the
     * "normal" variant. On the left side, the title and avatar are also dropped, so only the first
     * comment of a run carries them.
     */
    public void bindComment(CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);

        if (comment.isMe == 1) {
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.leftContainer.setVisibility(View.GONE);

            holder.rightTitle.setText(comment.commentBy);
            holder.rightMessage.setText(comment.comment);
            holder.rightTimestamp.setText(comment.timestamp);

            // Example: for isMe values [0, 0, 1], position 2 differs from position 1 and gets
            // chat_bubble_right. Position 0 has no previous item and also gets the tailed variant.
            int prevPosition = position - 1;

            if (prevPosition < 0) {
                holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
            } else {
                if (comment.isMe == comments.get(prevPosition).isMe) {
                    holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_normal_right);
                } else {
                    holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
                }
            }

            // Set on every bind because holders are recycled. Without this, a row could keep the
            // visibility from the comment it showed before.
            holder.editIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
        } else {
            holder.leftContainer.setVisibility(View.VISIBLE);
            holder.rightContainer.setVisibility(View.GONE);

            holder.leftTitle.setText(comment.commentBy);
            holder.leftMessage.setText(comment.comment);
            holder.leftTimestamp.setText(comment.timestamp);

            // Picasso's resize takes pixels, so the avatar is decoded at 36x36 px and then
            // center-cropped before CircleTransform rounds it. The same default photo shows while
            // loading and on failure.
            int thumbnailSize = 36;
            Picasso.with(context)
                    .load(AppUtils.getProfileImageUrl(String.valueOf(comment.profileImage)))
                    .resize(thumbnailSize, thumbnailSize)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into(holder.leftAvatar);

            // Left-side grouping. Example: for [0, 0], position 1 matches position 0, so its title
            // is GONE and its avatar INVISIBLE. INVISIBLE still takes up space, so the bubble
            // stays in line with the first one in the run.
            int prevPosition = position - 1;

            if (prevPosition < 0) {
                holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                holder.leftTitle.setVisibility(View.VISIBLE);
                holder.leftAvatar.setVisibility(View.VISIBLE);
            } else {
                if (comment.isMe == comments.get(prevPosition).isMe) {
                    holder.leftTitle.setVisibility(View.GONE);
                    holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_normal_left);
                    holder.leftAvatar.setVisibility(View.INVISIBLE);
                } else {
                    holder.leftTitle.setVisibility(View.VISIBLE);
                    holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                    holder.leftAvatar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Non-static inner class so the click handlers can read the adapter's comments and context.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        View leftContainer;
        View rightContainer;

        View leftBubble;
        View rightBubble;

        TextView leftTitle;
        TextView leftMessage;
        TextView leftTimestamp;
        ImageView leftAvatar;

        TextView rightTitle;
        TextView rightMessage;
        TextView rightTimestamp;
        ImageView rightAvatar;
        android.widget.ImageView editIcon;

        CommentActionListener listener;

        public CommentViewHolder(View itemView, final CommentActionListener listener) {
            super(itemView);

            leftAvatar = (ImageView) itemView.findViewById(R.id.ivLeft);
            rightAvatar = (ImageView) itemView.findViewById(R.id.ivRight);

            editIcon = (ImageView) itemView.findViewById(R.id.ivEdit);

            leftContainer = itemView.findViewById(R.id.containerLeft);
            rightContainer = itemView.findViewById(R.id.containerRight);

            leftBubble = itemView.findViewById(R.id.llLeft);
            rightBubble = itemView.findViewById(R.id.llRight);

            leftTitle = (TextView) itemView.findViewById(R.id.tvTitleLeft);
            leftMessage = (TextView) itemView.findViewById(R.id.tvMessageLeft);
            leftTimestamp = (TextView) itemView.findViewById(R.id.tvTimestampLeft);

            rightTitle = (TextView) itemView.findViewById(R.id.tvTitleRight);
            rightMessage = (TextView) itemView.findViewById(R.id.tvMessageRight);
            rightTimestamp = (TextView) itemView.findViewById(R.id.tvTimestampRight);

            this.listener = listener;

            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder may no longer map to an item, for example during removal or
                    // before a pending layout. Looking it up then would use an invalid index.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                    listener.onEditClick(comments.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            listener.onItemClick(comments.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;

            // Long press copies the tapped comment's text to the clipboard through AppUtils.
            AppUtils.copyToClipboard(context, comments.get(getAdapterPosition()).comment);

            // Returns false, so the long press is not marked as consumed.
            return false;
        }
    }

    @Override
    public FollowUpCommentAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        return createCommentViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FollowUpCommentAdapter.CommentViewHolder holder, int position) {
        bindComment(holder, position);
    }
}
