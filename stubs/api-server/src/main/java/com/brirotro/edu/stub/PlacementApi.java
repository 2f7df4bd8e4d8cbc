package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Placement: the companies that come to recruit, each with its job descriptions (jd) and the staff's
 * follow-up comments. Staff with the Placement view right see every company; students see an active
 * company (status 1) as a vacancy, whose total is the sum of its job descriptions' openings. Seeded
 * from the "placement" key of seed.json, whose "files" are the job descriptions' attachments.
 */
final class PlacementApi {

    private final Api api;
    private final List<Object> companies;

    PlacementApi(Api api) {
        this.api = api;
        Map<String, Object> seed = map(api.seed.get("placement"));
        companies = list(seed.get("companies"));
        for (Object o : companies) {
            Map<String, Object> c = map(o);
            c.put("application_last_date", Api.day(str(c.get("application_last_date"))));
            for (Object jd : list(c.get("jd"))) map(jd).put("placement_date", Api.day(str(map(jd).get("placement_date"))));
            c.putIfAbsent("comments", new ArrayList<>());
            for (Object m : list(c.get("comments"))) map(m).put("timestamp", Api.day(str(map(m).get("timestamp"))));
        }
        for (Object o : list(seed.get("files"))) {
            Map<String, Object> f = map(o);
            f.put("data", str(f.remove("text")).getBytes(StandardCharsets.UTF_8));
            f.put("created", Api.now());
            api.attachments.put(str(f.get("id")), f);
        }
    }

    void register() {
        api.route("GET", "getStaffCompanyApi", this::staffCompanies);
        api.route("GET", "getStaffCompanyDetailsApi", r -> company(r, true));
        api.route("GET", "getCompanyStudentApi", this::vacancies);
        api.route("GET", "getCompanyDetailsStudentApi", r -> company(r, false));
        api.route("POST", "followUpApi", this::followUp);
    }

    Map<String, Object> viewer(Req r, boolean staff) {
        Map<String, Object> u = api.auth(r);
        if (Api.isStaffSide(u) != staff || !api.can(u, "Placement", "view")) throw new Fail("You have no rights to view placements");
        return u;
    }

    static boolean active(Map<String, Object> c) { return num(c.get("status"), 0) == 1; }

    Object staffCompanies(Req r) {
        viewer(r, true);
        List<Object> rows = new ArrayList<>();
        for (Object o : companies) {
            Map<String, Object> c = map(o);
            rows.add(obj("id", num(c.get("id"), 0), "name", str(c.get("name")), "industry", list(c.get("industry")),
                    "status", num(c.get("status"), 0), "logo_url", str(c.get("logo_url"))));
        }
        if (rows.isEmpty()) throw new Fail("No companies yet");
        return Api.ok("Companies", rows);
    }

    /** A company as a vacancy: its openings, job titles and locations summed up from its job descriptions. */
    Map<String, Object> vacancy(Map<String, Object> c) {
        long total = 0;
        Set<String> titles = new LinkedHashSet<>(), places = new LinkedHashSet<>();
        for (Object o : list(c.get("jd"))) {
            total += Math.max(0, num(map(o).get("opening"), 0));
            titles.add(str(map(o).get("title")));
            if (!str(map(o).get("location")).isEmpty()) places.add(str(map(o).get("location")));
        }
        String last = str(c.get("application_last_date"));
        return obj("id", num(c.get("id"), 0), "name", str(c.get("name")), "industry", list(c.get("industry")),
                "status", num(c.get("status"), 0), "logo_url", str(c.get("logo_url")), "total_vacancy", total,
                "job_title", new ArrayList<Object>(titles), "location", new ArrayList<Object>(places),
                "application_last_date", last, "expired", last.compareTo(Api.today()) < 0);
    }

    Object vacancies(Req r) {
        viewer(r, false);
        List<Object> rows = new ArrayList<>();
        for (Object o : companies) if (active(map(o))) rows.add(vacancy(map(o)));
        if (rows.isEmpty()) throw new Fail("No vacancies yet");
        return Api.ok("Vacancies", rows);
    }

    Map<String, Object> company(Map<String, Object> u, String id) {
        Map<String, Object> c = LeaveApi.byId(companies, id);
        if (c == null || (!Api.isStaffSide(u) && !active(c))) throw new Fail("Company not found");
        return c;
    }

    /** One company (staff) or vacancy (students), with its job descriptions in "jd". */
    Object company(Req r, boolean staff) {
        Map<String, Object> c = company(viewer(r, staff), r.p("id"));
        Map<String, Object> out = vacancy(c);
        out.put("jd", Json.copy(list(c.get("jd"))));
        return Api.ok(str(c.get("name")), out);
    }

    /** action_type get (the thread), add (a comment) or edit (the caller's own comment, by id). */
    Object followUp(Req r) {
        Map<String, Object> u = viewer(r, true);
        Map<String, Object> c = company(u, r.p("placement_id"));
        List<Object> comments = list(c.get("comments"));
        String action = str(r.p("action_type"));
        if (action.equals("get")) {
            List<Object> rows = new ArrayList<>();
            for (Object o : comments) {
                Map<String, Object> m = map(o);
                Map<String, Object> by = api.user(str(m.get("user_id")));
                rows.add(obj("id", num(m.get("id"), 0), "comment", str(m.get("comment")), "comment_by", Api.fullName(by),
                        "profile_image", str(by.get("user_name")), "timestamp", str(m.get("timestamp")),
                        "is_me", str(m.get("user_id")).equals(str(u.get("id"))) ? 1 : 0));
            }
            return Api.ok(rows.size() + " comments", rows);
        }
        if (!api.can(u, "Placement", "add")) throw new Fail("You have no rights to add follow-up comments");
        String text = r.p("comment");
        if (text == null || text.trim().length() < 10) throw new Fail("Comment should be at least 10 character long");
        if (action.equals("add")) {
            comments.add(obj("id", api.newId(), "user_id", str(u.get("id")), "comment", text.trim(), "timestamp", Api.now()));
            return Api.ok("Comment added", null);
        }
        Map<String, Object> m = LeaveApi.byId(comments, r.p("id"));
        if (!action.equals("edit") || m == null || !str(m.get("user_id")).equals(str(u.get("id")))) throw new Fail("Comment not found");
        m.put("comment", text.trim());
        return Api.ok("Comment updated", null);
    }
}
