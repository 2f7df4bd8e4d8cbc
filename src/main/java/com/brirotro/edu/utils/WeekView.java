/*
 * Builds a scrollable one-day list of timetable rows and turns horizontal flings into day changes.
 * Rows are rebuilt each time the view is attached to a window, from the list that the month change
 * listener returns for the current year and month. The scroll to the start hour is posted so that
 * it runs after layout. Each touch goes first to a gesture detector and then to normal dispatch. A
 * fling is passed to the host that setFrom, setSwipeContext, setInstance or
 * setAdminFragmentInstance configured.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.edu.fragment.AdminScheduleListFragment;
import com.brirotro.edu.fragment.FacultyScheduleFragment;

import java.util.Calendar;
import java.util.List;

/**
 * A day of the timetable: a row for each period, break and event that the month change listener
 * gives, in its order, scrolled to the start hour. A tap on a row goes to the event click
 * listener. A swipe to the left or right moves to the next or previous day of the screen that
 * setFrom names: "activity" is the ScheduleDetailsActivity given as the swipe context, any other
 * the admin's or the faculty member's schedule fragment.
 */
public class WeekView extends ScrollView {

    public interface EventClickListener {
        void onEventClick(ScheduleEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(ScheduleEvent event, RectF eventRect);
    }

    public interface MonthChangeListener {
        List<ScheduleEvent> onMonthChange(int newYear, int newMonth);
    }

    private final LinearLayout rows;
    private final GestureDetector swipeDetector;
    private EventClickListener eventClickListener;
    private MonthChangeListener monthChangeListener;
    private int startHour;
    private Context swipeContext;
    private FacultyScheduleFragment facultyFragment;
    private AdminScheduleListFragment adminFragment;
    private String from;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                float dx = up.getX() - down.getX();
                // A fling counts only if it moves at least 100 pixels sideways and more sideways
                // than vertically. For example, dx = -150 with dy = 40 passes, while dx = 80 or dx
                // = 60 with dy = 90 is ignored and left to scrolling.
                if (Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(up.getY() - down.getY())) {
                    return false;
                }
                // A finger moving left gives a negative dx, which means the next day.
                swipe(dx < 0);
                return true;
            }
        });
    }

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setMonthChangeListener(MonthChangeListener listener) {
        monthChangeListener = listener;
    }

    /** The hour that the day opens scrolled to. */
    public void setStartDay(int hour) {
        startHour = hour;
    }

    public void setSwipeContext(Context context) {
        swipeContext = context;
    }

    public void setInstance(FacultyScheduleFragment fragment) {
        facultyFragment = fragment;
    }

    public void setAdminFragmentInstance(AdminScheduleListFragment fragment) {
        adminFragment = fragment;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the rows first stops them being added twice when the view is detached and
        // attached again.
        rows.removeAllViews();
        Calendar today = Calendar.getInstance();
        // setMonthChangeListener must have been called before the view is attached. Calendar
        // months start at zero, so March is passed as 3.
        List<ScheduleEvent> events = monthChangeListener.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
        if (events.isEmpty()) {
            rows.addView(row(getContext().getString(R.string.schedule_no_periods), R.color.schedule_empty));
            return;
        }
        View first = null;
        for (final ScheduleEvent event : events) {
            // The row colour comes from comparing the event id with the break and event type
            // constants; any other id is drawn as a period.
            int colour = event.getId() == ScheduleEvent.BREAK_TYPE ? R.color.schedule_break
                    : event.getId() == ScheduleEvent.EVENT_TYPE ? R.color.schedule_event : R.color.schedule_period;
            final TextView row = row(event.getStartTime() + " - " + event.getEndTime() + "  " + event.getName()
                    + (event.getTakenBy().isEmpty() ? "" : "\n" + event.getTakenBy()), colour);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventClickListener != null) {
                        eventClickListener.onEventClick(event, new RectF(row.getLeft(), row.getTop(), row.getRight(), row.getBottom()));
                    }
                }
            });
            rows.addView(row);
            // Only the first row whose start hour is at or after startHour is kept. With startHour
            // 9 and rows starting at 8:00 and 9:30, the 9:30 row is chosen; if no row qualifies,
            // the view does not scroll.
            if (first == null && event.getStart().get(Calendar.HOUR_OF_DAY) >= startHour) {
                first = row;
            }
        }
        final View scrollTarget = first;
        // The row's top is only known after layout, so the scroll runs in a posted task.
        post(new Runnable() {
            @Override
            public void run() {
                if (scrollTarget != null) {
                    scrollTo(0, scrollTarget.getTop());
                }
            }
        });
    }

    private TextView row(String text, int colour) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        row.setBackgroundColor(ContextCompat.getColor(getContext(), colour));
        // The padding is 12dp converted to pixels, for example 24px at density 2.0, which gives a
        // 6px gap below each row.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = pad / 4;
        row.setLayoutParams(params);
        return row;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch, including ones that child rows or scrolling consume, and
        // the event still goes through normal dispatch afterwards.
        swipeDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void swipe(boolean next) {
        // In this case swipeContext must be a ScheduleDetailsActivity, because the cast fails
        // otherwise.
        if ("activity".equals(from)) {
            if (next) {
                ((ScheduleDetailsActivity) swipeContext).goToNextDay();
            } else {
                ((ScheduleDetailsActivity) swipeContext).goToPreviousDay();
            }
            return;
        }
        // If both fragments are set, the admin fragment is used. If neither is set, the swipe does
        // nothing.
        FacultyScheduleFragment fragment = adminFragment != null ? adminFragment : facultyFragment;
        if (fragment != null) {
            if (next) {
                fragment.goToNextDay();
            } else {
                fragment.goToPreviousDay();
            }
        }
    }
}
