/*
 * Marks calendar days with a coloured dot: the calendar asks shouldDecorate about each day and,
 * for days in the set, calls decorate to add a DotSpan of this radius and colour.
 */
package com.brirotro.edu.calender;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * Puts a dot of the given colour under each of the given days (present or absent on the
 * attendance calendar).
 */
public class DotDecorator implements DayViewDecorator {

    private final float radius;
    private final int color;
    private final HashSet<CalendarDay> days;

    public DotDecorator(Context context, int color, Collection<CalendarDay> days) {
        // Turns 3 dp into pixels, e.g. 6 px at density 2.
        this.radius = 3 * context.getResources().getDisplayMetrics().density;
        this.color = color;
        // The days are copied into a HashSet, so later changes to the caller's collection do not
        // change which days get dots, and each check uses CalendarDay equality.
        this.days = new HashSet<>(days);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(radius, color));
    }
}
