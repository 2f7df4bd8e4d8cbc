/*
 * Shows diary comments as a chat thread, placing each message on the right when its sender is the
 * current user and on the left otherwise. onBindViewHolder picks the side, and picks the bubble
 * drawable by comparing each comment with the one just above it, so consecutive messages from one
 * sender form a group. Holders send taps to the OnCommentClickListener given at construction and
 * copy a message to the clipboard on long press. The comments list is held by reference, so the
 * caller changes it and then notifies the adapter.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ChatMessage;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.utils.AppUtils;

import java.util.List;

public class DiaryCommentAdapter extends RecyclerView.Adapter<DiaryCommentAdapter.CommentViewHolder>{

    private Context context;
    private OnCommentClickListener listener;

    /**
     * Package-private and held without copying; holders index it by adapter position, so it must
     * match what the adapter was last notified about.
     */
    List<ChatMessage> comments;
    private UserAccount currentUser;

    public DiaryCommentAdapter(Context context, List<ChatMessage> comments, OnCommentClickListener listener, UserAccount currentUser) {
        this.context = context;
        this.comments = comments;
        this.listener = listener;
        this.currentUser = currentUser;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_digital_diary_comment, parent, false);

        CommentViewHolder holder = new CommentViewHolder(view, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {

        ChatMessage current = comments.get(position);

        // userId is converted with String.valueOf and compared as text against masterUid; only an
        // exact textual match puts the message on the right.
        if (String.valueOf(current.userId).equals(currentUser.masterUid)) {
            // Right view
            holder.containerRight.setVisibility(View.VISIBLE);
            // Both containers are set on every bind because holders are recycled; a holder that
            // last showed a message on the other side would otherwise keep both sides visible.
            holder.containerLeft.setVisibility(View.GONE);

            holder.rightTitle.setText(current.userName);
            holder.rightMessage.setText(current.message);
            holder.rightTimestamp.setText(current.timestamp);

            // A row's style depends only on the row above it. Example, left messages from A, A, B:
            // position 0 gets chat_bubble_left with its title, position 1 gets
            // chat_bubble_normal_left and hides its title, and position 2 changes sender, so it
            // gets chat_bubble_left and shows the title again. Inserting or changing a row
            // therefore also changes how the next row should be drawn.
            int temp = position - 1;

            // Position 0 has no predecessor, so it always starts a new group.
            if (temp < 0) {
                holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
            } else {
                ChatMessage previous = comments.get(temp);

                if (previous.userId == current.userId) {
                    holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_normal_right);
                } else {
                    holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
                }
            }
        } else {
            // Left
            holder.containerLeft.setVisibility(View.VISIBLE);
            holder.containerRight.setVisibility(View.GONE);

            holder.leftTitle.setText(current.userName);
            holder.leftMessage.setText(current.message);
            holder.leftTimestamp.setText(current.timestamp);

            int temp = position - 1;

            if (temp < 0) {
                holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                holder.leftTitle.setVisibility(View.VISIBLE);
            } else {
                ChatMessage previous = comments.get(temp);

                if (previous.userId == current.userId) {
                    holder.leftTitle.setVisibility(View.GONE);
                    holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_normal_left);
                } else {
                    holder.leftTitle.setVisibility(View.VISIBLE);
                    holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Inner rather than static, so the click handlers can read the adapter's comments list and
     * context.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView leftTitle, leftMessage, leftTimestamp;
        TextView rightTitle, rightMessage, rightTimestamp;
        View containerLeft, containerRight;
        View leftBubble, rightBubble;

        OnCommentClickListener listener;

        public CommentViewHolder(View itemView, OnCommentClickListener listener) {
            super(itemView);

            containerLeft = itemView.findViewById(R.id.containerLeft);
            containerRight = itemView.findViewById(R.id.containerRight);
            leftBubble = itemView.findViewById(R.id.llLeft);
            rightBubble = itemView.findViewById(R.id.llRight);

            leftTitle = (TextView)itemView.findViewById(R.id.tvTitleLeft);
            leftMessage = (TextView)itemView.findViewById(R.id.tvMessageLeft);
            leftTimestamp = (TextView)itemView.findViewById(R.id.tvTimestampLeft);

            rightTitle = (TextView)itemView.findViewById(R.id.tvTitleRight);
            rightMessage = (TextView)itemView.findViewById(R.id.tvMessageRight);
            rightTimestamp = (TextView)itemView.findViewById(R.id.tvTimestampRight);

            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or the data changed before a layout pass;
            // indexing comments with it would fail.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            listener.onCommentClick(comments.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }

            // Copies only the message text. Returning false leaves the long press unconsumed, so
            // the framework may also deliver the ordinary click when the finger lifts.
            AppUtils.copyToClipboard(context, comments.get(getAdapterPosition()).message);

            return false;
        }
    }

    /**
     * Receives the tapped comment together with its current adapter position.
     */
    public interface OnCommentClickListener {
        void onCommentClick(ChatMessage message, int position);
    }
}
