/*
 * Lists companies with name, industries, a circular logo and an active or inactive status badge,
 * passing row taps and follow-up button taps to a StaffClickListener along with the company and
 * its adapter position. A company flagged selected is handled once on bind: the flag is cleared
 * and a synthetic touch-down is dispatched to its row. The list is held by reference and read by
 * adapter position at click time, so clicks always see its current contents.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.Company;
import com.brirotro.edu.utils.CircleTransform;

import java.util.List;

public class CompanyStaffAdapter extends RecyclerView.Adapter<CompanyStaffAdapter.StaffViewHolder>{

    List<Company> staff;
    private StaffClickListener listener;
    private Context context;

    public CompanyStaffAdapter(Context context, List<Company> staff, StaffClickListener listener) {

        this.context=context;
        this.staff = staff;
        this.listener=listener;
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_company_staff, parent, false);
        return new StaffViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(StaffViewHolder holder, int position) {

        Company company =staff.get(position);

        holder.titleText.setText(company.name);

        // industry must be non-null; an empty list hides the row instead of showing an empty
        // label.
        if(company.industry.isEmpty())
        {
            holder.industryText.setVisibility(View.GONE);
        }
        else {
            holder.industryText.setVisibility(View.VISIBLE);
            // Entries are joined with " ,", so for example ["IT", "Finance"] shows as a bold
            // "Industry:" followed by "IT ,Finance".
            holder.industryText.setText(Html.fromHtml("<b>Industry:</b> "+ TextUtils.join(" ,", company.industry)));
        }

        if(!TextUtils.isEmpty(company.logoUrl)) {
            holder.logoImage.clearColorFilter();
            // Picasso resizes to 48 by 48, center-crops and then applies CircleTransform, using
            // the poster drawable both as placeholder and on error.
            Picasso.with(context)
                    .load(company.logoUrl)
                    .resize(48, 48)
                    .centerCrop()
                    .placeholder(R.drawable.ic_dashboard_placement_poster)
                    .error(R.drawable.ic_dashboard_placement_poster)
                    .transform(new CircleTransform())
                    .into(holder.logoImage);
        }
        else
        {
            // The cancel matters because of recycling: a load started for the company this holder
            // showed before could otherwise finish later and replace the placeholder.
            Picasso.with(context).cancelRequest(holder.logoImage);
            holder.logoImage.setImageResource(R.drawable.ic_dashboard_placement_poster);
        }

        // Only status 0 counts as inactive; any other value, negatives included, shows ACTIVE.
        if (company.status==0) {
            holder.statusText.setBackgroundResource(R.drawable.rounded_corner_red_background);
            holder.statusText.setText(Html.fromHtml("<b>Status: </b>INACTIVE"));
        } else {
            holder.statusText.setBackgroundResource(R.drawable.rounded_corner_green_background);
            holder.statusText.setText(Html.fromHtml("<b>Status: </b>ACTIVE"));
        }

        if(company.selected)
        {
            // The flag is cleared before the event is sent, so later rebinds of this row do not
            // repeat the touch.
            company.selected=false;

            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)holder;
            // The event is an ACTION_DOWN at (0, 0) with no ACTION_UP after it, so it can start
            // the row's pressed-state feedback but does not fire its click listener.
            viewHolder.itemView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }

    }

    @Override
    public int getItemCount() {

        return staff.size();
    }


    /**
     * A non-static inner class, so both click handlers can read the adapter's staff list.
     */
    class StaffViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleText, industryText, followUpButton, statusText;
        ImageView logoImage;
        StaffClickListener listener;

        public StaffViewHolder(View view, StaffClickListener listener) {

            super(view);

            logoImage = (ImageView) view.findViewById(R.id.iv);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
            industryText = (TextView) view.findViewById(R.id.tvIndustry);
            followUpButton = (TextView) view.findViewById(R.id.tvFollowUp);
            statusText = (TextView) view.findViewById(R.id.tvStatus);
            this.listener = listener;

            view.setOnClickListener(this);

            followUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clicks arriving while the item is removed or pending an update have no
                    // position and are dropped, so the list is never read at -1.
                    if(getAdapterPosition()==RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    StaffViewHolder.this.listener.onFollowUpClick(staff.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View v) {

            if(getAdapterPosition()==RecyclerView.NO_POSITION)
            {
                return;
            }
            // Row taps go to onStaffClick while follow-up taps go to onFollowUpClick; both pass
            // the company and its current adapter position.
            listener.onStaffClick(staff.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * Implemented by whoever builds the adapter; the holder keeps its own reference, passed in
     * from onCreateViewHolder.
     */
    public interface StaffClickListener
    {
        void onStaffClick(Company company, int position);
        void onFollowUpClick(Company company, int position);
    }
}
