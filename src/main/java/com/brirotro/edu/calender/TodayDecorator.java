/*
 * Outlines the current date: shouldDecorate matches only the day equal to CalendarDay.today() when
 * it is checked, and decorate gives that day the shared ring drawable.
 */
package com.brirotro.edu.calender;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Draws a ring around today's date on the attendance calendars.
 */
public class TodayDecorator implements DayViewDecorator {

    private final GradientDrawable ring = new GradientDrawable();

    public TodayDecorator(Context context) {
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        // A stroke of 2 density-independent pixels, converted to pixels; at a density of 3.0 this
        // is 6 px.
        ring.setStroke((int) (2 * context.getResources().getDisplayMetrics().density), Color.DKGRAY);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return CalendarDay.today().equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(ring);
    }
}
