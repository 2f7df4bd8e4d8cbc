package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Raw;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Suggestions (a parent or student writes one, the school's staff read them all, both sides reply
 * in its thread, an admin deletes them), feedback to the app's support team (each user's own, with
 * the support team's answers, replied to while it is open) and the school's feedback forms (for the
 * roles and classes they name, answered once each). Seeded from the "suggestions", "feedback" and
 * "feedback_forms" keys of seed.json.
 */
final class FeedbackApi {

    private final Api api;
    private final List<Object> suggestions, feedback, forms;

    FeedbackApi(Api api) {
        this.api = api;
        suggestions = list(api.seed.get("suggestions"));
        feedback = list(api.seed.get("feedback"));
        for (Object o : suggestions) dated(map(o));
        for (Object o : feedback) dated(map(o));
        forms = list(api.seed.get("feedback_forms"));
        for (Object o : forms) {
            map(o).put("last_date", Api.day(str(map(o).get("last_date"))));
            map(o).putIfAbsent("answers", new LinkedHashMap<>());
        }
    }

    private static void dated(Map<String, Object> item) {
        item.put("created_date", Api.day(str(item.get("created_date"))));
        item.putIfAbsent("responses", new ArrayList<>());
        for (Object r : list(item.get("responses"))) map(r).put("created_date", Api.day(str(map(r).get("created_date"))));
    }

