/*
 * Shows sub-topic assignments as rows with topic, staff and a colour-coded status, plus an edit
 * button hidden in read-only mode. Rows are inflated in onCreateViewHolder and filled by bindRow
 * from the shared items list; taps on the row or on the edit button go to OnSubTopicActionListener
 * with the item at the current adapter position. SubTopicSwipeCallback, attached through an
 * ItemTouchHelper, slides only each row's foreground container and tints the background behind it.
 * It then reports the finished swipe to OnSubTopicSwipeListener, leaving the listener to change
 * the list.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.TopicAssignment;

import java.util.List;

public class SyllabusSubTopicAdapter extends RecyclerView.Adapter<SyllabusSubTopicAdapter.SubTopicViewHolder> {

    List<TopicAssignment> items;
    private OnSubTopicActionListener listener;
    private boolean readOnly;
    /**
     * Both colours are resolved once in the constructor so bindRow does no resource lookup per
     * row.
     */
    private final int completedColor;
    private final int todoColor;

    public SyllabusSubTopicAdapter(Context context, List<TopicAssignment> items, OnSubTopicActionListener listener, boolean readOnly) {
        this.items = items;
        this.listener = listener;
        this.readOnly = readOnly;
        completedColor = context.getResources().getColor(R.color.topic_status_completed);
        todoColor = context.getResources().getColor(R.color.topic_status_todo);
    }

    @Override
    public SubTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubTopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_sub_topic, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(SubTopicViewHolder holder, int position) {
        bindRow(holder, position);
    }

    /**
     * The status text is always shown as given. Only the colour depends on an exact,
     * case-sensitive match.
     */
    public void bindRow(SubTopicViewHolder holder, final int position) {
        TopicAssignment topic = items.get(position);
        holder.topicText.setText(topic.topicSub);
        holder.staffText.setText(topic.staffTopic);
        holder.statusText.setText(topic.status);
        // A string switch on a null status throws NullPointerException. A status matching no case
        // leaves the text and accent colours untouched, so a recycled holder keeps whatever
        // colours its last binding set.
        switch (topic.status) {
            case "COMPLETED":
                holder.statusText.setTextColor(completedColor);
                holder.accentView.setBackgroundColor(completedColor);
                break;
            case "TODO":
            case "DELAY":
                holder.statusText.setTextColor(todoColor);
                holder.accentView.setBackgroundColor(todoColor);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SubTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView statusText;
        TextView staffText;
        TextView topicText;
        OnSubTopicActionListener listener;
        ImageView editButton;
        View accentView;

        /**
         * These are public because SubTopicSwipeCallback, a static class, reaches them through the
         * holder to move and tint the row parts during a swipe.
         */
        public View foregroundView, backgroundView, leftBackgroundView, rightBackgroundView;

        public SubTopicViewHolder(View itemView, OnSubTopicActionListener listener) {
            super(itemView);
            accentView = itemView.findViewById(R.id.viewAccent);
            topicText = (TextView) itemView.findViewById(R.id.tvTopic);
            staffText = (TextView) itemView.findViewById(R.id.tvStaff);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
            this.listener = listener;
            // Same NO_POSITION guard as the row click. The tapped view is passed on so the
            // listener can anchor something to it.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    listener.onEditClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            // Visibility is decided once per holder from the adapter's readOnly flag, not on each
            // bind.
            editButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            backgroundView = itemView.findViewById(R.id.containerBackground);
            foregroundView = itemView.findViewById(R.id.containerForeground);
            leftBackgroundView = itemView.findViewById(R.id.containerBackgroundLeftSide);
            rightBackgroundView = itemView.findViewById(R.id.containerBackgroundRightSide);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface OnSubTopicActionListener {
        void onItemClick(TopicAssignment subTopic, int position);

        void onEditClick(TopicAssignment subTopic, int position, View view);
    }


    /**
     * Every ViewHolder it receives is cast to SubTopicViewHolder, so it must only be attached to a
     * RecyclerView using SyllabusSubTopicAdapter.
     */
    public static class SubTopicSwipeCallback extends ItemTouchHelper.SimpleCallback {


        private OnSubTopicSwipeListener listener;

        private final int leftSwipeColor;
        private int rightSwipeColor;

        /**
         * Note the order: the right-swipe colour comes before the left-swipe colour. The drag and
         * swipe flags go straight to SimpleCallback.
         */
        public SubTopicSwipeCallback(int dragDirs, int swipeDirs, OnSubTopicSwipeListener subListener, int rightSwipeColor, int leftSwipeColor) {
            super(dragDirs, swipeDirs);
            listener = subListener;
            this.rightSwipeColor = rightSwipeColor;
            this.leftSwipeColor = leftSwipeColor;
        }


        public interface OnSubTopicSwipeListener {
            void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reports every move as accepted without reordering items. ItemTouchHelper only asks
            // this when drag directions are enabled.
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // ItemTouchHelper passes null when a swipe or drag ends, so the cast is guarded. Only
            // the foreground container is handed to the default UI util, leaving the background
            // fixed beneath it.
            if (viewHolder != null) {
                final View foregroundView = ((SubTopicViewHolder) viewHolder).foregroundView;

                getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Uses the foreground container rather than the whole item view, matching onChildDraw
            // and clearView.
            final View foregroundView = ((SubTopicViewHolder) viewHolder).foregroundView;

            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Resets the foreground container's translation once the interaction ends or the swipe
            // is settled.
            final View foregroundView = ((SubTopicViewHolder) viewHolder).foregroundView;

            getDefaultUIUtil().clearView(foregroundView);
        }

        /**
         * The background fade-in grows with the drag distance at three times the rate of width.
         * With a 600 px background, dX -100 gives alpha 0.5 and dX -200 gives 1.0. A left drag
         * uses leftSwipeColor and shows the right-side container; any other drag shows the
         * left-side one.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            SubTopicViewHolder v = (SubTopicViewHolder) viewHolder;
            final View foregroundView = v.foregroundView;
            // dX of exactly 0 takes the else branch, showing the left-side container at alpha 0.
            if (dX < 0) {
                v.backgroundView.setBackgroundColor(leftSwipeColor);
                v.leftBackgroundView.setVisibility(View.GONE);
                v.rightBackgroundView.setVisibility(View.VISIBLE);
                v.rightBackgroundView.setAlpha((dX * (-3)) / v.backgroundView.getWidth());
            } else {
                v.backgroundView.setBackgroundColor(rightSwipeColor);
                v.rightBackgroundView.setVisibility(View.GONE);
                v.leftBackgroundView.setVisibility(View.VISIBLE);
                v.leftBackgroundView.setAlpha((dX * 3) / v.backgroundView.getWidth());
            }
            // Only the foreground is translated by dX, which uncovers the tinted background
            // beneath it.
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Passes the holder's current adapter position. The listener then has to update the
            // list and notify the adapter, or restore the row.
            listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            // Delegates unchanged; swipe directions are interpreted as SimpleCallback does by
            // default.
            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

    }

}
