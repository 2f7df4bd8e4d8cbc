/*
 * Shows staff members in a RecyclerView with a text filter over their names. staffList keeps the
 * full list and filteredList holds what is shown; both start as the same list. StaffFilter
 * replaces filteredList with either a new list of matches or the full list, then refreshes every
 * row. Binding, counting and clicks all use filteredList, so positions given to
 * OnStaffClickListener index the filtered view.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.StaffMember;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class StaffListAdapter extends RecyclerView.Adapter<StaffListAdapter.StaffViewHolder> implements Filterable {

    private Context context;
    private List<StaffMember> staffList;
    private List<StaffMember> filteredList;
    private OnStaffClickListener listener;
    private StaffFilter filter;

    public interface OnStaffClickListener {
        void onStaffClick(StaffMember staffMember, int position);
    }

    public StaffListAdapter(Context context, List<StaffMember> staffList, OnStaffClickListener listener) {
        this.context = context;
        this.staffList = staffList;
        this.filteredList = staffList;
        this.listener = listener;
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StaffViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_staff_list,
                parent, false), listener);
    }

    @Override
    public void onBindViewHolder(StaffViewHolder holder, int position) {
        StaffMember staffMember = filteredList.get(position);

        holder.name.setText(staffMember.firstName + " " + staffMember.lastName);

        // An empty or null phone or email shows N/A instead of a blank value.
        if (TextUtils.isEmpty(staffMember.phoneNo))
            holder.phone.setText("Phone: N/A");
        else
            holder.phone.setText("Phone: " + staffMember.phoneNo);

        if (TextUtils.isEmpty(staffMember.email))
            holder.email.setText("Email: N/A");
        else
            holder.email.setText("Email: " + staffMember.email);

        Picasso.with(context).load(AppUtils.getProfileImageUrl(staffMember.userName)).placeholder(R.drawable.ic_default_user_photo).error(R.drawable.ic_default_user_photo).transform(new CircleTransform()).into(holder.photo);
        // The stroke drawn around the photo marks active versus inactive staff.
        holder.photo.setBackgroundResource(staffMember.status ? R.drawable.circle_staff_active_stroke : R.drawable.circle_staff_inactive_stroke);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards, so every caller shares one filter.
        if (filter == null)
            filter = new StaffFilter();
        return filter;
    }

    public class StaffViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        TextView name;
        TextView phone;
        TextView email;

        public StaffViewHolder(View itemView, OnStaffClickListener listener) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.ivProfileImage);
            name = (TextView) itemView.findViewById(R.id.tvName);
            phone = (TextView) itemView.findViewById(R.id.tvPhoneNo);
            email = (TextView) itemView.findViewById(R.id.tvEmail);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == -1)
                return;
            // Reads the adapter's listener field, which may be null.
            if (listener != null)
                listener.onStaffClick(filteredList.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    private class StaffFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<StaffMember> tempList = new ArrayList<>();
                for (StaffMember staffMember : staffList) {
                    if (staffMember.firstName.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            staffMember.lastName.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (staffMember.firstName + " " + staffMember.lastName).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(staffMember);
                    }
                }
                results.count = tempList.size();
                results.values = tempList;
            } else {
                results.count = staffList.size();
                results.values = staffList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, so swapping the list and notifying here keeps the adapter's
            // count and data in step.
            filteredList = (ArrayList<StaffMember>) results.values;
            notifyDataSetChanged();
        }
    }
}
