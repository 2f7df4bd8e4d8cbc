package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Exams and results: the exams of a user's classes with their subject schedules, and the marks of
 * each student's results, with totals, percentage, grade and pass or fail worked out from them.
 * Seeded under "exams" and "results".
 */
final class ExamApi {
    static final DateTimeFormatter APP_DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    final Api api;
    final List<Object> exams, results;

    ExamApi(Api api) {
        this.api = api;
        exams = list(api.seed.get("exams"));
        for (Object o : exams)
            for (Object s : list(map(o).get("schedule"))) map(s).put("date", Api.day(str(map(s).get("date"))));
        results = list(api.seed.get("results"));
        for (Object o : results) map(o).put("date", Api.day(str(map(o).get("date"))));
    }

    void register() {
        api.route("GET", "examinations", this::examinations);
        api.route("GET", "resultBystudentid", this::studentResults);
        api.route("GET", "result", this::result);
    }

    Map<String, Object> exam(String id) {
        for (Object o : exams) if (str(map(o).get("id")).equals(id)) return map(o);
        return null;
    }

    /** An exam as the exam list reads it; exam_details is the schedule, one subject a day, dates as dd/MM/yyyy. */
    Map<String, Object> examRow(Map<String, Object> e) {
        List<Object> schedule = new ArrayList<>();
        for (Object o : list(e.get("schedule"))) {
            Map<String, Object> s = map(o);
            schedule.add(obj("date", LocalDate.parse(str(s.get("date"))).format(APP_DAY), "start_time", str(s.get("start_time")),
                    "finish_time", str(s.get("finish_time")), "subject", api.subjectName(str(s.get("subject_id"))),
                    "exam_details", str(s.get("details")), "total", str(s.get("total"))));
        }
        return obj("exam_id", str(e.get("id")), "title", str(e.get("title")), "standard", str(e.get("standard")),
                "division", str(e.get("division")), "exam_details", schedule);
    }

    /** GET examinations: by id, else the user's exams (of a standard, a division), newest first, 10 a page. */
    Object examinations(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Examination", "view")) throw new Fail("You are not allowed to view exams");
        List<String> mine = api.classesOf(u);
        if (r.p("id") != null) {
            Map<String, Object> e = exam(r.p("id").trim());
            if (e == null || !mine.contains(str(e.get("standard")) + "|" + str(e.get("division")))) throw new Fail("Exam not found");
            return Api.ok("Exam", List.of(examRow(e)));
        }
        String std = r.p("standard"), div = r.p("division");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : exams) {
            Map<String, Object> e = map(o);
            if (!mine.contains(str(e.get("standard")) + "|" + str(e.get("division")))) continue;
            if (std != null && !std.equalsIgnoreCase(str(e.get("standard")))) continue;
            if (div != null && !div.equalsIgnoreCase(str(e.get("division")))) continue;
            found.add(e);
        }
        found.sort(Comparator.comparingLong((Map<String, Object> e) -> num(e.get("id"), 0)).reversed());
        long page = Math.max(1, num(r.p("page_no"), 1));
        List<Object> out = new ArrayList<>();
        for (int i = (int) ((page - 1) * Api.PAGE); i < found.size() && out.size() < Api.PAGE; i++) out.add(examRow(found.get(i)));
        if (out.isEmpty()) throw new Fail(page == 1 ? "No exams found" : "No more exams");
        return Api.ok(out.size() + " exams", out);
    }

    /** Whether the user may see this student's results: the student, their parent, or staff with the right over the class. */
    boolean mayRead(Map<String, Object> u, Map<String, Object> student) {
        String id = str(student.get("id"));
        switch (Api.type(u)) {
            case "student":
                return id.equals(str(u.get("id")));
            case "parent":
                return str(u.get("id")).equals(str(student.get("parent_id")));
            default:
                return api.can(u, "Result", "view")
                        && api.classesOf(u).contains(str(student.get("standard")) + "|" + str(student.get("division")));
        }
    }

    Map<String, Object> readableStudent(Map<String, Object> u, String id) {
        Map<String, Object> s = api.user(api.idOrToken(id));
        if (s == null || !Api.type(s).equals("student") || !mayRead(u, s)) throw new Fail("No results found for this student");
        return s;
    }

    /** GET resultBystudentid?user_id=: the student's exams that have results, newest first. */
    Object studentResults(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = readableStudent(u, r.p("user_id") == null ? str(u.get("id")) : r.p("user_id"));
        List<Object> out = new ArrayList<>();
        for (Object o : results) {
            Map<String, Object> res = map(o);
            if (!str(res.get("student_id")).equals(str(s.get("id")))) continue;
            Map<String, Object> e = exam(str(res.get("exam_id")));
            out.add(0, obj("result_id", str(res.get("id")), "exam_id", str(e.get("id")), "title", str(e.get("title")),
                    "result_date", str(res.get("date")), "standard", str(e.get("standard")), "division", str(e.get("division"))));
        }
        if (out.isEmpty()) throw new Fail("No results have been published yet");
        return Api.ok(out.size() + " results", out);
    }

    /** GET result?id=(&user_id=): one result's marks a subject, out of the exam's totals, and what they add up to. */
    Object result(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> res = null;
        for (Object o : results) if (str(map(o).get("id")).equals(r.p("id") == null ? "" : r.p("id").trim())) res = map(o);
        if (res == null) throw new Fail("Result not found");
        Map<String, Object> s = readableStudent(u, str(res.get("student_id")));
        String asked = api.idOrToken(r.p("user_id"));
        if (asked != null && api.user(asked) != null && Api.type(api.user(asked)).equals("student") && !asked.equals(str(s.get("id"))))
            throw new Fail("Result not found");
        Map<String, Object> e = exam(str(res.get("exam_id")));
        Map<String, Object> marks = map(res.get("marks"));
        List<Object> rows = new ArrayList<>();
        long got = 0, max = 0;
        boolean passed = true;
        for (Object o : list(e.get("schedule"))) {
            Map<String, Object> sub = map(o);
            String mark = str(marks.get(str(sub.get("subject_id"))));
            if (mark == null) continue;
            long total = num(sub.get("total"), 0), m = num(mark, 0);
            got += m;
            max += total;
            passed &= m * 100 >= total * 35;
            rows.add(obj("subject", api.subjectName(str(sub.get("subject_id"))), "marks", mark + " / " + total,
                    "exam_details", str(map(res.get("remarks")).getOrDefault(str(sub.get("subject_id")), ""))));
        }
        double pct = max == 0 ? 0 : got * 100.0 / max;
        String grade = pct >= 90 ? "A+" : pct >= 75 ? "A" : pct >= 60 ? "B" : pct >= 45 ? "C" : pct >= 35 ? "D" : "F";
        return Api.ok("Result", obj("result_id", str(res.get("id")), "student_id", str(s.get("id")), "student_name", Api.fullName(s),
                "title", str(e.get("title")), "result_date", str(res.get("date")), "standard", str(e.get("standard")),
                "division", str(e.get("division")), "marks", rows, "total", got + " / " + max,
                "percentage", String.format(Locale.ROOT, "%.2f", pct), "grade", grade, "status", passed ? "Pass" : "Fail"));
    }
}
