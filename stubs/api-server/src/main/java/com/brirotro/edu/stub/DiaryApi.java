package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * The digital diary: notes about one student, written by the staff side (a faculty member or an
 * admin) or by the family (the student's parent), each with its thread of comments. A faculty
 * member sees the notes they wrote and the family's notes about students of the classes they
 * teach; admins and office staff see all; a student sees the notes about them, a parent those
 * about their children. The side that wrote a note closes it; the other side may notify the
 * writer. Seeded from the "diary" key of seed.json.
 */
final class DiaryApi {

    private final Api api;
    private final List<Object> types, notes;

    DiaryApi(Api api) {
        this.api = api;
        Map<String, Object> seed = map(api.seed.get("diary"));
        types = list(seed.get("types"));
        notes = list(seed.get("notes"));
        for (Object o : notes) {
            Map<String, Object> n = map(o);
            n.put("date", Api.day(str(n.get("date"))));
            n.putIfAbsent("chat", new ArrayList<>());
            for (Object c : list(n.get("chat"))) map(c).put("timestamp", Api.day(str(map(c).get("timestamp"))));
        }
    }

    void register() {
        api.route("POST", "ddType", this::types);
        api.route("POST", "ddMessage", this::listNotes);
        api.route("POST", "ddMessageAdd", this::add);
        api.route("POST", "ddChat", this::chat);
    }

    Object types(Req r) {
        api.auth(r);
        List<Object> rows = new ArrayList<>();
        for (Object o : types) rows.add(obj("id", str(map(o).get("id")), "text", str(map(o).get("text"))));
        return Api.ok("Types", rows);
    }

    boolean fromFamily(Map<String, Object> n) {
        return !Api.isStaffSide(api.user(str(n.get("written_by"))));
    }

    /** The students whose notes the family user sees: a student themself, a parent the given child or all children. */
    boolean familyOf(Map<String, Object> u, Map<String, Object> student, String only) {
        String id = str(student.get("id"));
        if (only != null && !only.equals(id)) return false;
        return id.equals(str(u.get("id"))) || str(u.get("id")).equals(str(student.get("parent_id")));
    }

    boolean visible(Map<String, Object> u, Map<String, Object> n, String child) {
        Map<String, Object> s = api.user(str(n.get("student_id")));
        if (!Api.isStaffSide(u)) return familyOf(u, s, child);
        if (!Api.type(u).equals("faculty")) return api.schoolOf(s) == api.schoolOf(u);
        return str(u.get("id")).equals(str(n.get("written_by")))
                || fromFamily(n) && api.classesOf(u).contains(str(s.get("standard")) + "|" + str(s.get("division")));
    }

    Map<String, Object> note(Map<String, Object> u, String id) {
        Map<String, Object> n = LeaveApi.byId(notes, id);
        if (n == null || !visible(u, n, null)) throw new Fail("No diary note with id " + id);
        return n;
    }

    Map<String, Object> row(Map<String, Object> n) {
        Map<String, Object> writer = api.user(str(n.get("written_by")));
        Map<String, Object> type = LeaveApi.byId(types, str(n.get("type_id")));
        Map<String, Object> a = api.attachments.get(str(n.get("attachment_id")));
        return obj("id", num(n.get("id"), 0), "description", str(n.get("description")), "date", str(n.get("date")),
                "attachment_id", a == null ? 0 : num(a.get("id"), 0), "file_name", a == null ? null : str(a.get("file_name")),
                "is_from_parent", fromFamily(n), "added_by_username", str(writer.get("user_name")),
                "closed_by", n.get("closed_by"), "student_name", Api.fullName(api.user(str(n.get("student_id")))),
                "type_text", type == null ? "" : str(type.get("text")));
    }

    /** The notes a user sees, newest first, filtered by class, date, writer, type, status and direction; 10 a page. */
    Object listNotes(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Digitaldiary", "view")) throw new Fail("You have no rights to view the digital diary");
        String std = r.p("standard"), div = r.p("division"), date = Api.normDate(r.p("date")), faculty = r.p("faculty_id"),
                type = r.p("type_id"), status = r.p("status"), direction = r.p("direction");
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Object o : notes) {
            Map<String, Object> n = map(o);
            Map<String, Object> s = api.user(str(n.get("student_id")));
            boolean sent = fromFamily(n) != Api.isStaffSide(u);
            if (!visible(u, n, r.p("student_id"))
                    || std != null && !std.equalsIgnoreCase(str(s.get("standard"))) || div != null && !div.equalsIgnoreCase(str(s.get("division")))
                    || date != null && !date.equals(str(n.get("date"))) || faculty != null && !faculty.equals(str(n.get("written_by")))
                    || type != null && !type.equals(str(n.get("type_id")))
                    || "open".equals(status) && n.get("closed_by") != null || "closed".equals(status) && n.get("closed_by") == null
                    || "sent".equals(direction) && !sent || "received".equals(direction) && sent) continue;
            shown.add(n);
        }
        shown.sort(Comparator.comparing((Map<String, Object> n) -> str(n.get("date"))).thenComparing(n -> num(n.get("id"), 0)).reversed());
        long page = Math.max(1, num(r.p("page_no"), 1));
        List<Object> rows = new ArrayList<>();
        for (int i = (int) ((page - 1) * Api.PAGE); i < shown.size() && rows.size() < Api.PAGE; i++) rows.add(row(shown.get(i)));
        if (shown.isEmpty()) throw new Fail("No diary notes found");
        return Api.ok(shown.size() + " notes", rows);
    }

    /**
     * A note of a type with a text and an optional file: the staff side writes to the students of
     * student_ids (one note each), the family about children_id.
     */
    Object add(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Digitaldiary", "add")) throw new Fail("You have no rights to write diary notes");
        if (LeaveApi.byId(types, r.p("type_id")) == null) throw new Fail("Please select the type of the note");
        if (r.p("description") == null) throw new Fail("Please write the note");
        List<Map<String, Object>> students = new ArrayList<>();
        for (Object id : list(Api.isStaffSide(u) ? r.p("student_ids") : r.p("children_id"))) {
            Map<String, Object> s = api.user(str(id));
            boolean mine = s != null && Api.type(s).equals("student") && (Api.isStaffSide(u)
                    ? api.classesOf(u).contains(str(s.get("standard")) + "|" + str(s.get("division"))) : familyOf(u, s, null));
            if (!mine) throw new Fail("No student of yours with id " + id);
            students.add(s);
        }
        if (students.isEmpty()) throw new Fail("Please select at least one student");
        String attachment = r.files.isEmpty() ? null : str(map(api.upload(r)).get("attachment_id"));
        String date = Api.normDate(r.p("date"));
        for (Map<String, Object> s : students)
            notes.add(obj("id", api.newId(), "student_id", str(s.get("id")), "written_by", str(u.get("id")), "type_id", r.p("type_id"),
                    "date", date == null ? Api.today() : date, "description", r.p("description").trim(), "attachment_id", attachment,
                    "chat", new ArrayList<>()));
        return Api.ok(students.size() == 1 ? "Note sent" : "Note sent to " + students.size() + " students", null);
    }

    /** A note's thread: list it, add a comment, close the note, or notify the writer. */
    Object chat(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> n = note(u, r.p("id"));
        String action = str(r.p("action"));
        switch (action == null ? "" : action) {
            case "list": {
                List<Object> chat = new ArrayList<>();
                for (Object o : list(n.get("chat"))) {
                    Map<String, Object> c = map(o);
                    chat.add(obj("message", str(c.get("message")), "timestamp", str(c.get("timestamp")),
                            "user_id", num(c.get("user_id"), 0), "user_name", Api.fullName(api.user(str(c.get("user_id"))))));
                }
                return Api.ok("Thread", obj("message", row(n), "chat", chat));
            }
            case "add":
                if (n.get("closed_by") != null) throw new Fail("This note is closed");
                if (r.p("message") == null) throw new Fail("Please write a message");
                list(n.get("chat")).add(obj("user_id", str(u.get("id")), "message", r.p("message").trim(), "timestamp", Api.now()));
                return Api.ok("Message sent", null);
            case "close":
                if (n.get("closed_by") != null) throw new Fail("This note is already closed");
                if (fromFamily(n) == Api.isStaffSide(u)) throw new Fail("Only the side that wrote the note can close it");
                n.put("closed_by", Api.fullName(u));
                return Api.ok("Note closed", null);
            case "notification":
                if (n.get("closed_by") != null) throw new Fail("This note is closed");
                api.notifications.notice(str(n.get("written_by")), Api.fullName(u) + " asks you to read the diary note about "
                        + Api.fullName(api.user(str(n.get("student_id")))));
                return Api.ok("Notification sent", null);
            default:
                throw new Fail("Unknown action");
        }
    }
}
