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
import com.brirotro.edu.beans.TopicProgress;

import java.util.List;

public class SyllabusTopicAdapter extends RecyclerView.Adapter<SyllabusTopicAdapter.TopicViewHolder> {

        /**
         * The caller's list reference. Binding, counting and both click handlers read it, so
         * changes need the matching notify call.
         */
        List<TopicProgress> items;
        private OnTopicActionListener listener;
        private boolean readOnly;
        /**
         * The three status colours are resolved once in the constructor and reused on every bind.
         */
        private final int completedColor;
        private final int todoColor;

    public SyllabusTopicAdapter(Context context, List<TopicProgress> items, OnTopicActionListener listener,
                                boolean readOnly) {
        this.items = items;
        this.listener = listener;
        this.readOnly = readOnly;
        completedColor = context.getResources().getColor(R.color.topic_status_completed);
        todoColor = context.getResources().getColor(R.color.topic_status_todo);
        progressColor = context.getResources().getColor(R.color.topic_status_progress);
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_topic, parent, false),listener);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        bindRow(holder, position);
    }
    /**
     * Declared here but, being final, it still has to be and is assigned in the constructor.
     */
    private final int progressColor;

    /**
     * Every branch sets text, text colour and accent colour, so a recycled holder never keeps a
     * previous row's status look.
     */
    public void bindRow(TopicViewHolder holder, final int position) {
            TopicProgress topic = items.get(position);
            holder.topicText.setText(topic.topic);
            holder.staffText.setText(topic.staffName);
            // Only the integer part of status picks the branch: -2 means completed and -1 means
            // to-do. Every other value is shown as a progress percentage, e.g. 40 gives "PROGRESS:
            // 40%". The label concatenates the uncast value.
            switch ((int)topic.status) {
                case -2:
                    holder.statusText.setText("COMPLETED");
                    holder.statusText.setTextColor(completedColor);
                    holder.accentView.setBackgroundColor(completedColor);
                    break;
                case -1:
                    holder.statusText.setText("TODO");
                    holder.statusText.setTextColor(todoColor);
                    holder.accentView.setBackgroundColor(todoColor);
                    break;
                default ://progress
                    holder.statusText.setText("PROGRESS: " + topic.status + "%");
                    holder.statusText.setTextColor(progressColor);
                    holder.accentView.setBackgroundColor(progressColor);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * An inner class so click handlers read the adapter's items at click time.
         */
        public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView statusText;
            TextView staffText;
            TextView topicText;
            OnTopicActionListener listener;
            ImageView editButton;
            View accentView;

            /**
             * Public so that the static TopicSwipeCallback can move and tint these parts through
             * the holder.
             */
            public View foregroundView, backgroundView, leftBackgroundView, rightBackgroundView;

            public TopicViewHolder(View itemView, OnTopicActionListener listener) {
                super(itemView);
                accentView = itemView.findViewById(R.id.viewAccent);
                topicText = (TextView) itemView.findViewById(R.id.tvTopic);
                staffText = (TextView) itemView.findViewById(R.id.tvStaff);
                statusText = (TextView) itemView.findViewById(R.id.tvStatus);
                editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
                this.listener = listener;
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION during removal or pending updates would make items.get
                        // throw, so the tap is dropped.
                        if(getAdapterPosition()==RecyclerView.NO_POSITION)
                            return;
                        listener.onEditClick(items.get(getAdapterPosition()),getAdapterPosition(),v);
                    }
                });
                // Set once per holder from the adapter's readOnly flag.
                editButton.setVisibility(readOnly?View.GONE:View.VISIBLE);
                backgroundView = itemView.findViewById(R.id.containerBackground);
                foregroundView = itemView.findViewById(R.id.containerForeground);
                leftBackgroundView = itemView.findViewById(R.id.containerBackgroundLeftSide);
                rightBackgroundView = itemView.findViewById(R.id.containerBackgroundRightSide);
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                if(getAdapterPosition()==RecyclerView.NO_POSITION) return;
                listener.onItemClick(items.get(getAdapterPosition()),getAdapterPosition());
            }
        }


        public interface OnTopicActionListener {
            void onItemClick(TopicProgress topic,int position);
            void onEditClick(TopicProgress topic,int position,View view);
        }

        /**
         * Casts every ViewHolder to TopicViewHolder, so it must only be attached to a RecyclerView
         * using SyllabusTopicAdapter.
         */
        public static class TopicSwipeCallback extends ItemTouchHelper.SimpleCallback {

        private OnTopicSwipeListener listener;

        private final int leftSwipeColor ;
        private int rightSwipeColor;

        /**
         * Colours are taken right-swipe first, then left-swipe.
         */
        public TopicSwipeCallback(int dragDirs, int swipeDirs, OnTopicSwipeListener topListener,int rightSwipeColor,int leftSwipeColor) {
            super(dragDirs, swipeDirs);
            listener = topListener;
            this.rightSwipeColor = rightSwipeColor;
            this.leftSwipeColor = leftSwipeColor;
        }


        public interface OnTopicSwipeListener {
            void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Accepts every move without reordering; it is only consulted when drag directions are
            // enabled.
            return true;
        }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Null arrives when the interaction ends. Only the foreground container is marked
                // selected.
                if(viewHolder!=null) {
                    final View foregroundView = ((TopicViewHolder)viewHolder).foregroundView;

                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                        int actionState, boolean isCurrentlyActive) {
                final View foregroundView = ((TopicViewHolder)viewHolder).foregroundView;

                getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                        actionState, isCurrentlyActive);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets the foreground's translation when the swipe finishes or is cancelled.
                final View foregroundView = ((TopicViewHolder)viewHolder).foregroundView;

                getDefaultUIUtil().clearView(foregroundView);
            }

            /**
             * Background alpha is three times the dragged fraction of its width, so a 900 px row
             * is fully shown at 300 px. dX -150 gives 0.5.
             */
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                TopicViewHolder v = (TopicViewHolder)viewHolder;
                final View foregroundView = v.foregroundView;
                // A leftward drag uses leftSwipeColor and reveals the right-side container; zero
                // or rightward drags take the else branch.
                if (dX <0) {
                    v.backgroundView.setBackgroundColor(leftSwipeColor);
                    v.leftBackgroundView.setVisibility(View.GONE);
                    v.rightBackgroundView.setVisibility(View.VISIBLE);
                    v.rightBackgroundView.setAlpha((dX*(-3)) / v.backgroundView.getWidth());
                }
                else {
                    v.backgroundView.setBackgroundColor(rightSwipeColor);
                    v.rightBackgroundView.setVisibility(View.GONE);
                    v.leftBackgroundView.setVisibility(View.VISIBLE);
                    v.leftBackgroundView.setAlpha((dX*3) / v.backgroundView.getWidth());
                }
                getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY , actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Reports the current adapter position; the listener must update the list and
                // notify the adapter or bring the row back.
                listener.onSwiped(viewHolder,direction,viewHolder.getAdapterPosition());
            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                // Delegates unchanged to SimpleCallback's direction handling.
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }

        }

    }
