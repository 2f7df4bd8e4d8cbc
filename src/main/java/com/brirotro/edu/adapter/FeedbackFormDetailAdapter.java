/*
 * Renders a feedback form as numbered questions, each either objective, shown as a RadioGroup of
 * options, or text, shown as an EditText, and writes the user's input straight back into the
 * QuestionAnswer items. Binding rebuilds the controls from the model. Listeners are set up once
 * per holder and copy each change into the item at the holder's current adapter position. A
 * question with marked set gets a highlight background, and a non-empty answer or a picked option
 * clears both the flag and the background. Row taps go to OnQuestionClickListener with the item
 * and its position.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.QuestionAnswer;

import java.text.MessageFormat;
import java.util.List;

public class FeedbackFormDetailAdapter extends RecyclerView.Adapter<FeedbackFormDetailAdapter.FormDetailViewHolder> {

    List<QuestionAnswer> questions;
    private Context context;
    private OnQuestionClickListener listener;
    /**
     * This is read only in onBindViewHolder, so changing it takes effect only after the visible
     * rows are rebound.
     */
    private boolean editable = false;
    private int highlightColor;

    public FeedbackFormDetailAdapter(Context context, List<QuestionAnswer> questions, OnQuestionClickListener listener) {
        this.context = context;
        this.questions = questions;
        this.listener = listener;
        highlightColor = ContextCompat.getColor(context, R.color.feedback_form_highlight);
    }

    public void setEditable(boolean value) {
        editable = value;
    }

    @Override
    public FormDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback_form_detail, parent, false);
        return new FormDetailViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(FormDetailViewHolder holder, int position) {
        QuestionAnswer question = questions.get(position);
        // Numbers are one-based: position 2 with question Q shows "3. Q".
        holder.titleView.setText(MessageFormat.format("{0}. {1}", position + 1, question.question));

        switch (question.type) {
            case "objective":
                holder.optionGroup.setVisibility(View.VISIBLE);
                holder.optionGroup.setEnabled(editable);
                holder.answerEdit.setVisibility(View.GONE);

                // A recycled holder still holds the buttons of its previous question, so they are
                // dropped before this question's options are added.
                holder.optionGroup.removeAllViews();

                // Button ids start at (position + 1) * 100 and rise by one per option, so the
                // third row's three options get ids 300, 301 and 302.
                int id = (position + 1) * 100;
                for (int i = 0; i < question.options.size(); i++) {
                    String title = question.options.get(i);
                    AppCompatRadioButton button = new AppCompatRadioButton(context);
                    button.setId(id++);
                    button.setText(title);
                    // The tag stores the option index as a string. onCheckedChanged parses it back
                    // into selectedOption, so the index, not the view id, is what gets saved.
                    button.setTag(String.valueOf(i));
                    button.setChecked(question.selectedOption == i);
                    button.setEnabled(editable);
                    holder.optionGroup.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;

            case "text":
                holder.optionGroup.setVisibility(View.GONE);
                holder.answerEdit.setVisibility(View.VISIBLE);
                holder.answerEdit.setEnabled(editable);
                // setText fires the holder's TextWatcher, which stores the same text back at this
                // holder's adapter position and clears marked when the text is non-empty. This
                // happens before the background below is chosen.
                holder.answerEdit.setText(question.textAnswer);
                break;
        }

        // which answer item has to be highlighted
        holder.itemView.setBackgroundColor(question.marked ? highlightColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Holds one row's views. Its listeners are created once and look up the target item through
     * getAdapterPosition on each event, so they follow the holder across rebinds.
     */
    class FormDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        RadioGroup optionGroup;
        EditText answerEdit;
        OnQuestionClickListener listener;

        public FormDetailViewHolder(View itemView, OnQuestionClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            optionGroup = (RadioGroup) itemView.findViewById(R.id.rgAnswer);
            answerEdit = (EditText) itemView.findViewById(R.id.etAnswer);

            this.listener = listener;
            itemView.setOnClickListener(this);

            answerEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // An empty text leaves marked as it is, so clearing a field does not bring the
                    // highlight back; the text is stored either way.
                    if (!TextUtils.isEmpty(s.toString())) {
                        itemView.setBackgroundColor(Color.TRANSPARENT);
                        questions.get(getAdapterPosition()).marked = false;
                    }
                    questions.get(getAdapterPosition()).textAnswer = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // A checked id of -1, or one that belongs to a button no longer in the group,
                    // makes findViewById return null, so the event is ignored.
                    View button = group.findViewById(group.getCheckedRadioButtonId());
                    if (button == null) {
                        return;
                    }

                    itemView.setBackgroundColor(Color.TRANSPARENT);
                    questions.get(getAdapterPosition()).marked = false;
                    questions.get(getAdapterPosition()).selectedOption = Integer.parseInt(group.findViewById(group.getCheckedRadioButtonId()).getTag().toString());
                }
            });

        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Only taps on the row itself reach the listener; taps on the radio buttons or the
            // text field are handled by those child views.
            listener.onQuestionClick(questions.get(getAdapterPosition()), getAdapterPosition());
        }

    }

    public interface OnQuestionClickListener {
        void onQuestionClick(QuestionAnswer question, int position);
    }

}
