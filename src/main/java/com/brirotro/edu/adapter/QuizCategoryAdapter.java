/*
 * Lists quizzes with their titles, the classes they target and, when module permissions are
 * supplied, an active/inactive badge plus more and notify buttons. The constructor reduces the
 * permissions to two flags that every bind reads, and buildClassesText turns a quiz's class list
 * into a bracketed label. Row taps, more-button taps and notify-button taps each go to a separate
 * method of OnCategoryClickListener.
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
import com.brirotro.edu.beans.Quiz.QuizClass;

import java.util.List;

public class QuizCategoryAdapter extends RecyclerView.Adapter<QuizCategoryAdapter.CategoryViewHolder>{

    private List<Quiz> categories;
    private OnCategoryClickListener listener;
    /**
     * Both flags stay false when permissions is null, which hides the badge and both buttons on
     * every row.
     */
    private boolean showStatus = false;
    private boolean notifyEnabled = false;
    public QuizCategoryAdapter(List<Quiz> categories, OnCategoryClickListener listener, ModulePermissions permissions) {
        this.categories = categories;
        this.listener = listener;

        if (permissions != null) {
            showStatus = true;
            // showStatus needs only a non-null permissions object; notify additionally needs the
            // quiz module's edit value to equal 1.
            notifyEnabled = permissions.quiz.edit == 1;
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_quiz_category, parent, false);

        CategoryViewHolder holder = new CategoryViewHolder(view, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {

        Quiz current = categories.get(position);

        holder.title.setText(current.title);

        // Null and empty class lists both hide the label, so buildClassesText never receives an
        // empty list from here.
        if (current.classes != null && !current.classes.isEmpty()) {
            holder.classes.setVisibility(View.VISIBLE);
            holder.classes.setText(buildClassesText(current));
        } else {
            holder.classes.setVisibility(View.GONE);
        }

        if (showStatus) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(current.isActive ? "ACTIVE" : "INACTIVE");
            holder.status.setBackgroundResource(current.isActive ? R.drawable.rounded_corner_purple_background : R.drawable.rounded_corner_orange_background);

            // The notify button needs both the edit permission and an active quiz; an inactive
            // quiz hides it even for editors.
            holder.notifyButton.setVisibility(notifyEnabled && current.isActive ? View.VISIBLE : View.GONE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);

            holder.notifyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Example: classes 5/A and 6/B give "[5-A] [6-B] ", with a space after each bracket. A single
     * class with standard "ALL" and an empty division gives "[ALL] " instead of "[ALL-] ". Expects
     * classes to be non-null and the first class's standard to be non-null.
     */
    private String buildClassesText(Quiz current) {

        StringBuilder builder = new StringBuilder();

        if (current.classes.size() == 1 && current.classes.get(0).standard.equals("ALL") && TextUtils.isEmpty(current.classes.get(0).division)) {
            builder.append("[");
            builder.append(current.classes.get(0).standard);
            builder.append("] ");
        } else {
            // Any case other than the lone ALL class prints standard-division, even when a
            // division is empty.
            for (QuizClass clazz : current.classes) {
                builder.append("[");
                builder.append(clazz.standard);
                builder.append("-");
                builder.append(clazz.division);
                builder.append("] ");
            }
        }

        return builder.toString();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView title, classes, status;
        ImageView moreButton;
        ImageView notifyButton;

        private OnCategoryClickListener listener;

        public CategoryViewHolder(View itemView, OnCategoryClickListener listener) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.tvTitle);
            status = (TextView)itemView.findViewById(R.id.tvStatus);
            classes = (TextView)itemView.findViewById(R.id.tvClasses);
            moreButton = (ImageView)itemView.findViewById(R.id.ivMore);
            notifyButton = (ImageView)itemView.findViewById(R.id.ivNotify);

            this.listener = listener;

            // A tap on this button is handled by the button itself and does not reach the row's
            // click listener.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    CategoryViewHolder.this.listener.onCategoryMoreClick(categories.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });

            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    CategoryViewHolder.this.listener.onCategoryNotifyClick(categories.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // With no listener set, row taps do nothing.
            if (listener != null) {
                listener.onCategoryClick(categories.get(getAdapterPosition()), getAdapterPosition());
            }
        }
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(Quiz quiz, int position);

        void onCategoryMoreClick(Quiz quiz, int position, View view);

        void onCategoryNotifyClick(Quiz quiz, int position, View view);
    }
}
