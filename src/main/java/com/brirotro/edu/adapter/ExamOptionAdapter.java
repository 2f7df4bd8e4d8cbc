/*
 * Lists the answer options of an exam question as cards, colouring each card from the option's
 * errorCode and passing taps, together with the tapped card, to an OnOptionClickListener. Colours
 * are resolved once in the constructor from resources, so binding only chooses between stored
 * ints.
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

public class ExamOptionAdapter extends RecyclerView.Adapter<ExamOptionAdapter.OptionViewHolder>{

    private List<ActionResult> options;
    private OnOptionClickListener listener;

    /**
     * Resolved colour ints, not resource ids, so they can go straight to setCardBackgroundColor.
     */
    private int defaultColor;
    private int correctColor;
    private int wrongColor;

    public ExamOptionAdapter(Context context, List<ActionResult> options, OnOptionClickListener listener) {
        this.options = options;
        this.listener = listener;

        defaultColor = context.getResources().getColor(R.color.quiz_selection_default_option);
        // build flavor check, fixed at compile time
        if ("primary".equalsIgnoreCase("partner")) {
            correctColor = context.getResources().getColor(R.color.colorPrimary);
            wrongColor = context.getResources().getColor(R.color.edittext_bottom_line_color);
        } else {
            correctColor = context.getResources().getColor(R.color.quiz_selection_right_option);
            wrongColor = context.getResources().getColor(R.color.quiz_selection_wrong_option);
        }
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_quiz_options, parent, false);

        OptionViewHolder holder = new OptionViewHolder(view, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {

        ActionResult current = options.get(position);

        holder.title.setText(options.get(position).message);

        // Only an option whose errorCode equals 1 gets correctColor; every other value gets
        // defaultColor. It is set on every bind so a recycled card never keeps the colour of the
        // option it showed before.
        holder.container.setCardBackgroundColor(current.errorCode == 1 ? correctColor : defaultColor);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CardView container;
        TextView title;

        private OnOptionClickListener listener;

        public OptionViewHolder(View itemView, OnOptionClickListener listener) {
            super(itemView);

            container = (CardView)itemView.findViewById(R.id.containerCardView);
            title = (TextView)itemView.findViewById(R.id.tvTitle);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps arriving while the row has no adapter position, such as during removal, are
            // ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            if (listener != null) {
                // The CardView is passed rather than the whole row, so the listener receives the
                // view whose background this adapter colours.
                listener.onOptionClick(options.get(getAdapterPosition()), getAdapterPosition(), container);
            }
        }
    }

    public interface OnOptionClickListener {
        void onOptionClick(ActionResult option, int position, View view);
    }
}
