/*
 * Marks a fixed set of calendar days: the calendar view asks shouldDecorate about each day, and
 * every day found in the set gets the one oval background drawable that the constructor builds
 * from the attendance_leave colour.
 */
package com.brirotro.edu.calender;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import com.brirotro.edu.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

/**
 * Gives each of the given days (leave days on the attendance calendar) a grey background.
 */
public class LeaveDecorator implements DayViewDecorator {

    private final GradientDrawable background = new GradientDrawable();
    /**
     * A copy of the caller's days, so later changes to that collection leave the marked days
     * alone; lookup relies on CalendarDay equality and hashing.
     */
    private final HashSet<CalendarDay> days;

    public LeaveDecorator(Context context, Collection<CalendarDay> days) {
        background.setShape(GradientDrawable.OVAL);
        background.setColor(ContextCompat.getColor(context, R.color.attendance_leave));
        this.days = new HashSet<>(days);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(background);
    }
}
