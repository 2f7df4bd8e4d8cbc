/*
 * Serves the syllabus through nine POST routes registered with Api, working on an in-memory list
 * of subjects taken from the seed's syllabus section. The constructor moves the seeded files into
 * Api.attachments, with their text stored as UTF-8 bytes, and passes each content date through
 * Api.day. Reads check visibility through the user's classes or the subject's staff_id. Writes go
 * through need, which requires a staff-side user holding the matching Syllabus right. A topic's
 * status is a float: -2 means completed, -1 means to do, and any other value is the rounded
 * percentage of completed sub-topics, so 1 of 3 gives 33. A subject whose topics stand at 33,
 * completed and to do has a progress of 133 / 3, rounded to one decimal as 44.3. Lists are cut
 * into pages of Api.PAGE rows, chosen by page_no.
 */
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
 * The syllabus planner: a class's subjects (with their faculty and number of lectures), each with
 * topics and their sub-topics, and content files attached to the subject or to one of its topics.
 * A sub-topic is COMPLETED or TODO; a topic is completed when marked so or when all its sub-topics
 * are, else its progress is the share of completed sub-topics; a subject's progress is the mean of
 * its topics'. Faculty see their classes' subjects, admins all, a student (or parent) the class's.
 * Changes need the Syllabus rights. Seeded from the "syllabus" key of seed.json.
 */
final class SyllabusApi {

    static final int COMPLETED = -2, TODO = -1;

    private final Api api;
    private final Map<String, Object> seed;
    private final List<Object> subjects;

    SyllabusApi(Api api) {
        this.api = api;
        seed = map(api.seed.get("syllabus"));
        subjects = list(seed.get("subjects"));
        for (Object o : list(seed.get("files"))) {
            Map<String, Object> f = map(o);
            f.put("data", str(f.remove("text")).getBytes(StandardCharsets.UTF_8));
            f.put("created", Api.now());
            api.attachments.put(str(f.get("id")), f);
        }
        for (Object o : subjects)
            for (Object c : list(map(o).get("content"))) map(c).put("date", Api.day(str(map(c).get("date"))));
    }

    void register() {
        api.route("POST", "getSyllabusListAPI", r -> listSubjects(r, true));
        api.route("POST", "getStudentSyllabusListAPI", r -> listSubjects(r, false));
        api.route("POST", "getSyllabusFacultyList", this::faculties);
        api.route("POST", "getSyllabusSubjectList", this::subjectNames);
        api.route("POST", "syllabusAPI", this::manageSubject);
        api.route("POST", "getSyllabusDetailsListAPI", this::topics);
        api.route("POST", "topicAPI", this::manageTopic);
        api.route("POST", "subtopic", this::subTopics);
        api.route("POST", "contentdetails", this::content);
    }

    // =================================================================== reading

    static String cls(Map<String, Object> o) { return str(o.get("standard")) + "|" + str(o.get("division")); }

    /** The student whose class a family user asks about: a student themself, a parent the given child. */
    Map<String, Object> student(Map<String, Object> u, String id) {
        if (Api.type(u).equals("student")) return u;
        Map<String, Object> s = api.user(id);
        if (s == null || !str(u.get("id")).equals(str(s.get("parent_id")))) throw new Fail("Please select your child");
        return s;
    }

    /** Whether the subject is of a class the user works with (a student's own, a parent's children's), or is taught by them. */
    boolean visible(Map<String, Object> u, Map<String, Object> s) {
        return api.classesOf(u).contains(cls(s)) || str(u.get("id")).equals(str(s.get("staff_id")));
    }

    Map<String, Object> subject(Map<String, Object> u, String id) {
        Map<String, Object> s = LeaveApi.byId(subjects, id);
        if (s == null || !visible(u, s)) throw new Fail("No syllabus subject with id " + id);
        return s;
    }

    /** A topic's status: COMPLETED, TODO, or the percentage of its completed sub-topics. */
    static float status(Map<String, Object> t) {
        List<Object> subs = list(t.get("sub_topics"));
        long done = subs.stream().filter(o -> "COMPLETED".equals(str(map(o).get("status")))).count();
        if (Boolean.TRUE.equals(t.get("done")) || !subs.isEmpty() && done == subs.size()) return COMPLETED;
        return done == 0 ? TODO : Math.round(done * 100f / subs.size());
    }

