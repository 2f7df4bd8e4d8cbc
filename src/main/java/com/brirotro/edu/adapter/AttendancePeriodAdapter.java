/*
 * Shows one card per attendance period with its subject, a start to finish time, a present or
 * absent icon with a matching card colour, and an on-leave label. Both colours are read once in
 * the constructor and reused on every bind.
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
import com.brirotro.edu.beans.AttendancePeriod;

import java.util.List;

/**
 * The adapter class for attendance period row
 */


public class AttendancePeriodAdapter extends RecyclerView.Adapter<AttendancePeriodAdapter.PeriodViewHolder>{
	
	private List<AttendancePeriod> periods;
	/**
	 * Read once from resources in the constructor, so binding does no resource lookups.
	 */
	private final int presentColor, absentColor;

	public AttendancePeriodAdapter(Context context, List<AttendancePeriod> values) {
		this.periods = values;
		presentColor=context.getResources().getColor(R.color.attendance_present);
		absentColor=context.getResources().getColor(R.color.attendance_absent);
	}

	@Override
	public PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_attendance_period_list, parent, false);
		PeriodViewHolder holder=new PeriodViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(PeriodViewHolder holder, int position) {
		
		// Each time below is cut at its last colon, so both must contain one, or substring(0, -1)
		// throws; for example "09:30:00" and "10:15:00" display as "09:30 - 10:15".
		AttendancePeriod period=periods.get(position);

		holder.periodNameText.setText(period.periodSubject);

		//removing seconds from the duration
        holder.durationText.setText(period.startTime.substring(0,period.startTime.lastIndexOf(":"))+" - "+period.finishTime.substring(0,period.finishTime.lastIndexOf(":")));

		// Only "p", in either case, counts as present; any other value, including empty, shows as
		// absent. attendance must be non-null.
		if (period.attendance.equalsIgnoreCase("p")) {
			
			holder.absentIconContainer.setVisibility(View.GONE);
			holder.presentIconContainer.setVisibility(View.VISIBLE);
			
		} else {
			
			holder.absentIconContainer.setVisibility(View.VISIBLE);
			holder.presentIconContainer.setVisibility(View.GONE);
		}

		// The same "p" test picks the card colour, so icon and colour always agree.
		holder.cardContainer.setCardBackgroundColor(period.attendance.equalsIgnoreCase("p")?presentColor:absentColor);
		// Any non-zero onLeave shows the label, whether the period is marked present or absent.
		holder.onLeaveText.setVisibility(period.onLeave!=0?View.VISIBLE:View.GONE);
	}

	@Override
	public int getItemCount() {
		
		return periods.size();
	}
	
	
	public class PeriodViewHolder extends RecyclerView.ViewHolder {
		
		CardView cardContainer;
		View presentIconContainer, absentIconContainer;
		TextView periodNameText, durationText, onLeaveText;

		public PeriodViewHolder(View view) {
			
			super(view);
			cardContainer=(CardView)view.findViewById(R.id.cvContainer);
			presentIconContainer=view.findViewById(R.id.containerIconPresent);
			absentIconContainer=view.findViewById(R.id.containerIconAbsent);
			periodNameText=(TextView) view.findViewById(R.id.tvPeriodName);
			durationText=(TextView) view.findViewById(R.id.tvTimeDuration);
			onLeaveText=(TextView) view.findViewById(R.id.tvOnLeave);
		}
	}
}
