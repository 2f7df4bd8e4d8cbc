package com.brirotro.edu.utils;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of a day's timetable as WeekView shows it: a period (its id is its index in the day),
 * a break (id BREAK_TYPE) or an event (id EVENT_TYPE). The times are kept both as the texts the
 * server sent ("9:45") and, for the start, as a calendar for its place in the day. The end
 * calendar and the homework note are not shown.
 */
public class ScheduleEvent {
    public static final int BREAK_TYPE = -1;
    public static final int EVENT_TYPE = -2;

    private final int id;
    private final String name, topic, startTime, endTime, takenBy, standard, division, classRoom;
    private final Calendar start;
    private final Map<String, String> details;
    private String periodId = "";

    public ScheduleEvent(int id, String name, String topic, Calendar start, Calendar end, String startTime, String endTime,
                         String takenBy, String homeworkNote, LinkedHashMap<String, String> details, String standard,
                         String division, String classRoom) {
        this.id = id;
        this.name = name;
        this.topic = topic;
        this.start = start;
        this.startTime = startTime;
        this.endTime = endTime;
        this.takenBy = takenBy;
        this.details = details;
        this.standard = standard;
        this.division = division;
        this.classRoom = classRoom;
    }

    public ScheduleEvent(String name, int id, Calendar start, Calendar end, String startTime, String endTime,
                         String standard, String division) {
        this(id, name, "", start, end, startTime, endTime, "", "", new LinkedHashMap<String, String>(), standard, division, "");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTopic() {
        return topic;
    }

    public Calendar getStart() {
        return start;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTakenBy() {
        return takenBy;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public String getStandard() {
        return standard;
    }

    public String getDivision() {
        return division;
    }

    public String getClassRoom() {
        return classRoom;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }
}