    static double progress(Map<String, Object> s) {
        List<Object> topics = list(s.get("topics"));
        float sum = 0;
        for (Object o : topics) {
            float st = status(map(o));
            sum += st == COMPLETED ? 100 : st == TODO ? 0 : st;
        }
        return topics.isEmpty() ? 0 : Math.round(sum * 10 / topics.size()) / 10.0;
    }

    String staffName(Object id) {
        Map<String, Object> f = api.user(str(id));
        return f == null ? "" : Api.fullName(f);
    }

    Map<String, Object> row(Map<String, Object> s) {
        return obj("syllabus_subject_id", num(s.get("id"), 0), "subject_name", api.subjectName(str(s.get("subject_id"))),
                "standard", str(s.get("standard")), "division", str(s.get("division")), "progress", progress(s),
                "total_lecture", num(s.get("lecture"), 0), "staff_name", staffName(s.get("staff_id")));
    }

    static List<Object> page(List<Object> rows, Req r) {
        int from = (int) Math.min(rows.size(), (Math.max(1, num(r.p("page_no"), 1)) - 1) * Api.PAGE);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Api.PAGE)));
    }

    /** Staff: by standard, division, faculty and subject; a student or parent: the class's, by faculty and subject. */
    Object listSubjects(Req r, boolean staff) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Syllabus", "view") || staff != Api.isStaffSide(u)) throw new Fail("You have no rights to view the syllabus");
        String std = r.p("standard"), div = r.p("division"), faculty = r.p("faculty_id"), subject = r.p("subject_id");
        String own = staff ? null : cls(student(u, r.p("user_id")));
        List<Object> rows = new ArrayList<>();
        for (Object o : subjects) {
            Map<String, Object> s = map(o);
            if (staff ? !visible(u, s) : !own.equals(cls(s))) continue;
            if (std != null && !std.equalsIgnoreCase(str(s.get("standard"))) || div != null && !div.equalsIgnoreCase(str(s.get("division")))
                    || faculty != null && !faculty.equals(str(s.get("staff_id"))) || subject != null && !subject.equals(str(s.get("subject_id"))))
                continue;
            rows.add(row(s));
        }
        if (rows.isEmpty()) throw new Fail("No subjects found");
        Map<String, Object> reply = Api.ok(rows.size() + " subjects", page(rows, r));
        reply.put("shouldOpenTopic", !Boolean.FALSE.equals(seed.get("open_topics")));
        return reply;
    }

    /** The classes a request names: the given standard (and division), a family user's child's, or all the user's. */
    List<String> classes(Map<String, Object> u, Req r) {
        if (!Api.isStaffSide(u)) return List.of(cls(student(u, r.p("user_id"))));
        List<String> l = new ArrayList<>();
        for (String c : api.classesOf(u)) {
            String[] p = c.split("\\|");
            if ((r.p("standard") == null || p[0].equalsIgnoreCase(r.p("standard"))) && (r.p("division") == null || p[1].equalsIgnoreCase(r.p("division"))))
                l.add(c);
        }
        return l;
    }

    /** The faculty who teach in the classes named. */
    Object faculties(Req r) {
        Map<String, Object> u = api.auth(r);
        List<String> cls = classes(u, r);
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : api.periods) if (cls.contains(cls(map(o)))) ids.add(str(map(o).get("staff_id")));
        List<Object> rows = new ArrayList<>();
        for (String id : ids) rows.add(obj("staff_id", id, "staff_name", staffName(id)));
        if (rows.isEmpty()) throw new Fail("No faculty found");
        return Api.ok("Faculty", rows);
    }

    /** The subjects taught in the classes named; the school's subjects when a staff member names no class. */
    Object subjectNames(Req r) {
        Map<String, Object> u = api.auth(r);
        boolean all = Api.isStaffSide(u) && r.p("standard") == null && r.p("division") == null;
        List<String> cls = all ? List.of() : classes(u, r);
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : all ? api.subjects : api.periods)
            if (all || cls.contains(cls(map(o)))) ids.add(str(map(o).get(all ? "id" : "subject_id")));
        List<Object> rows = new ArrayList<>();
        for (String id : ids) rows.add(obj("subject_id", id, "subject_name", api.subjectName(id)));
        return Api.ok("Subjects", rows);
    }

    // =================================================================== changing

    void need(Map<String, Object> u, String right) {
        if (!Api.isStaffSide(u) || !api.can(u, "Syllabus", right)) throw new Fail("You have no rights to " + right + " the syllabus");
    }

    /** add_subject, edit_subject and delete_subject. */
    Object manageSubject(Req r) {
        Map<String, Object> u = api.auth(r);
        String action = str(r.p("action"));
        if ("delete_subject".equals(action)) {
            need(u, "delete");
            subjects.remove(subject(u, r.p("syllabus_subject_id")));
            return Api.ok("Subject deleted successfully", null);
        }
        boolean add = "add_subject".equals(action);
        if (!add && !"edit_subject".equals(action)) throw new Fail("Unknown action");
        need(u, add ? "add" : "edit");
        Map<String, Object> s = add ? obj("id", api.newId(), "standard", r.p("standard"), "division", r.p("division"), "topics", new ArrayList<>(),
                "content", new ArrayList<>()) : subject(u, r.p("syllabus_subject_id"));
        if (add && !api.classesOf(u).contains(cls(s))) throw new Fail("Please select a class of yours");
        String subject = r.p("subject_id"), staff = r.p("staff_id");
        if (api.subjectName(subject).isEmpty()) throw new Fail("Please select Subject");
        for (Object o : subjects)
            if (o != s && cls(map(o)).equals(cls(s)) && subject.equals(str(map(o).get("subject_id"))))
                throw new Fail(api.subjectName(subject) + " is already planned for " + str(s.get("standard")) + "-" + str(s.get("division")));
        if (staff != null && (api.user(staff) == null || !Api.type(api.user(staff)).equals("faculty"))) throw new Fail("Please select a teacher");
        s.put("subject_id", subject);
        s.put("staff_id", staff);
        s.put("lecture", num(r.p("lecture"), 0));
        if (add) subjects.add(s);
        return Api.ok(add ? "Subject added successfully" : "Subject updated successfully", null);
    }

    /** The subject that holds the topic. */
    Map<String, Object> subjectOfTopic(Map<String, Object> u, String topicId) {
        for (Object o : subjects)
            if (LeaveApi.byId(list(map(o).get("topics")), topicId) != null && visible(u, map(o))) return map(o);
        throw new Fail("No topic with id " + topicId);
    }

    Map<String, Object> topicRow(Map<String, Object> t, Map<String, Object> s) {
        Object staff = t.get("staff_id") != null ? t.get("staff_id") : s.get("staff_id");
        return obj("topic_id", str(t.get("id")), "topic", str(t.get("topic")), "staff_name", staffName(staff), "status", status(t),
                "staff_id", str(staff), "standard", str(s.get("standard")), "division", str(s.get("division")));
    }

    /** A subject's topics with their status, and the subject's progress. */
    Object topics(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = subject(u, r.p("syllabus_subject_id"));
        List<Object> rows = new ArrayList<>();
        for (Object o : list(s.get("topics"))) rows.add(topicRow(map(o), s));
        Map<String, Object> reply = Api.ok(rows.isEmpty() ? "No topics yet" : rows.size() + " topics", page(rows, r));
        reply.put("progress", progress(s));
        return reply;
    }

    static String marked(Req r) {
        String status = str(r.p("status"));
        if (!"COMPLETED".equals(status) && !"TODO".equals(status)) throw new Fail("Unknown status");
        return status;
    }

    /** add_topic, edit_topic, delete_topic and change_status (COMPLETED or TODO, which its sub-topics follow). */
    Object manageTopic(Req r) {
        Map<String, Object> u = api.auth(r);
        String action = str(r.p("action"));
        if ("add_topic".equals(action)) {
            need(u, "add");
            Map<String, Object> s = subject(u, r.p("syllabus_subject_id"));
            if (r.p("topic") == null) throw new Fail("Please enter the topic");
            list(s.get("topics")).add(obj("id", api.newId(), "topic", r.p("topic").trim(), "done", false, "sub_topics", new ArrayList<>()));
            return Api.ok("Topic added successfully", null);
        }
        Map<String, Object> s = subjectOfTopic(u, r.p("topic_id"));
        Map<String, Object> t = LeaveApi.byId(list(s.get("topics")), r.p("topic_id"));
        switch (action == null ? "" : action) {
            case "edit_topic":
                need(u, "edit");
                if (r.p("topic") == null) throw new Fail("Please enter the topic");
                t.put("topic", r.p("topic").trim());
                return Api.ok("Topic updated successfully", null);
            case "delete_topic":
                need(u, "delete");
                list(s.get("topics")).remove(t);
                return Api.ok("Topic deleted successfully", null);
            case "change_status":
                need(u, "edit");
                String status = marked(r);
                t.put("done", status.equals("COMPLETED"));
                for (Object o : list(t.get("sub_topics"))) map(o).put("status", status);
                return Api.ok(status.equals("COMPLETED") ? "Topic marked completed" : "Topic marked to do", null);
            default:
                throw new Fail("Unknown action");
        }
    }

    /** list, add_sub_topic, edit_sub_topic, delete_sub_topic and change_status of a topic's sub-topics. */
    Object subTopics(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = subjectOfTopic(u, r.p("topic_id"));
        Map<String, Object> t = LeaveApi.byId(list(s.get("topics")), r.p("topic_id"));
        List<Object> subs = list(t.get("sub_topics"));
        String action = str(r.p("action"));
        if ("list".equals(action)) {
            Object staff = t.get("staff_id") != null ? t.get("staff_id") : s.get("staff_id");
            List<Object> rows = new ArrayList<>();
            for (Object o : subs)
                rows.add(obj("staff_id", str(staff), "sub_topic_id", str(map(o).get("id")), "staff_topic", staffName(staff),
                        "topic_sub", str(map(o).get("topic_sub")), "status", str(map(o).get("status"))));
            Map<String, Object> reply = Api.ok(rows.isEmpty() ? "No sub-topics yet" : rows.size() + " sub-topics", page(rows, r));
            reply.put("progress", progress(s));
            return reply;
        }
        if ("add_sub_topic".equals(action)) {
            need(u, "add");
            if (r.p("topic_sub") == null) throw new Fail("Please enter the sub-topic");
            subs.add(obj("id", api.newId(), "topic_sub", r.p("topic_sub").trim(), "status", "TODO"));
            if (Boolean.TRUE.equals(t.get("done"))) t.put("done", false);
            return Api.ok("Sub-topic added successfully", null);
        }
        Map<String, Object> sub = LeaveApi.byId(subs, r.p("sub_topic_id"));
        if (sub == null) throw new Fail("No sub-topic with id " + r.p("sub_topic_id"));
        switch (action == null ? "" : action) {
            case "edit_sub_topic":
                need(u, "edit");
                if (r.p("topic_sub") == null) throw new Fail("Please enter the sub-topic");
                sub.put("topic_sub", r.p("topic_sub").trim());
                break;
            case "delete_sub_topic":
                need(u, "delete");
                subs.remove(sub);
                break;
            case "change_status":
                need(u, "edit");
                sub.put("status", marked(r));
                if (sub.get("status").equals("TODO")) t.put("done", false);
                break;
            default:
                throw new Fail("Unknown action");
        }
        return Api.ok("Sub-topic updated successfully", null);
    }

    /** list and add of the content files of a subject, or of one of its topics when topic_id is given. */
    Object content(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = subject(u, r.p("syllabus_subject_id"));
        String topic = r.p("topic_id");
        if (topic != null && LeaveApi.byId(list(s.get("topics")), topic) == null) throw new Fail("No topic with id " + topic);
        List<Object> content = list(s.get("content"));
        if ("add".equals(str(r.p("action")))) {
            need(u, "add");
            if (r.p("title") == null) throw new Fail("Please enter the title");
            if (!api.attachments.containsKey(str(r.p("attachment_id")))) throw new Fail("Please choose a file");
            content.add(obj("id", api.newId(), "attachment_id", r.p("attachment_id"), "title", r.p("title").trim(), "topic_id", topic,
                    "by", str(u.get("id")), "date", Api.today()));
            return Api.ok("Content added successfully", null);
        }
        List<Object> rows = new ArrayList<>();
        for (Object o : content) {
            Map<String, Object> c = map(o);
            if (topic != null && !topic.equals(str(c.get("topic_id")))) continue;
            rows.add(obj("attachment_id", str(c.get("attachment_id")), "title", str(c.get("title")), "uploaded_by", staffName(c.get("by")),
                    "date", str(c.get("date")), "file_name", str(map(api.attachments.get(str(c.get("attachment_id")))).get("file_name"))));
        }
        return Api.ok(rows.isEmpty() ? "No content yet" : rows.size() + " files", page(rows, r));
    }
}
