/*
 * Lists quizzes with their title and target classes and, when module permissions are given, adds a
 * status badge, a more icon and a notify icon. The constructor turns the permissions into two
 * flags once: showStatus for any non-null permissions, and isEditable when the quiz edit
 * permission equals 1. Each holder reports row taps, more-icon taps and notify-icon taps to a
 * QuizListener, and passes the tapped icon as the anchor view for the two icon events.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.Quiz;

import java.util.List;

public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.QuizViewHolder> {

    private List<Quiz> quizzes;
    private boolean showStatus = false;
    private boolean isEditable = false;
    private QuizListener listener;

    /**
     * With null permissions both flags stay false, so rows show only the title and the classes.
     */
    public QuizAdapter(List<Quiz> quizzes, QuizListener listener, ModulePermissions permissions) {
        this.quizzes = quizzes;
        this.listener = listener;
        if(permissions != null) {
            showStatus = true;
            isEditable = permissions.quiz.edit == 1;
        }
    }

    @Override
    public QuizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuizViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_quiz_category, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(QuizViewHolder holder, int position) {
        Quiz quiz = quizzes.get(position);
        holder.titleText.setText(quiz.title);
        // The classes line is hidden when the list is null or empty; visibility is set in both
        // branches because rows are recycled.
        if(quiz.classes != null && !quiz.classes.isEmpty()) {
            holder.classesText.setVisibility(View.VISIBLE);
            holder.classesText.setText(formatClasses(quiz));
        } else {
            holder.classesText.setVisibility(View.GONE);
        }
        if(showStatus) {
            holder.moreIcon.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(quiz.isActive ? "ACTIVE" : "INACTIVE");
            holder.statusText.setBackgroundResource(quiz.isActive ? R.drawable.rounded_corner_purple_background : R.drawable.rounded_corner_orange_background);
            // The notify icon needs both edit permission and an active quiz, so an inactive quiz
            // hides it even for editors.
            holder.notifyIcon.setVisibility(isEditable && quiz.isActive ? View.VISIBLE : View.GONE);
        } else {
            holder.moreIcon.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.notifyIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A single class whose standard is "ALL" with an empty division gives "[ALL] "; otherwise each
     * class adds "[standard-division] ", so standards 5 and 6 with divisions A and B give "[5-A]
     * [6-B] ". The result ends in a space, and a null division inside the loop is appended as the
     * text "null".
     */
    private String formatClasses(Quiz quiz) {
        StringBuilder builder = new StringBuilder();
        // equals is called on the first class's standard, so that standard must not be null.
        if(quiz.classes.size() == 1 && quiz.classes.get(0).standard.equals("ALL") && TextUtils.isEmpty(quiz.classes.get(0).division)) {
            builder.append("[");
            builder.append(quiz.classes.get(0).standard);
            builder.append("] ");
        } else {
            for (Quiz.QuizClass quizClass : quiz.classes) {
                builder.append("[");
                builder.append(quizClass.standard);
                builder.append("-");
                builder.append(quizClass.division);
                builder.append("] ");
            }
        }
        return builder.toString();
    }


    @Override
    public int getItemCount() {
        return quizzes.size();
    }

    public class QuizViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleText;
        TextView statusText;
        TextView classesText;
        ImageView moreIcon;
        ImageView notifyIcon;

        private QuizListener listener;

        public QuizViewHolder(View itemView, QuizListener listener) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tvTitle);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            classesText = (TextView) itemView.findViewById(R.id.tvClasses);
            moreIcon = (ImageView) itemView.findViewById(R.id.ivMore);
            notifyIcon = (ImageView) itemView.findViewById(R.id.ivNotify);
            this.listener = listener;
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the row tap, the icon handlers do not check the listener for null, so
                    // a listener is needed whenever permissions make these icons visible.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    QuizViewHolder.this.listener.onMoreClick(quizzes.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            notifyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    QuizViewHolder.this.listener.onNotifyClick(quizzes.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Row taps are ignored when no listener was given.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            listener.onQuizClick(quizzes.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface QuizListener {
        void onQuizClick(Quiz quiz, int position);
        void onMoreClick(Quiz quiz, int position, View anchor);
        void onNotifyClick(Quiz quiz, int position, View anchor);
    }
}
