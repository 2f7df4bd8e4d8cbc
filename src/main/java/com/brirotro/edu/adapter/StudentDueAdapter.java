/*
 * Lists students with outstanding fees in a RecyclerView. Each row shows the name, the roll number
 * under a caller-given label, the due date, the fee name and an optional selection checkbox.
 * Selection is stored in each FeeDue's selectedIndex. setAllChecked shows or hides every checkbox,
 * toggleAll flips the checks, the checkbox listener writes user changes back, and getSelectedIds
 * collects the checked rows. Tapping a row opens FeesDetailActivity for that student when the
 * network is available.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.beans.FeeDue;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class StudentDueAdapter extends RecyclerView.Adapter<StudentDueAdapter.DueViewHolder>{

    private Context context;
    List<FeeDue> dueList;
    private String label;

    public StudentDueAdapter(Context context, List<FeeDue> dueList, String label) {
        this.dueList = dueList;
        this.context = context;
        this.label = label;
    }

    @Override
    public DueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_student_search_by_due,
                parent, false));
    }

    @Override
    public void onBindViewHolder(DueViewHolder holder, int position) {
        FeeDue due = dueList.get(position);
        
        holder.name.setText(due.firstName + " " + due.lastName);
        holder.rollNo.setText(label + ": " + due.rollNumber);
        holder.dueDate.setText("Due: " + due.dueDate);
        holder.feeName.setText(due.feesTypeName);
        
        // -1 hides the checkbox, 0 shows it unchecked, 1 shows it checked
        switch (due.selectedIndex) {
            case -1:
                holder.checkbox.setVisibility(View.GONE);
                break;
            case 0:
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setChecked(false);
                break;
            case 1:
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setChecked(true);
                break;
        }
    }
    
    /**
     * true puts every row in the shown, unchecked state, clearing any earlier checks; false hides
     * every checkbox.
     */
    public void setAllChecked(boolean visible) {
        if (visible) {
            for (FeeDue due : dueList)
                due.selectedIndex = 0;
        } else {
            for (FeeDue due : dueList)
                due.selectedIndex = -1;
        }

        notifyItemRangeChanged(0, dueList.size());
    }

    @Override
    public int getItemCount() {
        return dueList.size();
    }

    /**
     * Each row at 1 yields its fee structure id and student id joined by an underscore; ids 12 and
     * 40 give 12_40. Rows at 0 or -1 are skipped.
     */
    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (FeeDue feeDue : dueList) {
            if (feeDue.selectedIndex == 1)
                ids.add(feeDue.feesStructureId + "_" + feeDue.studentId);
        }
        return ids;
    }

    /**
     * Swaps 0 and 1; any other value, -1 included, becomes 0, which shows an unchecked checkbox.
     */
    public void toggleAll() {
        for (FeeDue feeDue : dueList) {
            feeDue.selectedIndex = feeDue.selectedIndex == 0 ? 1 : 0;
        }
        notifyItemRangeChanged(0, dueList.size());
    }

    public class DueViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView rollNo;
        TextView dueDate;
        TextView feeName;
        AppCompatCheckBox checkbox;

        public DueViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tvName);
            rollNo = (TextView) itemView.findViewById(R.id.tvRollNo);
            dueDate = (TextView) itemView.findViewById(R.id.tvDueDate);
            feeName = (TextView) itemView.findViewById(R.id.tvFeeName);
            checkbox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == -1)
                        return;
                    
                    // Without network only a toast is shown and the detail screen does not open.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternetToast(context);
                        return;
                    }
                    
                    Intent intent = new Intent(context, FeesDetailActivity.class);
                    intent.putExtra("Student_id", dueList.get(getAdapterPosition()).userId);
                    // Allows the activity to start from a context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (getAdapterPosition() == -1)
                        return;
                    
                    // Keeps the model in step with the box, so a later rebind and getSelectedIds
                    // both see the user's choice.
                    dueList.get(getAdapterPosition()).selectedIndex = isChecked ? 1 : 0;
                }
            });
        }
    }
}
