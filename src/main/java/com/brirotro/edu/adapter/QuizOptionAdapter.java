/*
 * Shows quiz answer options as cards, each backed by an ActionResult whose message is the option
 * text and whose errorCode and success fields pick the card color. A tap reports the option, its
 * position and the card view to a QuizOptionListener, so the receiver can act on that exact card.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ActionResult;

import java.util.List;

public class QuizOptionAdapter extends RecyclerView.Adapter<QuizOptionAdapter.QuizOptionViewHolder> {

    private List<ActionResult> options;
    private QuizOptionListener listener;
    /**
     * All three colors are resolved from resources once, here; binding only chooses among them.
     */
    private int defaultColor;
    private int correctColor;
    private int wrongColor;

    public QuizOptionAdapter(Context context, List<ActionResult> options, QuizOptionListener listener) {
        this.options = options;
        this.listener = listener;
        defaultColor = context.getResources().getColor(R.color.quiz_selection_default_option);
        // The two constant strings differ, so this test is false and the colors set in the else
        // branch are the ones used for right and wrong options.
        if ("primaryflavor".equalsIgnoreCase("partnerflavor")) {
            correctColor = context.getResources().getColor(R.color.edittext_bottom_line_color);
            wrongColor = context.getResources().getColor(R.color.edittext_bottom_line_color);
        } else {
            correctColor = context.getResources().getColor(R.color.quiz_selection_right_option);
            wrongColor = context.getResources().getColor(R.color.quiz_selection_wrong_option);
        }
    }

    @Override
    public QuizOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuizOptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_quiz_options, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(QuizOptionViewHolder holder, int position) {
        ActionResult option = options.get(position);
        holder.titleText.setText(option.message);
        int cardColor;
        // An errorCode of 1 colors the card by success, true giving correctColor and false giving
        // wrongColor; any other errorCode gives defaultColor, which also clears a color left on a
        // recycled card.
        if (option.errorCode == 1) {
            cardColor = option.success ? correctColor : wrongColor;
        } else {
            cardColor = defaultColor;
        }
        holder.cardView.setCardBackgroundColor(cardColor);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class QuizOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cardView;
        TextView titleText;
        private QuizOptionListener listener;

        public QuizOptionViewHolder(View itemView, QuizOptionListener listener) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.containerCardView);
            titleText = (TextView) itemView.findViewById(R.id.tvTitle);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            // Passes cardView rather than the tapped itemView, so the receiver gets the card whose
            // background this adapter sets.
            listener.onOptionClick(options.get(getAdapterPosition()), getAdapterPosition(), cardView);
        }
    }

    public interface QuizOptionListener {
        void onOptionClick(ActionResult option, int position, View view);
    }
}
