/*
 * Lists job vacancies with title, total vacancy count, job titles and locations, application
 * deadline and a circular logo, passing row taps to a StudentClickListener with the vacancy and
 * its adapter position. As in the staff list, a highlighted vacancy is handled once on bind by
 * clearing its flag and dispatching a synthetic touch-down to its row. The vacancy list is held by
 * reference and read by adapter position when a row is clicked.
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
import com.brirotro.edu.beans.JobVacancy;
import com.brirotro.edu.utils.CircleTransform;

import java.util.List;

public class CompanyStudentAdapter extends RecyclerView.Adapter<CompanyStudentAdapter.StudentViewHolder>{

    List<JobVacancy> students;
    private StudentClickListener listener;
    private Context context;

    public CompanyStudentAdapter(Context context, List<JobVacancy> students, StudentClickListener listener) {

        this.context=context;
        this.students = students;
        this.listener=listener;
    }

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_company_student, parent, false);
        return new StudentViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(StudentViewHolder holder, int position) {

        JobVacancy vacancy=students.get(position);

        holder.titleText.setText(vacancy.name);
        // totalVacancy is appended as-is, so 5 shows as a bold "Total Vacancy:" followed by "5".
        holder.vacancyText.setText(Html.fromHtml("<b>Total Vacancy:</b> "+vacancy.totalVacancy));

        // The notes row is hidden only when both lists are empty; if just one is empty,
        // buildDetailsHtml writes N/A for it. Both lists must be non-null.
        if(vacancy.jobTitles.isEmpty() && vacancy.locations.isEmpty())
        {
            holder.notesText.setVisibility(View.GONE);
        }
        else
        {
            holder.notesText.setVisibility(View.VISIBLE);
            holder.notesText.setText(Html.fromHtml(buildDetailsHtml(vacancy)));
        }

        // The deadline string is shown as received, with no parsing or formatting.
        holder.deadlineText.setText(Html.fromHtml("<b>Last Date for Apply:</b> "+vacancy.applicationLastDate));

        if(!TextUtils.isEmpty(vacancy.logoUrl)) {
            holder.logoImage.clearColorFilter();
            // Loads the logo at 48 by 48, center-cropped and made circular, with the poster
            // drawable as placeholder and on error.
            Picasso.with(context)
                    .load(vacancy.logoUrl)
                    .resize(48, 48)
                    .centerCrop()
                    .placeholder(R.drawable.ic_dashboard_placement_poster)
                    .error(R.drawable.ic_dashboard_placement_poster)
                    .transform(new CircleTransform())
                    .into(holder.logoImage);
        }
        else
        {
            // The cancel stops a load started for this holder's previous vacancy from finishing
            // later over the placeholder.
            Picasso.with(context).cancelRequest(holder.logoImage);
            holder.logoImage.setImageResource(R.drawable.ic_dashboard_placement_poster);
        }

        if(vacancy.highlight)
        {
            // The flag is cleared before the touch is sent, so rebinding the row does not repeat
            // it; the ACTION_DOWN alone gives pressed feedback without a click.
            vacancy.highlight=false;

            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder)holder;
            viewHolder.itemView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }

    }

    /**
     * Builds two bold-labelled lines split by a line break, an empty list rendering as N/A; for
     * example titles ["Tester"] and no locations give "Job title: Tester" then "Location: N/A".
     */
    private String buildDetailsHtml(JobVacancy vacancy) {
        return "<b>Job title:</b> "+(vacancy.jobTitles.isEmpty()?"N/A":TextUtils.join(", ", vacancy.jobTitles))+"<br/>" +
                "<b>Location:</b> "+(vacancy.locations.isEmpty()?"N/A":TextUtils.join(", ", vacancy.locations));
    }

    @Override
    public int getItemCount() {

        return students.size();
    }


    class StudentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleText, vacancyText, notesText, deadlineText;
        ImageView logoImage;
        StudentClickListener listener;

        public StudentViewHolder(View view, StudentClickListener listener) {

            super(view);

            logoImage = (ImageView) view.findViewById(R.id.iv);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
            vacancyText = (TextView) view.findViewById(R.id.tvTotalVacancy);
            notesText = (TextView) view.findViewById(R.id.tvNotes);
            deadlineText = (TextView) view.findViewById(R.id.tvApplicationDeadline);
            this.listener = listener;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // A click on a holder without an adapter position is dropped rather than reading the
            // list at -1.
            if(getAdapterPosition()==RecyclerView.NO_POSITION)
            {
                return;
            }
            listener.onStudentClick(students.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface StudentClickListener
    {
        void onStudentClick(JobVacancy vacancy, int position);
    }
}
