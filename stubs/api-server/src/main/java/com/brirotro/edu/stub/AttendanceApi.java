/*
 * Keeps attendance records in an in-memory list seeded at construction, each holding the absent
 * roll numbers of one class on one date and, in a period-wise school, one period. register binds
 * five routes, and slot checks the caller, class, date and period before roll and take look up the
 * matching record. take replaces any record for the same slot, keeping its id, then notifies the
 * families of the absent students. Student-side queries resolve the student first, then filter the
 * month's records by class and by whether they carry a period id.
 */
package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static com.brirotro.edu.stub.Api.ok;
import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Attendance: the roll of a class on a date (and period), taking it, a student's month (daily
 * schools) or month counts and day's periods (period schools). A record holds the absent roll
 * numbers of one class on one date, for one period in a period school; everyone else in the class
 * was present. Seeded from the "attendance" key.
 */
final class AttendanceApi {

    private final Api api;
    private final List<Map<String, Object>> records = new ArrayList<>();

    AttendanceApi(Api api) {
        this.api = api;
        for (Object o : list(api.seed.get("attendance"))) {
            Map<String, Object> a = map(o);
            a.put("date", Api.day(str(a.get("date"))));
            a.putIfAbsent("period_id", "");
            a.putIfAbsent("id", api.newId());
            Map<String, Object> p = api.period(str(a.get("period_id")));
            if (p != null) {
                a.put("standard", str(p.get("standard")));
                a.put("division", str(p.get("division")));
            }
            records.add(a);
        }
    }

    void register() {
        api.route("GET", "listRollno", this::roll);
        api.route("POST", "attendance", this::take);
        api.route("GET", "getDailyAttendance", this::month);
        api.route("POST", "getAttendanceCountMonthWise", this::monthCounts);
        api.route("GET", "attendances", this::periodsOfDay);
    }

    static boolean periodWise(Map<String, Object> school) {
        return "Period".equalsIgnoreCase(str(school.get("attendance_type")));
    }

    /** The class, date and period of a roll request or a submission, checked against the caller's classes. */
    Map<String, Object> slot(Req r, Map<String, Object> u) {
        if (!Api.isStaffSide(u)) throw new Fail("Not allowed");
        String std = r.p("standard"), div = r.p("division"), date = Api.normDate(r.p("attendance_date"));
        if (std == null || div == null) throw new Fail("Please select the standard and division");
        if (date == null) throw new Fail("Please select a valid date");
        if (!api.classesOf(u).contains(std + "|" + div)) throw new Fail("You do not take attendance of " + std + "-" + div);
        String periodId = "";
        if (periodWise(api.schoolOf(u))) {
            Map<String, Object> p = api.period(r.p("period_id"));
            if (p == null) throw new Fail("This school takes attendance period by period: please take it from the timetable");
            if (!std.equals(str(p.get("standard"))) || !div.equals(str(p.get("division")))) throw new Fail("The period is not of " + std + "-" + div);
            periodId = str(p.get("id"));
        }
        return obj("standard", std, "division", div, "date", date, "period_id", periodId);
    }

    Map<String, Object> record(String std, String div, String date, String periodId) {
        for (Map<String, Object> a : records)
            if (std.equals(str(a.get("standard"))) && div.equals(str(a.get("division"))) && date.equals(str(a.get("date")))
                    && periodId.equals(str(a.get("period_id"))))
                return a;
        return null;
    }

