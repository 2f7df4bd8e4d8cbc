package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Server.Req;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Leave: students' leave (a student or parent applies, the class's faculty or an admin confirms or
 * rejects, the applicant cancels while it is pending) and staff leave (a staff member applies for
 * days of a leave type, an approver confirms or rejects each day, the applicant cancels own days).
 * Seeded from the "leave" key of seed.json. Student leave status: 0 pending, 1 confirmed, -1
 * rejected, 2 cancelled. Staff leave day status: 0 pending, 1 rejected, 2 confirmed, 3 cancelled;
 * day type 0 full day, 1 first half, 2 second half.
 */
final class LeaveApi {

    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final Api api;
    private final List<Object> types, studentLeaves, staffLeaves;

    LeaveApi(Api api) {
        this.api = api;
        Map<String, Object> seed = map(api.seed.get("leave"));
        types = list(seed.get("types"));
        studentLeaves = list(seed.get("student_leaves"));
        for (Object o : studentLeaves) {
            for (String k : List.of("start_date", "end_date", "created_on")) map(o).put(k, Api.day(str(map(o).get(k))));
        }
        staffLeaves = list(seed.get("staff_leaves"));
        for (Object o : staffLeaves) {
            map(o).put("date_apply", Api.day(str(map(o).get("date_apply"))));
            for (Object d : list(map(o).get("days"))) map(d).put("date", Api.day(str(map(d).get("date"))));
        }
    }

    void register() {
        api.route("POST", "applyleave", this::applyStudentLeave);
        api.route("GET", "leavelistingapp", this::listStudentLeaves);
        api.route("PUT", "approveleave/{leave_id}", this::reviewStudentLeave);
        api.route("PUT", "cancelleave/{leave_id}", this::cancelStudentLeave);
        api.route("POST", "leavetype", this::leaveTypes);
        api.route("POST", "leaveapplyapi", this::applyStaffLeave);
        api.route("POST", "staffleave", this::listStaffLeaves);
        api.route("POST", "leavedetailstatusapi", this::leaveDays);
    }

    static Map<String, Object> byId(List<Object> items, String id) {
        for (Object o : items) if (str(map(o).get("id")).equals(id)) return map(o);
        return null;
    }

    static String dmy(String isoDate) { return LocalDate.parse(isoDate, Api.D).format(DMY); }

    // =================================================================== students' leave

    boolean appliesFor(Map<String, Object> u, Map<String, Object> student) {
        return str(u.get("id")).equals(str(student.get("id"))) || str(u.get("id")).equals(str(student.get("parent_id")));
    }

    /** Whether the date (yyyy-MM-dd) falls in a confirmed leave of the student. */
    boolean confirmedOn(String studentId, String date) {
        for (Object o : studentLeaves) {
            Map<String, Object> l = map(o);
            if (str(l.get("student_id")).equals(studentId) && num(l.get("status"), 0) == 1
                    && str(l.get("start_date")).compareTo(date) <= 0 && str(l.get("end_date")).compareTo(date) >= 0) return true;
        }
        return false;
    }

    Map<String, Object> studentRow(Map<String, Object> l) {
        Map<String, Object> s = api.user(str(l.get("student_id")));
        Map<String, Object> a = api.attachments.get(str(l.get("attachment_id")));
        return obj("leave_id", str(l.get("id")), "start_date", str(l.get("start_date")), "end_date", str(l.get("end_date")),
                "reason", str(l.get("reason")), "comment", str(l.get("comment")), "status", num(l.get("status"), 0),
                "user_type", Api.type(api.user(str(l.get("applied_by")))).equals("parent") ? 1 : 0,
                "created_on", str(l.get("created_on")), "first_name", str(s.get("first_name")), "last_name", str(s.get("last_name")),
                "rollNumber", str(s.get("roll_no")), "class", str(s.get("standard")) + "-" + str(s.get("division")),
                "attachment_id", a == null ? null : str(a.get("id")), "file_name", a == null ? null : str(a.get("file_name")));
    }

