package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.brirotro.edu.stub.Api.ok;
import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * The timetable: the week (Monday to Sunday) around a date, for a student's class, a faculty
 * member's own periods or a class an admin picks. The seeded periods ("periods") repeat on every
 * school day; the school-wide breaks too; events fall on their date, for a class or (standard and
 * division "0") the whole school; a holiday has no periods or breaks. A period's topic is set per
 * date (scheduleAction). Seeded from the "timetable" key.
 */
final class TimetableApi {

    private final Api api;
    private final Map<String, Object> seed;
    private final Map<String, String> topics = new LinkedHashMap<>();   // period id|date -> topic

    TimetableApi(Api api) {
        this.api = api;
        seed = map(api.seed.get("timetable"));
        for (Object o : list(seed.get("events"))) map(o).put("date", Api.day(str(map(o).get("date"))));
    }

    void register() {
        api.route("GET", "ttForApp/{student_id}", this::studentWeek);
        api.route("GET", "ttForStaff", this::facultyWeek);
        api.route("GET", "ttForAdmin", this::classWeek);
        api.route("GET", "periodInfoFromPeId", this::periodHomework);
        api.route("POST", "scheduleAction", this::update);
    }

    Map<String, Object> viewer(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Schedule", "view")) throw new Fail("You have no rights to view the timetable");
        return u;
    }

    Object studentWeek(Req r) {
        Map<String, Object> u = viewer(r);
        Map<String, Object> s = Api.type(u).equals("student") ? u : api.user(api.idOrToken(r.p("student_id")));
        if (s == null || !Api.type(s).equals("student")) throw new Fail("Please select a student");
        if (Api.type(u).equals("parent") ? !str(u.get("id")).equals(str(s.get("parent_id"))) : !Api.type(u).equals("student") && !Api.isStaffSide(u))
            throw new Fail("Not your child");
        return week(r, s, List.of(str(s.get("standard")) + "|" + str(s.get("division"))), null);
    }

    Object facultyWeek(Req r) {
        Map<String, Object> u = viewer(r);
        if (!Api.isStaffSide(u)) throw new Fail("Not allowed");
        return week(r, u, api.classesOf(u), str(u.get("id")));
    }

    Object classWeek(Req r) {
        Map<String, Object> u = viewer(r);
        String cls = r.p("standard") + "|" + r.p("division");
        if (!Api.isStaffSide(u) || !api.allClasses(u).contains(cls)) throw new Fail("Please select the standard and division");
        return week(r, u, List.of(cls), null);
    }

    /**
     * Each day of the week around the date: its periods of the classes (only the staff member's
     * own when staffId is given), breaks and events by start time, and its holidays as dateinfo.
     */
    Object week(Req r, Map<String, Object> u, List<String> classes, String staffId) {
        String asked = Api.normDate(r.p("date"));
        if (asked == null) throw new Fail("Please select a valid date");
        LocalDate monday = LocalDate.parse(asked, Api.D).with(DayOfWeek.MONDAY);
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            String date = monday.plusDays(d).format(Api.D);
            List<Object> dateInfo = new ArrayList<>();
            for (String holiday : api.holidays.on(date, u)) dateInfo.add(obj("name", holiday));
            List<Map<String, Object>> rows = new ArrayList<>();
            boolean schoolDay = dateInfo.isEmpty() && list(seed.get("school_days")).contains((long) monday.plusDays(d).getDayOfWeek().getValue());
            if (schoolDay) {
                for (Object o : api.periods) {
                    Map<String, Object> p = map(o);
                    if (classes.contains(str(p.get("standard")) + "|" + str(p.get("division"))) && (staffId == null || staffId.equals(str(p.get("staff_id")))))
                        rows.add(periodRow(p, date));
                }
                for (Object o : list(seed.get("breaks")))
                    rows.add(obj("type", "break", "id", str(map(o).get("name")), "start_time", str(map(o).get("start_time")),
                            "end_time", str(map(o).get("end_time")), "standard", "0", "division", "0"));
            }
            for (Object o : list(seed.get("events"))) {
                Map<String, Object> e = map(o);
                String cls = str(e.get("standard")) + "|" + str(e.get("division"));
                if (!date.equals(str(e.get("date"))) || api.schoolOf(e) != api.schoolOf(u) || !(cls.equals("0|0") || classes.contains(cls))) continue;
                Map<String, Object> by = api.user(str(e.get("organiser")));
                rows.add(obj("type", "event", "event_name", str(e.get("name")), "topic", "", "first_name", by == null ? "" : str(by.get("first_name")),
                        "start_time", str(e.get("start_time")), "end_time", str(e.get("end_time")), "standard", str(e.get("standard")),
                        "division", str(e.get("division")), "classroom", str(e.get("classroom"))));
            }
            rows.sort(Comparator.comparing(row -> str(row.get("start_time"))));
            days.add(obj("date", date, "events", new ArrayList<Object>(rows), "dateinfo", dateInfo));
        }
        return ok("Timetable", days);
    }

    /** A period on a date; the day's homework of the period shows among its other details. */
    Map<String, Object> periodRow(Map<String, Object> p, String date) {
        Map<String, Object> teacher = api.user(str(p.get("staff_id")));
        Map<String, Object> h = homework(str(p.get("id")), date);
        String std = str(p.get("standard")), div = str(p.get("division"));
        return obj("type", "period", "id", str(p.get("id")), "period_id", str(p.get("id")), "subject", api.subjectName(str(p.get("subject_id"))),
                "topic", topics.getOrDefault(p.get("id") + "|" + date, ""), "first_name", teacher == null ? "" : str(teacher.get("first_name")),
                "default_note", "", "other_details", h == null ? "" : obj("Homework", str(h.get("homework"))),
                "start_time", str(p.get("start_time")).substring(0, 5), "end_time", str(p.get("end_time")).substring(0, 5),
                "standard", std, "division", div, "classroom", str(map(seed.get("classrooms")).get(std + "-" + div)));
    }

    Map<String, Object> homework(String periodId, String date) {
        for (Object o : api.homework)
            if (periodId.equals(str(map(o).get("period_id"))) && date.equals(str(map(o).get("date")))) return map(o);
        return null;
    }

    /** The staff side's period: the homework given in it today, if any. */
    Map<String, Object> ownPeriod(Req r, Map<String, Object> u) {
        Map<String, Object> p = api.period(r.p("period_id"));
        if (p == null || !Api.isStaffSide(u) || !api.allClasses(u).contains(str(p.get("standard")) + "|" + str(p.get("division"))))
            throw new Fail("Please select a period");
        return p;
    }

    Object periodHomework(Req r) {
        Map<String, Object> p = ownPeriod(r, api.auth(r));
        Map<String, Object> h = homework(str(p.get("id")), Api.today());
        if (h == null) throw new Fail("No homework given in this period today");
        return ok("Homework", List.of(api.homeworkRow(h)));
    }

    /** body action "update", period_id, date, topic: the period's topic on that date. */
    Object update(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Schedule", "edit")) throw new Fail("You have no rights to update the schedule");
        if (!"update".equals(r.p("action"))) throw new Fail("Unknown schedule action");
        Map<String, Object> p = ownPeriod(r, u);
        String date = Api.normDate(r.p("date"));
        if (date == null) throw new Fail("Please select a valid date");
        topics.put(p.get("id") + "|" + date, r.p("topic") == null ? "" : r.p("topic"));
        return ok("Schedule updated", null);
    }
}