    List<Map<String, Object>> studentsOf(String std, String div) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> s : api.users.values())
            if (Api.type(s).equals("student") && std.equals(str(s.get("standard"))) && div.equals(str(s.get("division")))) l.add(s);
        l.sort(Comparator.comparingLong(s -> num(s.get("roll_no"), 0)));
        return l;
    }

    /** Whether the date falls in a confirmed leave of the student. */
    boolean onLeave(Map<String, Object> student, String date) {
        return api.leave.confirmedOn(str(student.get("id")), date);
    }

    Object roll(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> at = slot(r, u);
        String date = str(at.get("date"));
        Map<String, Object> a = record(str(at.get("standard")), str(at.get("division")), date, str(at.get("period_id")));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : studentsOf(str(at.get("standard")), str(at.get("division")))) {
            Map<String, Object> parent = api.user(str(s.get("parent_id")));
            boolean absent = a != null && list(a.get("absent")).contains(str(s.get("roll_no")));
            rows.add(obj("first_name", str(s.get("first_name")), "last_name", str(s.get("last_name")),
                    "rollNumber", str(s.get("roll_no")), "parent_phone_no", parent == null ? "" : str(parent.get("phone_no")),
                    "status", absent ? "A" : "P", "on_leave", onLeave(s, date) ? 1L : 0L));
        }
        if (rows.isEmpty()) throw new Fail("No students in " + at.get("standard") + "-" + at.get("division"));
        return ok("Students", obj("student_data", Json.write(rows), "attendance_taken", a != null));
    }

    Object take(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Attendance", "add")) throw new Fail("You have no rights to take attendance");
        Map<String, Object> at = slot(r, u);
        List<String> rolls = new ArrayList<>();
        for (Map<String, Object> s : studentsOf(str(at.get("standard")), str(at.get("division")))) rolls.add(str(s.get("roll_no")));
        List<Object> absent = new ArrayList<>();
        for (Object roll : list(r.p("rollno"))) {
            if (!rolls.contains(str(roll).trim())) throw new Fail("No student with roll number " + roll + " in " + at.get("standard") + "-" + at.get("division"));
            absent.add(str(roll).trim());
        }
        Map<String, Object> old = record(str(at.get("standard")), str(at.get("division")), str(at.get("date")), str(at.get("period_id")));
        if (old != null) records.remove(old);
        at.put("id", old != null ? str(old.get("id")) : api.newId());
        at.put("absent", absent);
        at.put("taken_by", str(u.get("id")));
        records.add(at);
        // the absent students and their parents are told, with the record to open
        Map<String, Object> p = api.period(str(at.get("period_id")));
        for (Map<String, Object> s : studentsOf(str(at.get("standard")), str(at.get("division"))))
            if (absent.contains(str(s.get("roll_no"))))
                api.notifications.notifyFamily(s, Api.fullName(s) + " was absent on " + LeaveApi.dmy(str(at.get("date")))
                        + (p == null ? "" : " in " + api.subjectName(str(p.get("subject_id")))), NotificationsApi.ATTENDANCE, str(at.get("id")));
        return ok("Attendance saved: " + (rolls.size() - absent.size()) + " present, " + absent.size() + " absent", null);
    }

    /** The student whose attendance is asked for: the caller, a parent's own child, or any student for staff. */
    Map<String, Object> student(Map<String, Object> u, String id) {
        Map<String, Object> s = Api.type(u).equals("student") ? u : api.user(api.idOrToken(id));
        if (s == null || !Api.type(s).equals("student")) throw new Fail("Please select a student");
        if (Api.type(u).equals("parent") && !str(u.get("id")).equals(str(s.get("parent_id")))) throw new Fail("Not your child");
        return s;
    }

    /** The records of the student's class in the month, daily ones or period ones. */
    List<Map<String, Object>> monthOf(Map<String, Object> s, Req r, boolean periods) {
        long month = num(r.p("month"), 0), year = num(r.p("year"), 0);
        if (month < 1 || month > 12 || year < 1) throw new Fail("Please give a valid month and year");
        String prefix = String.format("%04d-%02d-", year, month);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> a : records)
            if (str(a.get("date")).startsWith(prefix) && str(s.get("standard")).equals(str(a.get("standard")))
                    && str(s.get("division")).equals(str(a.get("division"))) && periods == !str(a.get("period_id")).isEmpty())
                l.add(a);
        return l;
    }

    Object month(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = student(u, r.p("user_id"));
        TreeSet<Long> present = new TreeSet<>(), absent = new TreeSet<>(), leave = new TreeSet<>();
        for (Map<String, Object> a : monthOf(s, r, false)) {
            long day = LocalDate.parse(str(a.get("date")), Api.D).getDayOfMonth();
            if (onLeave(s, str(a.get("date")))) leave.add(day);
            else if (list(a.get("absent")).contains(str(s.get("roll_no")))) absent.add(day);
            else present.add(day);
        }
        return ok("Attendance", obj("present", new ArrayList<Object>(present), "absent", new ArrayList<Object>(absent), "leave", new ArrayList<Object>(leave)));
    }

    Object monthCounts(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = student(u, r.p("student_id"));
        long present = 0, absent = 0;
        for (Map<String, Object> a : monthOf(s, r, true)) {
            if (list(a.get("absent")).contains(str(s.get("roll_no")))) absent++;
            else present++;
        }
        return ok("Attendance", obj("present", present, "absent", absent));
    }

    Object periodsOfDay(Req r) {
        Map<String, Object> u = api.auth(r);
        if (r.p("student_id") == null && r.p("id") != null) return ofRecord(u, r.p("id"));
        Map<String, Object> s = student(u, r.p("student_id"));
        String date = Api.normDate(r.p("attendance_date"));
        if (date == null) throw new Fail("Please select a valid date");
        List<Map<String, Object>> taken = new ArrayList<>();
        for (Map<String, Object> p : api.periodsOf(str(s.get("standard")), str(s.get("division")))) {
            Map<String, Object> a = record(str(s.get("standard")), str(s.get("division")), date, str(p.get("id")));
            if (a != null) taken.add(obj("start_time", str(p.get("start_time")), "finish_time", str(p.get("end_time")),
                    "period_subject", api.subjectName(str(p.get("subject_id"))),
                    "attendance", list(a.get("absent")).contains(str(s.get("roll_no"))) ? "A" : "P",
                    "on_leave", onLeave(s, date) ? 1L : 0L));
        }
        taken.sort(Comparator.comparing(p -> str(p.get("start_time"))));
        return ok(taken.isEmpty() ? "No attendance was taken on this day" : "Periods", new ArrayList<Object>(taken));
    }

    /**
     * An attendance record that a notification names (GET attendances with its id): the caller's
     * students in it (a student, a parent's children, or the absent ones for the staff), with its date.
     */
    Object ofRecord(Map<String, Object> u, String id) {
        Map<String, Object> a = null;
        for (Map<String, Object> k : records) if (str(k.get("id")).equals(id)) a = k;
        if (a == null) throw new Fail("No attendance with id " + id);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : studentsOf(str(a.get("standard")), str(a.get("division")))) {
            boolean mine = Api.isStaffSide(u) ? list(a.get("absent")).contains(str(s.get("roll_no")))
                    : str(u.get("id")).equals(str(s.get("id"))) || str(u.get("id")).equals(str(s.get("parent_id")));
            if (mine) rows.add(obj("user_id", str(s.get("id")), "first_name", str(s.get("first_name")), "attendance_date", str(a.get("date"))));
        }
        if (rows.isEmpty()) throw new Fail("No attendance with id " + id);
        return ok("Attendance", rows);
    }
}
