/*
 * Shows student search results in a RecyclerView. Each row has the full name, the roll number
 * under a caller-given label, and the text from the profile's formatClasses. Tapping a row opens
 * FeesDetailActivity with that student's userId under the Student_id extra, provided the row has a
 * valid position and the network is available.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.beans.StudentProfile;
import com.brirotro.edu.utils.AppUtils;

import java.util.List;

public class StudentSearchAdapter extends RecyclerView.Adapter<StudentSearchAdapter.SearchViewHolder>{

    private Context context;
    List<StudentProfile> searchResults;
    private String label;

    public StudentSearchAdapter(Context context, List<StudentProfile> searchResults, String label) {
        this.searchResults = searchResults;
        this.context = context;
        this.label = label;
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_student_search,
                parent, false));
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        StudentProfile profile = searchResults.get(position);
        
        holder.name.setText(profile.firstName + " " + profile.lastName);
        // label is the caption passed to the constructor; label R with roll number 7 gives R: 7.
        holder.rollNo.setText(label + ": " + profile.rollNumber);
        holder.classes.setText(profile.formatClasses());
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView rollNo;
        TextView classes;

        public SearchViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tvName);
            rollNo = (TextView) itemView.findViewById(R.id.tvRollNo);
            classes = (TextView) itemView.findViewById(R.id.tvClasses);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the row has no adapter position (-1), so
                    // searchResults.get is never called with -1.
                    if (getAdapterPosition() == -1)
                        return;

                    // Without network a toast is shown and nothing opens.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternetToast(context);
                        return;
                    }

                    Intent intent = new Intent(context, FeesDetailActivity.class);
                    intent.putExtra("Student_id", searchResults.get(getAdapterPosition()).userId);
                    context.startActivity(intent);
                }
            });
        }
    }
}
