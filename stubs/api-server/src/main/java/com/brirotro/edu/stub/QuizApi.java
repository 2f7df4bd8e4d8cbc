package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Quizzes and timed exams: each with its classes, difficulty levels and questions, what the staff
 * add, edit and delete, the marks each student earned a question (as the app reports them, never
 * more than the question's marks) and the scores worked out from them. Seed key "quiz".
 */
final class QuizApi {


    private final Api api;
    private final List<Object> difficulties, quizzes, questions, answers;

    QuizApi(Api api) {
        this.api = api;
        Map<String, Object> quiz = map(api.seed.get("quiz"));
        difficulties = list(quiz.get("difficulties"));
        quizzes = list(quiz.get("quizzes"));
        questions = list(quiz.get("questions"));
        answers = list(quiz.get("answers"));
    }

    void register() {
        api.route("GET", "getquiz", this::quizzes);
        api.route("GET", "getdifficulty", r -> {
            api.auth(r);
            List<Object> l = new ArrayList<>();
            for (Object d : difficulties) l.add(obj("difficulty_id", str(map(d).get("id")), "difficulty_name", str(map(d).get("name"))));
            return Api.ok(l.size() + " difficulty levels", l);
        });
        api.route("POST", "savequizinfo", r -> save(r, null));
        api.route("POST", "updateQuizClass", r -> save(r, quiz(r.p("quiz_id"))));
        api.route("DELETE", "deletequiz/{id}", this::delete);
        api.route("POST", "notification", this::notifyStudents);
        api.route("POST", "questionAPI", this::question);
        api.route("POST", "quesforapp", this::play);
        api.route("GET", "getQuizScore", this::scores);
    }

    // ------------------------------------------------------------------ data

    Map<String, Object> quiz(String id) {
        for (Object o : quizzes) if (str(map(o).get("id")).equals(id == null ? "" : id.trim())) return map(o);
        return null;
    }

    Map<String, Object> difficulty(String id) {
        for (Object o : difficulties) if (str(map(o).get("id")).equals(id == null ? "" : id.trim())) return map(o);
        return null;
    }

    Map<String, Object> question(String id) {
        for (Object o : questions) if (str(map(o).get("id")).equals(id == null ? "" : id.trim())) return map(o);
        return null;
    }

    static double dbl(Object v) {
        try { return v == null ? 0 : Double.parseDouble(str(v).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** The classes a quiz reaches, as Api.inClasses reads them: "ALL" is the whole school, a division "ALL" the whole standard. */
    static List<Map<String, Object>> reach(Map<String, Object> q) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : Api.classList(q.get("classes"))) {
            if ("ALL".equalsIgnoreCase(str(c.get("standard")))) return new ArrayList<>();
            l.add(obj("standard", str(c.get("standard")), "division", "ALL".equalsIgnoreCase(str(c.get("division"))) ? "" : str(c.get("division"))));
        }
        return l;
    }

    /** Whether a staff member sees the quiz: an admin every one, others those of their classes or made by them. */
    boolean staffSees(Map<String, Object> u, Map<String, Object> q) {
        if (Api.type(u).equals("admin") || str(u.get("id")).equals(str(q.get("created_by"))) || reach(q).isEmpty()) return true;
        for (String c : api.classesOf(u)) {
            String[] p = c.split("\\|");
            if (Api.inClasses(obj("standard", p[0], "division", p[1]), reach(q))) return true;
        }
        return false;
    }

    /** The student the caller plays or reads for: themselves, or a parent's child. */
    Map<String, Object> student(Map<String, Object> u, String id) {
        Map<String, Object> s = api.user(api.idOrToken(id == null ? str(u.get("id")) : id));
        if (s == null || !Api.type(s).equals("student")
                || !(str(s.get("id")).equals(str(u.get("id"))) || str(s.get("parent_id")).equals(str(u.get("id")))))
            throw new Fail("No quizzes for this student");
        return s;
    }

    void need(Map<String, Object> u, String right) {
        if (!api.can(u, "Quiz", right)) throw new Fail("You are not allowed to " + right + " quizzes");
    }

    /** The marks the student earned a question of the quiz's level, by question id. */
    Map<String, Double> earned(String studentId, String quizId, String difficultyId) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (Object o : answers) {
            Map<String, Object> a = map(o);
            if (str(a.get("user_id")).equals(studentId) && str(a.get("quiz_id")).equals(quizId)
                    && (difficultyId == null || str(a.get("difficulty_id")).equals(difficultyId)))
                m.put(str(a.get("question_id")), dbl(a.get("score")));
        }
        return m;
    }

    static double sum(Map<String, Double> m) {
        double s = 0;
        for (double v : m.values()) s += v;
        return s;
    }

    static String marks(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    /** A quiz as the lists read it; a student's difficulty levels carry their score. */
    Map<String, Object> row(Map<String, Object> q, Map<String, Object> student) {
        List<Object> levels = new ArrayList<>();
        for (Object id : list(q.get("difficulties"))) {
            Map<String, Object> d = difficulty(str(id));
            double score = student == null ? 0 : sum(earned(str(student.get("id")), str(q.get("id")), str(id)));
            levels.add(obj("id", num(id, 0), "title", str(d.get("name")), "score", score));
        }
        List<Object> classes = new ArrayList<>();
        for (Map<String, Object> c : Api.classList(q.get("classes")))
            classes.add(obj("standard", str(c.get("standard")), "division", "ALL".equalsIgnoreCase(str(c.get("standard"))) ? "" : str(c.get("division"))));
        return obj("id", num(q.get("id"), 0), "title", str(q.get("title")), "type", str(q.get("type")), "time", dbl(q.get("time")),
                "marks", dbl(q.get("marks")), "classes", classes, "difficulty", levels, "is_active", num(q.get("is_active"), 0) == 1);
    }

    Map<String, Object> questionRow(Map<String, Object> q, Map<String, Object> quiz) {
        return obj("id", num(q.get("id"), 0), "question", str(q.get("question")), "options", Json.copy(list(q.get("options"))),
                "correct_option", num(q.get("right_option"), 0), "time_limit", num(quiz.get("time"), 60), "marks", dbl(quiz.get("marks")),
                "attachments", Json.copy(list(q.get("attachments"))));
    }

    // ------------------------------------------------------------------ endpoints

    /** GET getquiz(?user_id=): staff get the quizzes they see; a student (or parent, for a child) the active ones of the class. */
    Object quizzes(Req r) {
        Map<String, Object> u = api.auth(r);
        need(u, "view");
        List<Object> out = new ArrayList<>();
        if (Api.isStaffSide(u)) {
            for (Object o : quizzes) if (staffSees(u, map(o))) out.add(row(map(o), null));
        } else {
            Map<String, Object> s = student(u, r.p("user_id"));
            for (Object o : quizzes)
                if (num(map(o).get("is_active"), 0) == 1 && Api.inClasses(s, reach(map(o)))) out.add(row(map(o), s));
        }
        return Api.ok(out.size() + " quizzes", out);
    }

    /** POST savequizinfo / updateQuizClass: a new quiz, or a quiz's classes, status and notify. */
    Object save(Req r, Map<String, Object> q) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> body = map(r.json);
        List<Object> classes = list(body.get("classes"));
        if (classes.isEmpty()) throw new Fail("Please select the classes");
        List<Object> kept = new ArrayList<>();
        for (Object c : classes) kept.add("ALL".equals(c) ? obj("standard", "ALL", "division", "") : c);
        if (q == null) {
            need(u, "add");
            String title = r.p("quiz_name");
            if (title == null) throw new Fail("Please enter the Quiz Name");
            List<Object> levels = new ArrayList<>();
            for (Object id : list(body.get("difficulty_name"))) {
                if (difficulty(str(id)) == null) throw new Fail("Unknown difficulty level " + str(id));
                levels.add(str(id));
            }
            if (levels.isEmpty()) throw new Fail("Please select at least one difficulty level");
            if (dbl(r.p("time")) <= 0 || dbl(r.p("marks")) <= 0) throw new Fail("Please set the time and marks per question");
            quizzes.add(obj("id", api.newId(), "title", title.trim(), "type", "quiz", "time", r.p("time"), "marks", r.p("marks"),
                    "classes", kept, "difficulties", levels, "is_active", 1L, "created_by", str(u.get("id"))));
            return Api.ok("Quiz added successfully", null);
        }
        need(u, "edit");
        if (!staffSees(u, q)) throw new Fail("Quiz not found");
        q.put("classes", kept);
        q.put("is_active", num(r.p("status"), 0) == 1 ? 1L : 0L);
        int told = num(r.p("notify"), 0) == 1 ? tell(q) : 0;
        return Api.ok("Quiz updated successfully" + (told > 0 ? "; " + told + " students notified" : ""), null);
    }

    /** Gives each student the quiz reaches a notification; returns how many. */
    int tell(Map<String, Object> q) {
        Set<String> students = api.recipients(List.of("student"), reach(q));
        for (String id : students) api.notifications.notice(id, "New " + str(q.get("type")) + ": " + str(q.get("title")));
        return students.size();
    }

    Object delete(Req r) {
        Map<String, Object> u = api.auth(r);
        need(u, "delete");
        Map<String, Object> q = quiz(r.p("id"));
        if (q == null || !staffSees(u, q)) throw new Fail("Quiz not found");
        quizzes.remove(q);
        questions.removeIf(o -> str(map(o).get("quiz_id")).equals(str(q.get("id"))));
        answers.removeIf(o -> str(map(o).get("quiz_id")).equals(str(q.get("id"))));
        return Api.ok("Quiz deleted successfully", null);
    }

    /** POST notification {quiz_id, notify}: tells the students of an active quiz about it. */
    Object notifyStudents(Req r) {
        Map<String, Object> u = api.auth(r);
        need(u, "edit");
        Map<String, Object> q = quiz(r.p("quiz_id"));
        if (q == null || !staffSees(u, q)) throw new Fail("Quiz not found");
        if (num(q.get("is_active"), 0) != 1) throw new Fail("Only an active quiz can be notified");
        return Api.ok(tell(q) + " students notified", null);
    }

    /** POST questionAPI: the "action" list (a page of a level's questions), add, edit or delete. */
    Object question(Req r) {
        Map<String, Object> u = api.auth(r);
        String action = r.p("action") == null ? "" : r.p("action");
        if (action.equals("delete")) {
            need(u, "delete");
            Map<String, Object> q = question(r.p("question_id"));
            if (q == null) throw new Fail("Question not found");
            questions.remove(q);
            return Api.ok("Question deleted successfully", null);
        }
        Map<String, Object> quiz = quiz(r.p("quiz_id"));
        if (action.equals("list")) {
            need(u, "view");
            if (quiz == null || !staffSees(u, quiz)) throw new Fail("Quiz not found");
            List<Object> level = new ArrayList<>();
            for (Object o : questions)
                if (str(map(o).get("quiz_id")).equals(str(quiz.get("id"))) && str(map(o).get("difficulty_id")).equals(r.p("difficulty_id")))
                    level.add(questionRow(map(o), quiz));
            int from = (int) Math.min(level.size(), (Math.max(1, num(r.p("page_no"), 1)) - 1) * Api.PAGE);
            return Api.ok(level.size() + " questions", new ArrayList<>(level.subList(from, Math.min(level.size(), from + Api.PAGE))));
        }
        if (!action.equals("add") && !action.equals("edit")) throw new Fail("Unknown action " + action);
        need(u, action);
        Map<String, Object> q = action.equals("add") ? new LinkedHashMap<>() : question(r.p("question_id"));
        if (q == null) throw new Fail("Question not found");
        if (quiz == null || !staffSees(u, quiz) || !list(quiz.get("difficulties")).contains(r.p("difficulty"))) throw new Fail("Quiz not found");
        List<Object> options = list(map(r.json).get("option"));
        long right = num(r.p("right_option"), -1);
        if (r.p("question") == null) throw new Fail("Please enter the Question");
        if (options.size() < 2) throw new Fail("Please enter at least two Options");
        if (right < 0 || right >= options.size()) throw new Fail("The right option is not one of the options");
        q.put("quiz_id", str(quiz.get("id")));
        q.put("difficulty_id", r.p("difficulty"));
        q.put("question", r.p("question"));
        q.put("options", options);
        q.put("right_option", right);
        if (action.equals("add")) {
            q.put("id", api.newId());
            questions.add(q);
        }
        return Api.ok(action.equals("add") ? "Question added successfully" : "Question updated successfully", null);
    }

    /**
     * POST quesforapp {module_id, difficulty_id, attempted_question [{id: marks}], user_id}: keeps the
     * marks of the questions answered (once each), then hands out the level's questions the student
     * has not answered. With none left, a quiz answers an empty list and the score, an exam
     * "iscomplete" and its total.
     */
    Object play(Req r) {
        Map<String, Object> u = api.auth(r);
        need(u, "view");
        Map<String, Object> s = student(u, r.p("user_id"));
        Map<String, Object> quiz = quiz(r.p("module_id"));
        String level = r.p("difficulty_id");
        if (quiz == null || num(quiz.get("is_active"), 0) != 1 || !Api.inClasses(s, reach(quiz)) || !list(quiz.get("difficulties")).contains(level))
            throw new Fail("This quiz is not open to you");
        String sid = str(s.get("id")), qid = str(quiz.get("id"));
        Map<String, Double> done = earned(sid, qid, level);
        for (Object o : list(map(r.json).get("attempted_question"))) {
            for (Map.Entry<String, Object> e : map(o).entrySet()) {
                Map<String, Object> q = question(e.getKey());
                if (q == null || done.containsKey(e.getKey()) || !str(q.get("quiz_id")).equals(qid) || !str(q.get("difficulty_id")).equals(level)) continue;
                double got = Math.max(0, Math.min(dbl(e.getValue()), dbl(quiz.get("marks"))));
                answers.add(obj("user_id", sid, "quiz_id", qid, "difficulty_id", level, "question_id", e.getKey(), "score", got));
                done.put(e.getKey(), got);
            }
        }
        List<Object> next = new ArrayList<>();
        int total = 0;
        for (Object o : questions) {
            Map<String, Object> q = map(o);
            if (!str(q.get("quiz_id")).equals(qid) || !str(q.get("difficulty_id")).equals(level)) continue;
            total++;
            if (!done.containsKey(str(q.get("id")))) next.add(questionRow(q, quiz));
        }
        boolean exam = "exam".equals(str(quiz.get("type")));
        String score = marks(sum(done)) + " of " + marks(total * dbl(quiz.get("marks")));
        if (next.isEmpty()) {
            Map<String, Object> reply = Api.ok("You have answered every question of this level. Your score: " + score,
                    exam ? obj("total_score", marks(sum(done)), "total_question", String.valueOf(total)) : new ArrayList<>());
            if (exam) reply.put("iscomplete", true);
            return reply;
        }
        Map<String, Object> reply = Api.ok(next.size() + " questions", next);
        if (exam) {
            reply.put("time", str(quiz.get("time")));
            reply.put("iscomplete", false);
        }
        return reply;
    }

    /** GET getQuizScore?quiz_id=&page_no=: each student who answered the quiz, with their score a level. */
    Object scores(Req r) {
        Map<String, Object> u = api.auth(r);
        need(u, "view");
        Map<String, Object> quiz = quiz(r.p("quiz_id"));
        if (!Api.isStaffSide(u) || quiz == null || !staffSees(u, quiz)) throw new Fail("Quiz not found");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : api.users.values()) {
            String sid = str(s.get("id")), qid = str(quiz.get("id"));
            if (!Api.type(s).equals("student") || earned(sid, qid, null).isEmpty()) continue;
            List<Object> levels = new ArrayList<>();
            for (Object id : list(quiz.get("difficulties")))
                levels.add(obj("difficulty_name", str(difficulty(str(id)).get("name")), "score", marks(sum(earned(sid, qid, str(id))))));
            rows.add(obj("first_name", str(s.get("first_name")), "last_name", str(s.get("last_name")), "user_name", str(s.get("user_name")),
                    "class", str(s.get("standard")) + "-" + str(s.get("division")), "score", levels));
        }
        int from = (int) Math.min(rows.size(), (Math.max(1, num(r.p("page_no"), 1)) - 1) * Api.PAGE);
        return Api.ok(rows.size() + " students", obj("details", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Api.PAGE)))));
    }
}