    Object applyStudentLeave(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "StudentLeave", "add")) throw new Api.Fail("You have no rights to apply for leave");
        Map<String, Object> student = Api.type(u).equals("parent") ? api.user(r.p("student_id")) : u;
        if (student == null || !Api.type(student).equals("student") || !appliesFor(u, student)) throw new Api.Fail("Please select your child");
        String start = Api.normDate(r.p("start_date")), end = Api.normDate(r.p("end_date"));
        if (start == null || end == null) throw new Api.Fail("Please select the start and end dates");
        if (end.compareTo(start) < 0) throw new Api.Fail("End date cannot be before the start date");
        if (r.p("reason") == null) throw new Api.Fail("Please select a reason");
        String attachment = r.files.isEmpty() ? null : str(map(api.upload(r)).get("attachment_id"));
        Map<String, Object> l = obj("id", api.newId(), "student_id", str(student.get("id")), "applied_by", str(u.get("id")),
                "start_date", start, "end_date", end, "reason", r.p("reason"), "comment", r.p("comment"), "status", 0,
                "created_on", Api.today(), "attachment_id", attachment);
        studentLeaves.add(l);
        return Api.ok("Leave applied successfully", obj("leave_id", str(l.get("id"))));
    }

    /**
     * A student's own leaves, a parent's children's, the leaves of a faculty member's classes; an admin's
     * for the given standard and division, or without them all pending leaves of the school.
     */
    Object listStudentLeaves(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "StudentLeave", "view")) throw new Api.Fail("You have no rights to view leaves");
        String std = r.p("standard"), div = r.p("division");
        List<String> classes = api.classesOf(u);
        List<Object> rows = new ArrayList<>();
        for (Object o : studentLeaves) {
            Map<String, Object> l = map(o);
            Map<String, Object> s = api.user(str(l.get("student_id")));
            String cls = str(s.get("standard")) + "|" + str(s.get("division"));
            boolean shown;
            switch (Api.type(u)) {
                case "student":
                case "parent":
                    shown = appliesFor(u, s);
                    break;
                case "faculty":
                    shown = classes.contains(cls);
                    break;
                default:
                    shown = std == null && div == null ? num(l.get("status"), 0) == 0 : cls.equalsIgnoreCase(std + "|" + div);
            }
            if (shown) rows.add(studentRow(l));
        }
        return Api.ok(rows.isEmpty() ? "No leave found" : "Leaves", rows);
    }

    /** isapprove -1 rejects; 0, 1 and 2 (no action, mark present, mark absent) confirm. */
    Object reviewStudentLeave(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> l = byId(studentLeaves, r.p("leave_id"));
        if (l == null) throw new Api.Fail("No leave with id " + r.p("leave_id"));
        Map<String, Object> s = api.user(str(l.get("student_id")));
        if (!Api.isStaffSide(u) || !api.can(u, "StudentLeave", "edit")
                || !api.classesOf(u).contains(str(s.get("standard")) + "|" + str(s.get("division"))))
            throw new Api.Fail("You have no rights to review this leave");
        if (num(l.get("status"), 0) != 0) throw new Api.Fail("This leave is no longer pending");
        long action = num(r.p("isapprove"), -2);
        if (action < -1 || action > 2) throw new Api.Fail("Unknown action");
        l.put("status", action == -1 ? -1 : 1);
        api.notifications.notifyFamily(s, "Leave of " + Api.fullName(s) + " from " + dmy(str(l.get("start_date"))) + " to "
                + dmy(str(l.get("end_date"))) + (action == -1 ? " rejected" : " confirmed"), NotificationsApi.ANNOUNCEMENT, "");
        return Api.ok(action == -1 ? "Leave rejected" : "Leave confirmed", null);
    }

    Object cancelStudentLeave(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> l = byId(studentLeaves, r.p("leave_id"));
        if (l == null || !appliesFor(u, api.user(str(l.get("student_id"))))) throw new Api.Fail("No such leave of yours");
        if (num(l.get("status"), 0) != 0) throw new Api.Fail("Only a pending leave can be cancelled");
        l.put("status", 2);
        return Api.ok("Leave cancelled", null);
    }

    // =================================================================== staff leave

    Object leaveTypes(Req r) {
        api.auth(r);
        List<Object> rows = new ArrayList<>();
        for (Object o : types) rows.add(obj("leave_type_id", str(map(o).get("id")), "leave_type", str(map(o).get("name"))));
        return Api.ok("Leave types", rows);
    }

    Object applyStaffLeave(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u) || !api.can(u, "StaffLeave", "add")) throw new Api.Fail("You have no rights to apply for staff leave");
        if (byId(types, r.p("leave_type_id")) == null) throw new Api.Fail("Please select a leave type");
        String start = Api.normDate(r.p("start_date")), end = Api.normDate(r.p("end_date"));
        if (start == null || end == null) throw new Api.Fail("Please select the start and end dates");
        if (end.compareTo(start) < 0) throw new Api.Fail("End date cannot be before the start date");
        if (r.p("reason") == null) throw new Api.Fail("Please enter the reason");
        long type = num(r.p("type"), 0);
        List<Object> days = new ArrayList<>();
        for (LocalDate d = LocalDate.parse(start, Api.D); !d.isAfter(LocalDate.parse(end, Api.D)); d = d.plusDays(1)) {
            String date = d.format(Api.D);
            long half = type == 1 ? num(r.p("all_days"), 0)
                    : (type == 2 || type == 4) && date.equals(start) ? num(r.p("start_day"), 0)
                    : (type == 3 || type == 4) && date.equals(end) ? num(r.p("end_day"), 0) : 0;
            days.add(obj("id", api.newId(), "date", date, "day_type", half, "status", 0, "comment", ""));
        }
        Map<String, Object> l = obj("id", api.newId(), "user_id", str(u.get("id")), "leave_type_id", r.p("leave_type_id"),
                "reason", r.p("reason"), "date_apply", Api.today(), "days", days);
        staffLeaves.add(l);
        return Api.ok("Leave applied successfully", obj("leave_id", str(l.get("id"))));
    }

    /** The leave's day counts by status follow from its days: a half day counts 0.5. */
    Map<String, Object> staffRow(Map<String, Object> l) {
        double[] counts = new double[4];
        List<Object> days = list(l.get("days"));
        for (Object d : days) counts[(int) num(map(d).get("status"), 0)] += num(map(d).get("day_type"), 0) == 0 ? 1 : 0.5;
        return obj("leave_id", num(l.get("id"), 0), "staff_name", Api.fullName(api.user(str(l.get("user_id")))),
                "leave_day_min", dmy(str(map(days.get(0)).get("date"))), "leave_day_max", dmy(str(map(days.get(days.size() - 1)).get("date"))),
                "date_apply", dmy(str(l.get("date_apply"))), "leave_type", str(byId(types, str(l.get("leave_type_id"))).get("name")),
                "reason", str(l.get("reason")), "pending", counts[0], "reject", counts[1], "approve", counts[2], "cancel", counts[3],
                "leave_days_count", counts[0] + counts[1] + counts[2] + counts[3], "user_id", str(l.get("user_id")));
    }

    boolean seesAll(Map<String, Object> u) { return Api.isStaffSide(u) && api.can(u, "StaffLeave", "all"); }

    /** action_type "all_leave": the caller's own leaves, and with permission_all 1 everyone's (for those who may). */
    Object listStaffLeaves(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u) || !api.can(u, "StaffLeave", "view")) throw new Api.Fail("You have no rights to view staff leave");
        if (!"all_leave".equals(r.p("action_type"))) throw new Api.Fail("Unknown action");
        boolean all = num(r.p("permission_all"), 0) == 1 && seesAll(u);
        List<Object> rows = new ArrayList<>();
        for (int i = staffLeaves.size() - 1; i >= 0; i--) {
            Map<String, Object> l = map(staffLeaves.get(i));
            if (all || str(l.get("user_id")).equals(str(u.get("id")))) rows.add(staffRow(l));
        }
        return Api.ok(rows.isEmpty() ? "No leave found" : "Staff leaves", rows);
    }

    /** With action_type "leave_details", the days of a leave; otherwise the statuses of its days are set. */
    Object leaveDays(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> l = byId(staffLeaves, r.p("leave_id"));
        boolean own = l != null && str(l.get("user_id")).equals(str(u.get("id")));
        if (l == null || !(own || seesAll(u))) throw new Api.Fail("No such leave");
        List<Object> days = list(l.get("days"));
        if ("leave_details".equals(r.p("action_type"))) {
            List<Object> rows = new ArrayList<>();
            for (Object o : days) {
                Map<String, Object> d = map(o);
                long status = num(d.get("status"), 0);
                rows.add(obj("leave_details_id", num(d.get("id"), 0), "leave_date", dmy(str(d.get("date"))), "leave_day_type", num(d.get("day_type"), 0),
                        "leave_status", status, "comment", str(d.get("comment")),
                        "cancellable", own && (status == 0 || status == 2) && str(d.get("date")).compareTo(Api.today()) >= 0));
            }
            return Api.ok("Leave days", rows);
        }
        Map<Map<String, Object>, Long> changes = new LinkedHashMap<>();
        for (Object o : list(r.params.get("leave_details"))) {
            Map<String, Object> d = byId(days, str(map(o).get("id")));
            long status = num(map(o).get("status"), -1), was = d == null ? -1 : num(d.get("status"), 0);
            if (d == null) throw new Api.Fail("No day with id " + str(map(o).get("id")) + " in this leave");
            if (status == 3 ? !own || !(was == 0 || was == 2) || str(d.get("date")).compareTo(Api.today()) < 0
                    : status < 1 || status > 2 || own || was == 3 || !api.can(u, "StaffLeave", "edit"))
                throw new Api.Fail("You cannot set this status on " + dmy(str(d.get("date"))));
            changes.put(d, status);
        }
        if (changes.isEmpty()) throw new Api.Fail("Please change the status of a day first");
        for (Map.Entry<Map<String, Object>, Long> c : changes.entrySet()) {
            c.getKey().put("status", c.getValue());
            if (r.p("comment") != null) c.getKey().put("comment", r.p("comment"));
            if (!own) api.notifications.notice(str(l.get("user_id")), "Your leave on " + dmy(str(c.getKey().get("date")))
                    + (c.getValue() == 2 ? " was confirmed" : " was rejected"));
        }
        return Api.ok("Leave updated", null);
    }
}
