/*
 * Lists student quiz scores in a RecyclerView. Each row shows the student's full name, class name
 * and a profile photo passed through CircleTransform. It also shows one line per difficulty level
 * with its score. A row tap goes to the OnScoreClickListener with the score object and its current
 * position.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.StudentScore;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import java.util.List;

public class QuizScoreAdapter extends RecyclerView.Adapter<QuizScoreAdapter.ScoreViewHolder> {
    private Context context;
    List<StudentScore> scores;
    private OnScoreClickListener listener;

    public interface OnScoreClickListener {
        void onScoreClick(StudentScore studentScore, int position);
    }

    public QuizScoreAdapter(Context context, List<StudentScore> scores, OnScoreClickListener listener) {
        this.context = context;
        this.scores = scores;
        this.listener = listener;
    }

    @Override
    public ScoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_staff_quiz_score_list,
                parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ScoreViewHolder holder, int position) {
        StudentScore studentScore = scores.get(position);

        holder.name.setText(studentScore.firstName + " " + studentScore.lastName);
        holder.classes.setText(studentScore.className);
        // Html.fromHtml turns the bold difficulty labels built by buildScoreHtml into styled text.
        holder.score.setText(Html.fromHtml(buildScoreHtml(studentScore)));

        // Picasso shows the default user photo while loading and again if the load fails; the
        // photo URL is derived from the user name.
        Picasso.with(context).load(AppUtils.getProfileImageUrl(studentScore.userName)).placeholder(R.drawable.ic_default_user_photo).error(R.drawable.ic_default_user_photo).transform(new CircleTransform()).into(holder.photo);
    }

    /**
     * One line per DifficultyScore in list order, joined with <br/>. Entries named X and Y with
     * scores 4 and 6 give <b>X:</b> 4<br/><b>Y:</b> 6, and an empty list gives an empty string.
     */
    private String buildScoreHtml(StudentScore studentScore) {
        StringBuilder builder = new StringBuilder();
        List<StudentScore.DifficultyScore> difficultyScores = studentScore.scores;
        StudentScore.DifficultyScore difficultyScore;
        for (int i = 0; i < difficultyScores.size(); i++) {
            difficultyScore = difficultyScores.get(i);
            if (i != 0)
                builder.append("<br/>");
            builder.append("<b>").append(difficultyScore.difficultyName).append(":</b> ").append(difficultyScore.score);
        }
        return builder.toString();
    }

    @Override
    public int getItemCount() {
        return scores.size();
    }

    class ScoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        TextView name;
        TextView classes;
        TextView score;

        OnScoreClickListener listener;

        public ScoreViewHolder(View itemView, OnScoreClickListener listener) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.ivProfileImage);
            name = (TextView) itemView.findViewById(R.id.tvName);
            classes = (TextView) itemView.findViewById(R.id.tvClasses);
            score = (TextView) itemView.findViewById(R.id.tvScore);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips taps while the holder has no adapter position (-1), such as during removal, so
            // scores.get is never called with -1.
            if (getAdapterPosition() == -1)
                return;
            listener.onScoreClick(scores.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}
