/*
 * Lists holidays by name with a date line. An entry whose type is "holiday" shows one date and its
 * weekday, and any other type shows a start-to-end range. Dates arrive as strings in the API
 * format and are reparsed on each bind, then printed with the display format from AppUtils. Taps
 * go to a HolidayClickListener, and onCreateViewHolder and onBindViewHolder forward to
 * createHolidayViewHolder and bindHoliday.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.Holiday;
import com.brirotro.edu.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HolidayListAdapter extends RecyclerView.Adapter<HolidayListAdapter.HolidayViewHolder> {

    private List<Holiday> holidays;
    private HolidayClickListener listener;
    /**
     * Both formats are fetched once from AppUtils and reused for every row. parseFormat reads the
     * API strings, and displayFormat writes the visible text.
     */
    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat displayFormat;

    public interface HolidayClickListener {
        public void onHolidayClick(Holiday holiday, int position);
    }

    public HolidayListAdapter(Context context, List<Holiday> holidays, HolidayClickListener listener) {
        this.holidays = holidays;
        this.listener = listener;
        this.displayFormat = AppUtils.getDisplayDateFormat();
        this.parseFormat = AppUtils.getApiDateFormat();
    }

    public HolidayListAdapter.HolidayViewHolder createHolidayViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_holiday_list, parent, false);

        return new HolidayViewHolder(itemView, listener);
    }

    /**
     * Builds the duration text from holiday.date or from startDate/endDate, depending on type.
     */
    public void bindHoliday(HolidayListAdapter.HolidayViewHolder holder, int position) {
        Holiday holiday = holidays.get(position);

        holder.titleView.setText(holiday.holidayName);

        // The comparison ignores case, so "Holiday" and "HOLIDAY" also take the single-date
        // branch. Every other type is shown as a range.
        if (holiday.type.equalsIgnoreCase("holiday")) {
            Date date = null;

            try {
                date = parseFormat.parse(holiday.date);
                // Two lines: the date in the display format, then the full weekday name from
                // Android's DateFormat, for example "Monday" in an English locale.
                holder.durationView.setText(displayFormat.format(date.getTime()) + "\n"
                        + DateFormat.format("EEEE", date));
            } catch (ParseException e) {
                e.printStackTrace();
                // Clears the text rather than leaving it alone, because a recycled holder would
                // otherwise still show another holiday's dates.
                holder.durationView.setText("");
            }

        } else {
            try {
                // Three lines: start, "to", end. If either date fails to parse, the whole text is
                // cleared, not just the bad half.
                holder.durationView.setText(
                        displayFormat.format(parseFormat.parse(holiday.startDate).getTime()) + "\nto\n" +
                                displayFormat.format(parseFormat.parse(holiday.endDate).getTime())
                );
            } catch (ParseException e) {
                e.printStackTrace();
                holder.durationView.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return holidays.size();
    }

    public class HolidayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView durationView;

        private HolidayClickListener listener;

        public HolidayViewHolder(View itemView, HolidayClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            durationView = (TextView) itemView.findViewById(R.id.tvDuration);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener is allowed and simply ignores taps. Rows without an adapter position
            // are also skipped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null) return;

            listener.onHolidayClick(holidays.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    @Override
    public HolidayListAdapter.HolidayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolidayViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HolidayListAdapter.HolidayViewHolder holder, int position) {
        bindHoliday(holder, position);
    }

}