    static List<Object> newestFirst(List<Object> items) {
        List<Object> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing((Object o) -> str(map(o).get("created_date"))).reversed());
        return sorted;
    }

    void register() {
        api.route("GET", "suggestions", this::suggestions);
        api.route("POST", "suggestions", this::addSuggestion);
        api.route("POST", "reply", this::reply);
        api.route("POST", "trash", this::trash);
        api.route("GET", "feedback", this::feedbackList);
        api.route("POST", "feedback", this::addFeedback);
        api.route("GET", "getIndividualFeedback/{id}", this::feedbackThread);
        api.route("GET", "getfeedbackattachment/{id}", this::feedbackAttachment);
        api.route("POST", "studentFeedback", this::forms);
    }

    // =================================================================== suggestions

    /** The writer sees their own suggestions; staff with the Suggestion view right those of their school. */
    boolean canRead(Map<String, Object> u, Map<String, Object> s) {
        Map<String, Object> writer = api.user(str(s.get("user_id")));
        if (str(u.get("id")).equals(str(writer.get("id")))) return true;
        return Api.isStaffSide(u) && api.can(u, "Suggestion", "view") && api.schoolOf(u) == api.schoolOf(writer);
    }

    Map<String, Object> suggestion(Map<String, Object> u, String id) {
        Map<String, Object> s = LeaveApi.byId(suggestions, id);
        if (s == null || !canRead(u, s)) throw new Fail("Suggestion not found");
        return s;
    }

    /** The list (newest first), or with an id the suggestion with its writer and its thread. */
    Object suggestions(Req r) {
        Map<String, Object> u = api.auth(r);
        if (r.p("id") != null) return suggestionThread(u, suggestion(u, r.p("id")));
        List<Object> rows = new ArrayList<>();
        for (Object o : newestFirst(suggestions)) {
            Map<String, Object> s = map(o);
            if (canRead(u, s)) rows.add(obj("suggestion_id", str(s.get("id")), "subject", str(s.get("subject"))));
        }
        if (rows.isEmpty()) throw new Fail("No suggestions yet");
        return Api.ok(rows.size() + " suggestions", obj("suggestion", rows));
    }

    Object suggestionThread(Map<String, Object> u, Map<String, Object> s) {
        Map<String, Object> writer = api.user(str(s.get("user_id")));
        Map<String, Object> head = obj("suggestion_id", str(s.get("id")), "subject", str(s.get("subject")),
                "description", str(s.get("description")), "created_date", str(s.get("created_date")),
                "first_name", str(writer.get("first_name")), "last_name", str(writer.get("last_name")), "user_type", Api.type(writer));
        if (Api.type(writer).equals("student")) {
            head.put("classes", Api.classList(List.of(str(writer.get("standard")) + "-" + str(writer.get("division")))));
            head.put("rollNumber", str(writer.get("roll_no")));
        } else {
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> c : api.childrenOf(str(writer.get("id"))))
                children.add(obj("first_name", str(c.get("first_name")), "last_name", str(c.get("last_name")), "rollNumber", str(c.get("roll_no")),
                        "classes", Api.classList(List.of(str(c.get("standard")) + "-" + str(c.get("division"))))));
            head.put("student", children);
        }
        List<Object> thread = new ArrayList<>();
        for (Object o : list(s.get("responses"))) {
            Map<String, Object> by = api.user(str(map(o).get("user_id")));
            thread.add(obj("user_name", Api.fullName(by), "image_username", str(by.get("user_name")),
                    "response_text", str(map(o).get("response_text")), "created_date", str(map(o).get("created_date"))));
        }
        return Api.ok("Suggestion", obj("suggestion", List.of(head), "response", thread));
    }

    Object addSuggestion(Req r) {
        Map<String, Object> u = api.auth(r);
        if (Api.isStaffSide(u) || !api.can(u, "Suggestion", "add")) throw new Fail("You have no rights to add a suggestion");
        String subject = r.p("subject"), description = r.p("description");
        if (subject == null || subject.trim().isEmpty() || description == null || description.trim().isEmpty())
            throw new Fail("Please enter the title and the details");
        Map<String, Object> s = obj("id", api.newId(), "user_id", str(u.get("id")), "subject", subject.trim(),
                "description", description.trim(), "created_date", Api.now(), "responses", new ArrayList<>());
        suggestions.add(s);
        return Api.ok("Suggestion created", obj("suggestion_id", str(s.get("id"))));
    }

    /** A reply in a suggestion's thread (its writer or its readers), or in the user's own open feedback. */
    Object reply(Req r) {
        Map<String, Object> u = api.auth(r);
        String text = r.p("response_text");
        if (text == null || text.trim().isEmpty()) throw new Fail("Please enter text");
        Map<String, Object> item;
        if (r.p("suggestion_id") != null) {
            item = suggestion(u, r.p("suggestion_id"));
        } else {
            item = ownFeedback(u, r.p("feedback_id"));
            if (!"open".equals(str(item.get("status")))) throw new Fail("This feedback is closed");
        }
        list(item.get("responses")).add(obj("user_id", str(u.get("id")), "user_type", "user",
                "response_text", text.trim(), "created_date", Api.now()));
        return Api.ok("Reply sent", null);
    }

    /** Deletes the suggestions with the given ids (staff with the Suggestion delete right). */
    Object trash(Req r) {
        Map<String, Object> u = api.auth(r);
        Set<String> ids = new HashSet<>();
        for (Object o : list(r.params.get("ids"))) ids.add(str(o));
        if (ids.isEmpty()) throw new Fail("Nothing selected");
        // the notification list deletes the user's own notifications here too
        int notifications = api.notifications.delete(u, ids);
        if (ids.isEmpty()) return Api.ok(notifications + " deleted", null);
        if (!Api.isStaffSide(u) || !api.can(u, "Suggestion", "delete")) throw new Fail("You have no rights to delete suggestions");
        int before = suggestions.size();
        suggestions.removeIf(o -> ids.contains(str(map(o).get("id"))) && canRead(u, map(o)));
        return Api.ok((before - suggestions.size()) + " deleted", null);
    }

    // =================================================================== feedback

    Map<String, Object> ownFeedback(Map<String, Object> u, String id) {
        Map<String, Object> f = LeaveApi.byId(feedback, id);
        if (f == null || !str(f.get("user_id")).equals(str(u.get("id")))) throw new Fail("Feedback not found");
        return f;
    }

    Object feedbackList(Req r) {
        Map<String, Object> u = api.auth(r);
        List<Object> rows = new ArrayList<>();
        for (Object o : newestFirst(feedback)) {
            Map<String, Object> f = map(o);
            if (str(f.get("user_id")).equals(str(u.get("id"))))
                rows.add(obj("feedback_id", str(f.get("id")), "subject", str(f.get("subject")), "created_date", str(f.get("created_date"))));
        }
        if (rows.isEmpty()) throw new Fail("You have not given any feedback yet");
        return Api.ok(rows.size() + " feedback", rows);
    }

    /** Multipart: subject, description and an optional image (file). */
    Object addFeedback(Req r) {
        Map<String, Object> u = api.auth(r);
        String subject = r.p("subject"), description = r.p("description");
        if (subject == null || subject.trim().isEmpty() || description == null || description.trim().isEmpty())
            throw new Fail("Please enter the subject and the feedback");
        String attachment = r.files.isEmpty() ? "" : str(map(api.upload(r)).get("attachment_id"));
        Map<String, Object> f = obj("id", api.newId(), "user_id", str(u.get("id")), "subject", subject.trim(),
                "description", description.trim(), "status", "open", "attachment_id", attachment,
                "created_date", Api.now(), "responses", new ArrayList<>());
        feedback.add(f);
        return Api.ok("Thank you for your feedback", obj("feedback_id", str(f.get("id"))));
    }

    Object feedbackThread(Req r) {
        Map<String, Object> f = ownFeedback(api.auth(r), r.p("id"));
        List<Object> thread = new ArrayList<>();
        for (Object o : list(f.get("responses")))
            thread.add(obj("user_type", str(map(o).get("user_type")), "response_text", str(map(o).get("response_text")),
                    "response_created_date", str(map(o).get("created_date"))));
        Map<String, Object> head = obj("subject", str(f.get("subject")), "description", str(f.get("description")),
                "status", str(f.get("status")), "attachment_id", f.get("attachment_id") == null ? "" : str(f.get("attachment_id")),
                "feedback_created_date", str(f.get("created_date")));
        return Api.ok("Feedback", obj("feedback", List.of(head), "response", thread));
    }

    /** The image attached to one of the user's own feedback. */
    Object feedbackAttachment(Req r) {
        Map<String, Object> u = api.auth(r);
        for (Object o : feedback)
            if (str(map(o).get("user_id")).equals(str(u.get("id"))) && r.p("id").equals(str(map(o).get("attachment_id")))) return api.download(r);
        return new Raw(404, "text/plain", "No such file");
    }

    // =================================================================== feedback forms

    boolean formFor(Map<String, Object> u, Map<String, Object> f) {
        return api.recipients(list(f.get("roles")), Api.classList(f.get("classes"))).contains(str(u.get("id")))
                && api.schoolOf(u) == api.schoolOf(map(f));
    }

    Map<String, Object> formRow(Map<String, Object> u, Map<String, Object> f) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> c : Api.classList(f.get("classes"))) names.add(c.get("standard") + "-" + c.get("division"));
        return obj("id", num(f.get("id"), 0), "title", str(f.get("title")), "sub_title", str(f.get("sub_title")),
                "class", names.isEmpty() ? "All classes" : String.join(", ", names), "last_date", str(f.get("last_date")),
                "is_active", str(f.get("last_date")).compareTo(Api.today()) >= 0,
                "is_submitted", map(f.get("answers")).containsKey(str(u.get("id"))));
    }

    /** The body's action: form_list (a page of the user's forms), question_list (a form's questions, with the user's answers), add (answers). */
    Object forms(Req r) {
        Map<String, Object> u = api.auth(r);
        String action = str(r.p("action"));
        if (action.equals("form_list")) {
            List<Object> mine = new ArrayList<>();
            for (int i = forms.size() - 1; i >= 0; i--) if (formFor(u, map(forms.get(i)))) mine.add(formRow(u, map(forms.get(i))));
            long page = Math.max(1, num(r.p("page_no"), 1));
            int from = (int) Math.min(mine.size(), (page - 1) * Api.PAGE);
            if (mine.isEmpty()) throw new Fail("No feedback forms yet");
            return Api.ok("Feedback forms", new ArrayList<>(mine.subList(from, (int) Math.min(mine.size(), from + Api.PAGE))));
        }
        Map<String, Object> f = LeaveApi.byId(forms, action.equals("add") ? r.p("form_id") : r.p("id"));
        if (f == null || !formFor(u, f)) throw new Fail("Feedback form not found");
        Map<String, Object> answers = map(map(f.get("answers")).get(str(u.get("id"))));
        if (action.equals("question_list")) {
            List<Object> questions = new ArrayList<>();
            for (Object o : list(f.get("questions"))) {
                Map<String, Object> q = map(o);
                String answer = str(answers.get(str(q.get("id"))));
                questions.add(obj("id", num(q.get("id"), 0), "question", str(q.get("question")), "type", str(q.get("type")),
                        "options", list(q.get("options")), "selected_option", (long) list(q.get("options")).indexOf(answer),
                        "text_answer", str(q.get("type")).equals("text") ? answer : null));
            }
            return Api.ok("Questions", obj("feedback_form", formRow(u, f), "questions", questions));
        }
        if (!action.equals("add")) throw new Fail("Unknown action");
        if (!answers.isEmpty()) throw new Fail("You have already submitted this form");
        if (str(f.get("last_date")).compareTo(Api.today()) < 0) throw new Fail("This form is closed");
        Map<String, Object> given = new LinkedHashMap<>();
        for (Object o : list(r.params.get("answers"))) given.put(str(map(o).get("id")), str(map(o).get("answer")));
        for (Object o : list(f.get("questions"))) {
            Map<String, Object> q = map(o);
            String answer = str(given.get(str(q.get("id"))));
            if (answer == null || answer.trim().isEmpty()
                    || (str(q.get("type")).equals("objective") && !list(q.get("options")).contains(answer)))
                throw new Fail("Please answer every question");
        }
        map(f.get("answers")).put(str(u.get("id")), given);
        return Api.ok("Thank you! Your answers have been submitted", null);
    }
}
