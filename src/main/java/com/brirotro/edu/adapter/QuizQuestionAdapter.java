/*
 * Shows quiz questions in a RecyclerView list. Each row is either collapsed or expanded.
 * Collapsed, it shows the question cut to two lines plus the correct option's text. Expanded, it
 * shows the full question and every option, numbered, with the correct one highlighted. Each
 * question's answered flag serves as its expanded state. The drop-down icon flips that flag and
 * asks for a rebind, while a tap elsewhere on the row goes to the OnQuestionClickListener. The
 * adapter reads and writes the caller's list directly, so flag changes stay in those QuizQuestion
 * objects.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.QuizQuestion;

import java.util.List;

public class QuizQuestionAdapter extends RecyclerView.Adapter<QuizQuestionAdapter.QuestionViewHolder> {
    private Context context;
    List<QuizQuestion> questions;
    private OnQuestionClickListener listener;
    /**
     * Opening font tag built once from the highlight colour with the alpha byte masked off; a
     * colour of 0xFF4CAF50, for example, gives <font color=#4caf50>.
     */
    private final String highlightTag;

    public interface OnQuestionClickListener {
        void onQuestionClick(QuizQuestion question, int position);
    }

    public QuizQuestionAdapter(Context context, List<QuizQuestion> questions, OnQuestionClickListener listener) {
        this.context = context;
        this.questions = questions;
        this.listener = listener;

        int color = ContextCompat.getColor(context, R.color.quiz_selection_right_option);
        highlightTag = "<font color=#" + Integer.toHexString(color & 0x00FFFFFF) + ">";
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_staff_quiz_question_list,
                parent, false), listener);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        QuizQuestion quizQuestion = questions.get(position);
        holder.questionText.setText(quizQuestion.question);
        // correctOption is a zero-based index into options; buildOptionsHtml uses the same index
        // to pick the highlighted line.
        holder.correctOption.setText(quizQuestion.options.get(quizQuestion.correctOption));

        // Every view property is set in both branches because holders are recycled and would
        // otherwise keep the previous row's state.
        if (quizQuestion.answered) {
            // Lifts the two-line cap that the collapsed branch sets.
            holder.questionText.setMaxLines(Integer.MAX_VALUE);
            holder.correctOption.setVisibility(View.GONE);
            holder.expandedDetails.setText(Html.fromHtml(buildOptionsHtml(quizQuestion)));
            holder.expandContainer.setVisibility(View.VISIBLE);
            // The icon is turned 180 degrees for the expanded state and reset to 0 when collapsed.
            holder.dropDown.setRotation(180f);

        } else {
            holder.questionText.setMaxLines(2);
            holder.correctOption.setVisibility(View.VISIBLE);
            holder.expandContainer.setVisibility(View.GONE);
            holder.dropDown.setRotation(0f);
        }
    }

    /**
     * Joins options with <br/>, each prefixed by its bold 1-based number, and wraps the correct
     * one in highlightTag and bold. For options A, B, C with correctOption 1 the result is <b>1.
     * </b> A<br/><b>2. </b> <font ...><b>B</b></font><br/><b>3. </b> C. Option text goes in as-is,
     * so Html.fromHtml parses any markup it contains.
     */
    private String buildOptionsHtml(QuizQuestion question) {
        StringBuilder builder = new StringBuilder();
        String option;
        for (int i = 0; i < question.options.size(); i++) {
            option = question.options.get(i);
            if (i != 0) {
                builder.append("<br/>");
            }
            builder.append("<b>").append(i+1).append(". </b> ");
            if (i == question.correctOption) {
                builder.append(highlightTag);
                builder.append("<b>").append(option).append("</b>");
                builder.append("</font>");
            } else {
                builder.append(option);
            }
        }
        return builder.toString();
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView questionText;
        TextView correctOption;
        TextView expandedDetails;
        View expandContainer;
        ImageView dropDown;

        OnQuestionClickListener listener;

        public QuestionViewHolder(View itemView, OnQuestionClickListener listener) {
            super(itemView);
            dropDown = (ImageView) itemView.findViewById(R.id.ivDropDown);
            questionText = (TextView) itemView.findViewById(R.id.exam_tvQuestion);
            correctOption = (TextView) itemView.findViewById(R.id.tvCorrectOption);
            expandedDetails = (TextView) itemView.findViewById(R.id.tvExpandedDetails);
            expandContainer = itemView.findViewById(R.id.expandContainer);
            this.listener = listener;
            itemView.setOnClickListener(this);
            dropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView.NO_POSITION, returned while the item is removed or its
                    // position is pending, so there is no question to toggle.
                    if (getAdapterPosition() == -1)
                        return;
                    // Flipping the flag and notifying only this item makes onBindViewHolder redraw
                    // the row in its other state.
                    questions.get(getAdapterPosition()).answered = !questions.get(getAdapterPosition()).answered;
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == -1)
                return;
            // Passes the current adapter position, which can differ from the position at bind
            // time.
            listener.onQuestionClick(questions.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}
