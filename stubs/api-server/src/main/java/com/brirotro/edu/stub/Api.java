/*
 * Imitates the school app's REST server entirely in memory. The constructor takes an already
 * parsed seed map and turns "today"-relative seed dates into real dates. It raises the id counter
 * above every seeded id or *_id value, then registers the routes, both its own and those of the
 * module classes. dispatch is synchronized on this object and matches method and path segments,
 * matching fixed segments case-insensitively. It copies {placeholders} into the request's params
 * and turns a thrown Fail into a status/messages reply. Posted data changes the same maps and
 * lists that later reads use, and nothing is written back to the seed.
 */
package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Server.Part;
import com.brirotro.edu.stub.Server.Raw;
import com.brirotro.edu.stub.Server.Req;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * The endpoints and their in-memory data. Everything is seeded from seed.json and every answer is
 * computed from the current data; what the app posts is kept and shows in the next read. One lock
 * (this object) serialises all requests.
 */
public final class Api {

    /** Module keys of the access-rights JSON (beans/ModulePermissions.java). */
    static final List<String> MODULES = List.of("Announcements", "Schedule", "Attendance", "Assignment", "Examination",
            "Result", "Student", "Gallery", "Suggestion", "Fees", "Transportation", "StudentLeave", "StaffLeave",
            "Placement", "Syllabus", "Quiz", "Holidays", "Digitaldiary");
    /** Announcement "type" numbers the app maps back to names (SchoolDataAccess.saveAnnouncements). */
    static final List<String> SENDER_TYPES = List.of("admin", "staff", "faculty", "system", "birthday", "faculty_birthday");
    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int PAGE = 10;
    static final String BAD_AUTH = "Invalid auth header";

    final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    /** The seed as read; each module's own data stands under its own key. */
    final Map<String, Object> seed;
    final Map<String, Object> school;
    /** Every school by id: the first ("school") and the further ones ("schools"), which take its settings where they give none. */
    final Map<String, Map<String, Object>> schools = new LinkedHashMap<>();
    final List<Object> classes, subjects, periods, homework, announcements, todos, ads;
    final Map<String, Object> rights;
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();                 // session token -> user id
    final Map<String, Map<String, Object>> otps = new LinkedHashMap<>();      // OTP session token -> {user_id, otp, ...}
    final Map<String, Map<String, Object>> attachments = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> adViews = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    final List<Map<String, Object>> inquiries = new ArrayList<>();
    final List<Map<String, Object>> prospects = new ArrayList<>();
    final Map<String, List<Object>> pushRegistrations = new LinkedHashMap<>();

    final List<Route> routes = new ArrayList<>();
    /** Each user's notifications, which modules add to (NotificationsApi). */
    NotificationsApi notifications;
    LeaveApi leave;
    /** The school's holidays, which the timetable shows too (HolidayApi). */
    HolidayApi holidays;

    record Route(String method, String[] pattern, Function<Req, Object> handler) { }

    /** An answer with a non-ok status: {"status": status, "messages": message}. */
    static final class Fail extends RuntimeException {
        final String status;

        Fail(String message) { this("error", message); }

        Fail(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    Api(Map<String, Object> seed) {
        this.seed = seed;
        school = map(seed.get("school"));
        school.put("subscription_expires", day(str(school.get("subscription_expires"))));
        schools.put(str(school.get("id")), school);
        for (Object o : list(seed.get("schools"))) {
            Map<String, Object> s = new LinkedHashMap<>(school);
            s.putAll(map(o));
            schools.put(str(s.get("id")), s);
        }
        classes = list(seed.get("classes"));
        subjects = list(seed.get("subjects"));
        periods = list(seed.get("periods"));
        rights = map(seed.get("rights"));
        for (Object o : list(seed.get("users"))) users.put(str(map(o).get("id")), map(o));
        homework = list(seed.get("homework"));
        for (Object o : homework) {
            Map<String, Object> h = map(o);
            h.put("date", day(str(h.get("date"))));
            h.put("due_date", day(str(h.get("due_date"))));
            h.putIfAbsent("seen", new ArrayList<>());
            h.putIfAbsent("attachments", new ArrayList<>());
        }
        announcements = list(seed.get("announcements"));
        for (Object o : announcements) {
            Map<String, Object> a = map(o);
            a.put("date", day(str(a.get("date"))));
            a.putIfAbsent("seen", new ArrayList<>());
            a.putIfAbsent("attachments", new ArrayList<>());
            a.put("recipients", new ArrayList<Object>(recipients(list(a.get("roles")), classList(a.get("classes")), users.get(str(a.get("sender_id"))))));
        }
        for (Object o : list(seed.get("files"))) {
            Map<String, Object> f = map(o);
            f.put("data", str(f.remove("text")).getBytes(StandardCharsets.UTF_8));
            f.put("created", now());
            attachments.put(str(f.get("id")), f);
        }
        todos = list(seed.get("todos"));
        for (Object o : todos) map(o).put("due_date", day(str(map(o).get("due_date"))));
        ads = list(seed.get("ads"));
        for (Object o : seed.values()) bumpIds(o);
        registerRoutes();
    }

    // =================================================================== routing

    /** The routes of the sign-in, ads, announcements, homework and to-do; each module's file adds its own. */
    void registerRoutes() {
        // sign-in and the start of the app
        route("POST", "login", this::login);
        route("POST", "smslogincode", this::sendOtp);
        route("POST", "smsloginnewcode", this::sendOtp);
        route("POST", "smslogin", this::verifyOtp);
        route("POST", "forgotpassword", this::forgotPassword);
        route("GET", "getschoolinfo", this::schoolInfo);
        route("GET", "checkandroidversion", this::checkVersion);
        route("POST", "isAgree", this::agree);
        route("GET", "studentlist/{parent_id}", this::children);
        route("GET", "staffrights_app/{user_id}", this::accessRights);
        route("PUT", "pushNotificationId/{user_id}", this::registerPush);
        route("POST", "logout", this::logout);
        // subscription and registration payments (never completed here)
        route("POST", "munimjiStudentRenewalDetails", this::renewalOrder);
        route("POST", "munimjiStudentRenewalDetailsUpdate", this::paymentStatus);
        route("POST", "studentprospectsapi", this::prospect);
        route("POST", "studentprospectspaymentapi", this::paymentStatus);
        // ads
        route("POST", "getAdImage", this::bannerAd);
        route("POST", "clickAd", this::clickAd);
        route("POST", "updateadviewstate", this::adViewState);
        route("GET", "getInterstitialAd", this::interstitialAd);
        route("GET", "adpage/{ad_id}", this::adPage);
        route("POST", "saveinfo", this::adInquiry);
        // classes, users, uploads, announcements
        route("GET", "standards", this::standards);
        route("GET", "attendanceDivision", this::divisions);
        route("POST", "usersearch", this::searchUsers);
        route("GET", "studentsearch", this::searchStudents);
        route("POST", "uploadfile", this::upload);
        route("GET", "files/{id}/{name}", this::download);
        route("POST", "announcementmultiple", this::announceToUsers);
        route("POST", "announcements", this::announceToGroups);
        route("PUT", "announcements/{id}", this::updateAnnouncement);
        route("GET", "getannouncementsearchad", this::listAnnouncements);
        route("GET", "getannouncemendetailbyid", this::announcementDetail);
        route("POST", "getAnnouncmentFacultyList", this::announcementCreators);
        route("POST", "deleteAnnouncementsAPI", this::deleteAnnouncements);
        route("GET", "announcementsseenuserreportsapp", this::announcementSeenBy);
        // homework
        route("POST", "getAssignmentListAPI", r -> listHomework(r, true));
        route("POST", "getStudentAssignmentListAPI", r -> listHomework(r, false));
        route("POST", "getAssignmentFacultyList", this::homeworkFaculties);
        route("POST", "getAssignmentSubjectList", this::homeworkSubjects);
        route("POST", "createWork", this::addHomework);
        route("PUT", "updateWork/{homework_id}", this::updateHomework);
        route("DELETE", "deleteWork/{homework_id}", this::deleteHomework);
        route("GET", "homeworkseenuserreportsapp", this::homeworkSeenBy);
        // to-do and reminders
        route("GET", "todo", this::todoList);
        route("POST", "todo", this::addTodo);
        route("PUT", "todo/{id}", this::updateTodo);
        route("PUT", "updatetodostatus", this::todoStatus);
        route("POST", "deletetodo", this::deleteTodos);
        new ExamApi(this).register();
        notifications = new NotificationsApi(this);
        notifications.register();
        new FeesApi(this).register();
        new AttendanceApi(this).register();
        leave = new LeaveApi(this);
        leave.register();
        new TransportApi(this).register();
        holidays = new HolidayApi(this);
        holidays.register();
        new GalleryApi(this).register();
        new QuizApi(this).register();
        new ProfileApi(this).register();
        new TimetableApi(this).register();
        new FeedbackApi(this).register();
        new PlacementApi(this).register();
        new DiaryApi(this).register();
        new SyllabusApi(this).register();
    }

    void route(String method, String pattern, Function<Req, Object> h) {
        routes.add(new Route(method, pattern.split("/"), h));
    }

    /** The reply for a request (a JSON value or a Raw), or null when no endpoint matches. */
    public synchronized Object dispatch(Req r) {
        for (Route rt : routes) {
            if (!rt.method.equals(r.method) || rt.pattern.length != r.segs.size()) continue;
            boolean match = true;
            Map<String, Object> vars = new LinkedHashMap<>();
            for (int i = 0; i < rt.pattern.length && match; i++) {
                String p = rt.pattern[i];
                if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), r.segs.get(i));
                else match = p.equalsIgnoreCase(r.segs.get(i));
            }
            if (!match) continue;
            r.params.putAll(vars);
            try {
                return rt.handler.apply(r);
            } catch (Fail f) {
                return obj("status", f.status, "messages", f.getMessage());
            }
        }
        return null;
    }

    // =================================================================== helpers

    static Map<String, Object> ok(String message, Object data) {
        Map<String, Object> m = obj("status", "ok", "messages", message);
        if (data != null) m.put("data", data);
        return m;
    }

    String newId() { return String.valueOf(++seq); }

    String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    void bumpIds(Object v) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : map(v).entrySet()) {
                if (e.getKey().equals("id") || e.getKey().endsWith("_id")) seq = Math.max(seq, num(e.getValue(), 0));
                else bumpIds(e.getValue());
            }
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) bumpIds(o);
        }
    }

    static String today() { return LocalDate.now().format(D); }

    static String now() { return LocalDateTime.now().withNano(0).format(DT); }

    /** Seed dates may be written "today", "today+2" or "today-1 09:30:00". */
    static String day(String s) {
        if (s == null) return null;
        Matcher m = Pattern.compile("^today([+-]\\d+)?(.*)$").matcher(s.trim());
        if (!m.matches()) return s;
        long off = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
        return LocalDate.now().plusDays(off).format(D) + m.group(2);
    }

    /** yyyy-MM-dd from yyyy-MM-dd, dd-MM-yyyy or dd/MM/yyyy (with or without a time); else null. */
    static String normDate(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        Matcher m = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2}).*").matcher(s);
        if (m.matches()) return String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        m = Pattern.compile("^(\\d{1,2})[-/](\\d{1,2})[-/](\\d{4}).*").matcher(s);
        if (m.matches()) return String.format("%s-%02d-%02d", m.group(3), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        return null;
    }

    static String type(Map<String, Object> u) { return str(u.get("type")); }

    static boolean isStaffSide(Map<String, Object> u) {
        String t = type(u);
        return t.equals("faculty") || t.equals("staff") || t.equals("admin");
    }

    static String fullName(Map<String, Object> u) {
        return (str(u.get("first_name")) + " " + (u.get("last_name") == null ? "" : str(u.get("last_name")))).trim();
    }

    Map<String, Object> user(String id) { return id == null ? null : users.get(id); }

    /** A user id from a path; a session token there (some callers put it in place of the id) stands for its user. */
    String idOrToken(String s) {
        if (s == null) return null;
        return tokens.containsKey(s.trim()) ? tokens.get(s.trim()) : s.trim();
    }

    /** The user of the session token in the AUTH header (or the given token); fails with "Invalid auth header". */
    Map<String, Object> auth(Req r) { return byToken(r.header("AUTH")); }

    Map<String, Object> byToken(String token) {
        Map<String, Object> u = token == null ? null : user(tokens.get(token.trim()));
        if (u == null) throw new Fail(BAD_AUTH);
        return u;
    }

    Map<String, Object> byUserName(String name) {
        if (name == null) return null;
        name = name.trim();
        String code = str(school.get("code"));
        if (name.toLowerCase(Locale.ROOT).startsWith(code.toLowerCase(Locale.ROOT) + ".")) name = name.substring(code.length() + 1);
        for (Map<String, Object> u : users.values()) if (str(u.get("user_name")).equalsIgnoreCase(name)) return u;
        return null;
    }

    List<Map<String, Object>> childrenOf(String parentId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> u : users.values())
            if (type(u).equals("student") && parentId.equals(str(u.get("parent_id")))) l.add(u);
        return l;
    }

    /** module -> {view, add, edit, delete, all} (0/1) for the user's role, with per-user overrides. */
    Map<String, Object> rightsOf(Map<String, Object> u) {
        Map<String, Object> role = map(rights.get(type(u)));
        Map<String, Object> own = map(u.get("rights"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String module : MODULES) {
            String flags = str(own.containsKey(module) ? own.get(module) : role.containsKey(module) ? role.get(module) : role.get("*"));
            Set<String> set = new LinkedHashSet<>(Arrays.asList((flags == null ? "" : flags).toLowerCase(Locale.ROOT).split("[ ,]+")));
            Map<String, Object> f = new LinkedHashMap<>();
            for (String k : List.of("view", "add", "edit", "delete", "all")) f.put(k, set.contains(k) ? 1 : 0);
            out.put(module, f);
        }
        return out;
    }

    boolean can(Map<String, Object> u, String module, String right) {
        return num(map(rightsOf(u).get(module)).get(right), 0) == 1;
    }

    Map<String, Object> period(String id) {
        for (Object o : periods) if (str(map(o).get("id")).equals(id)) return map(o);
        return null;
    }

    String subjectName(String id) {
        for (Object o : subjects) if (str(map(o).get("id")).equals(id)) return str(map(o).get("name"));
        return "";
    }

    /** The user's school (a user without a school_id belongs to the first). */
    Map<String, Object> schoolOf(Map<String, Object> u) {
        return schools.getOrDefault(str(u.get("school_id")), school);
    }

    /** All classes of the user's school as "standard|division", in seed order. */
    List<String> allClasses(Map<String, Object> u) {
        List<String> l = new ArrayList<>();
        for (Object o : classes)
            if (schoolOf(map(o)) == schoolOf(u))
                for (Object d : list(map(o).get("divisions"))) l.add(str(map(o).get("standard")) + "|" + str(d));
        return l;
    }

    /** Classes a user works with: a faculty member's are those of the periods they teach; a student's own. */
    List<String> classesOf(Map<String, Object> u) {
        switch (type(u)) {
            case "faculty": {
                Set<String> s = new LinkedHashSet<>();
                for (String c : allClasses(u))
                    for (Object o : periods)
                        if (str(map(o).get("staff_id")).equals(str(u.get("id"))) && c.equals(str(map(o).get("standard")) + "|" + str(map(o).get("division"))))
                            s.add(c);
                return new ArrayList<>(s);
            }
            case "student":
                return List.of(str(u.get("standard")) + "|" + str(u.get("division")));
            case "parent": {
                List<String> l = new ArrayList<>();
                for (Map<String, Object> c : childrenOf(str(u.get("id")))) l.add(str(c.get("standard")) + "|" + str(c.get("division")));
                return l;
            }
            default:
                return allClasses(u);
        }
    }

    static List<Map<String, Object>> classList(Object v) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : list(v)) {
            if (o instanceof Map) l.add(obj("standard", str(map(o).get("standard")), "division", str(map(o).get("division"))));
            else if (o != null) {
                String[] p = str(o).split("[-|]", 2);
                l.add(obj("standard", p[0].trim(), "division", p.length > 1 ? p[1].trim() : ""));
            }
        }
        return l;
    }

    /** The recipients in the sender's school (the first school's where no sender is named). */
    Set<String> recipients(List<Object> roles, List<Map<String, Object>> cls, Map<String, Object> sender) {
        Set<String> out = recipients(roles, cls);
        Map<String, Object> home = sender == null ? school : schoolOf(sender);
        out.removeIf(id -> schoolOf(users.get(id)) != home);
        return out;
    }

    /**
     * Users reached by roles (student, parent, faculty, staff, admin; "staff" also takes faculty and
     * admin, "all" everyone) within classes ({standard, division}; empty division = whole standard;
     * no classes = whole school). Classes narrow students and parents only.
     */
    Set<String> recipients(List<Object> roles, List<Map<String, Object>> cls) {
        Set<String> out = new LinkedHashSet<>();
        Set<String> rs = new LinkedHashSet<>();
        for (Object r : roles) rs.add(str(r).toLowerCase(Locale.ROOT).trim());
        boolean all = rs.isEmpty() || rs.contains("all");
        for (Map<String, Object> u : users.values()) {
            String t = type(u);
            if (t.equals("student") || t.equals("parent")) {
                if (!(all || rs.contains(t))) continue;
                List<Map<String, Object>> kids = t.equals("student") ? List.of(u) : childrenOf(str(u.get("id")));
                for (Map<String, Object> k : kids) {
                    if (inClasses(k, cls)) {
                        out.add(str(u.get("id")));
                        break;
                    }
                }
            } else if (all || rs.contains(t) || (rs.contains("staff") && isStaffSide(u))) {
                out.add(str(u.get("id")));
            }
        }
        return out;
    }

    static boolean inClasses(Map<String, Object> student, List<Map<String, Object>> cls) {
        if (cls.isEmpty()) return true;
        for (Map<String, Object> c : cls) {
            if (!str(c.get("standard")).equalsIgnoreCase(str(student.get("standard")))) continue;
            String d = str(c.get("division"));
            if (d == null || d.isEmpty() || d.equalsIgnoreCase(str(student.get("division")))) return true;
        }
        return false;
    }

    List<Object> attachmentList(Object ids) {
        List<Object> l = new ArrayList<>();
        for (Object id : list(ids)) {
            Map<String, Object> a = attachments.get(str(id));
            if (a != null) l.add(obj("attachment_id", str(a.get("id")), "file_name", str(a.get("file_name"))));
        }
        return l;
    }

    List<Object> checkAttachments(Object ids) {
        List<Object> l = new ArrayList<>();
        for (Object id : list(ids)) {
            if (!attachments.containsKey(str(id))) throw new Fail("Unknown attachment id " + str(id) + ". Upload the file first.");
            l.add(str(id));
        }
        return l;
    }

    // =================================================================== sign-in

    /** The sign-in reply (login and OTP verification): everything UserAccount keeps. */
    Map<String, Object> session(Map<String, Object> u, String message) {
        Map<String, Object> school = schoolOf(u);
        String token = newToken();
        tokens.put(token, str(u.get("id")));
        Map<String, Object> d = obj(
                "token", token,
                "user_id", str(u.get("id")),
                "master_uid", str(u.get("id")),
                "user_name", str(u.get("user_name")),
                "name", fullName(u),
                "first_name", str(u.get("first_name")),
                "last_name", str(u.get("last_name")),
                "user_type", type(u),
                "email", str(u.get("email")),
                "phone_no", str(u.get("phone_no")),
                "attendance_type", str(school.get("attendance_type")),
                "school_id", str(school.get("id")),
                "school_code", str(school.get("code")),
                "school_name", str(school.get("name")),
                "logo_app", str(school.get("logo_app")),
                "is_school_logo", str(school.get("is_school_logo")),
                "access_rights", rightsWithCounts(u),
                "show_ad_remove_option", num(u.get("show_ad_remove_option"), 0),
                "is_agree", num(u.get("is_agree"), 0));
        if (type(u).equals("parent")) d.put("children", childRows(str(u.get("id"))));
        if (type(u).equals("student")) {
            d.put("standard", str(u.get("standard")));
            d.put("division", str(u.get("division")));
        }
        Server.log("session for " + u.get("user_name") + " (" + type(u) + "): token " + token);
        return ok(message, d);
    }

    Object login(Req r) {
        String name = r.p("username", "user_name", "userName", "login", "email");
        String pass = r.p("password", "pass", "user_password");
        if (name == null || pass == null) throw new Fail("Please enter user name and password");
        Map<String, Object> u = byUserName(name);
        if (u == null || !str(u.get("password")).equals(pass)) throw new Fail("Invalid username or password");
        return session(u, "Login successful");
    }

    Object sendOtp(Req r) {
        String code = r.p("school_code");
        String mobile = r.p("mobile_no", "mobile", "phone_no");
        String who = r.p("user", "user_type");
        if (code == null || mobile == null) throw new Fail("Please enter school code and mobile number");
        if (!code.trim().equalsIgnoreCase(str(school.get("code")))) throw new Fail("Invalid school code");
        String kind = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> found = null;
        for (Map<String, Object> u : users.values()) {
            boolean kindOk = kind.isEmpty() || kind.equals(type(u)) || (kind.equals("staff") && isStaffSide(u));
            if (kindOk && mobile.trim().equals(str(u.get("phone_no")))) {
                found = u;
                break;
            }
        }
        if (found == null) throw new Fail("No " + (who == null ? "user" : who) + " account is registered with this mobile number");
        String otp = String.format("%06d", random.nextInt(1_000_000));
        String token = newToken();
        otps.put(token, obj("user_id", str(found.get("id")), "otp", otp, "mobile_no", mobile.trim(),
                "expires", System.currentTimeMillis() + 10 * 60_000L, "attempts", 0L));
        // The one-time code leaves this server only through this log line; no SMS is sent, so
        // tests read it back through lastOtp or from the log.
        Server.log("OTP for " + mobile.trim() + " (" + found.get("user_name") + "): " + otp + "   [otp token " + token + "]");
        return ok("OTP sent to " + mobile.trim(), obj("token", token, "mobile_no", mobile.trim(), "expires_in", 600));
    }

    Object verifyOtp(Req r) {
        String token = r.p("token", "otp_token");
        String otp = r.p("otp", "code", "sms_code", "verification_code", "login_code");
        Map<String, Object> s = token == null ? null : otps.get(token.trim());
        if (s == null || num(s.get("expires"), 0) < System.currentTimeMillis()) {
            if (token != null) otps.remove(token.trim());
            throw new Fail("OTP has expired. Please request a new one.");
        }
        if (otp == null || !otp.trim().equals(str(s.get("otp")))) {
            long attempts = num(s.get("attempts"), 0) + 1;
            s.put("attempts", attempts);
            if (attempts >= 5) otps.remove(token.trim());
            throw new Fail("Invalid OTP");
        }
        otps.remove(token.trim());
        return session(user(str(s.get("user_id"))), "Login successful");
    }

    /** The OTP last issued for a mobile number (tests; it is also printed to the log). */
    public synchronized String lastOtp(String mobile) {
        String otp = null;
        for (Map<String, Object> s : otps.values()) if (mobile.equals(str(s.get("mobile_no")))) otp = str(s.get("otp"));
        return otp;
    }

    /** The status of a payment order: PENDING, FAILED or UNVERIFIED (tests; none is ever paid). */
    public synchronized String orderStatus(String orderId) {
        return str(map(orders.get(orderId)).get("status"));
    }

    Object forgotPassword(Req r) {
        Map<String, Object> u = byUserName(r.p("username", "user_name", "userName"));
        if (u == null) throw new Fail("No account found for this user name");
        // Nothing is sent to the phone or e-mail; the request only produces this log line,
        // although the reply below says instructions were sent.
        Server.log("password reset requested for " + u.get("user_name") + " (would go to " + u.get("phone_no") + " / " + u.get("email") + ")");
        return ok("Password reset instructions have been sent to the registered mobile number and e-mail", null);
    }

    // =================================================================== school settings, version, agreement

    /** "-1": no limit (current version); "0": too old, must update; else the days left to update. */
    String appLifetime(String versionCode) {
        Map<String, Object> a = map(school.get("android"));
        long code = num(versionCode, -1);
        if (code < 0 || code >= num(a.get("latest_version_code"), 0)) return "-1";
        if (code < num(a.get("minimum_version_code"), 0)) return "0";
        return str(a.get("outdated_lifetime_days"));
    }

    Object schoolInfo(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> school = schoolOf(u);
        Map<String, Object> d = obj(
                "school_id", str(school.get("id")),
                "school_code", str(school.get("code")),
                "school_name", str(school.get("name")),
                "logo_app", str(school.get("logo_app")),
                "is_school_logo", str(school.get("is_school_logo")),
                "attendance_type", str(school.get("attendance_type")),
                "interstitial_idle_duration", num(school.get("interstitial_idle_duration"), 300),
                "show_ad_remove_option", num(u.get("show_ad_remove_option"), 0),
                "max_attachment_limit", num(school.get("max_attachment_limit"), 5),
                "max_attachment_size", num(school.get("max_attachment_size"), 2048),
                "max_video_size", num(school.get("max_video_size"), 10240),
                "rating_interval", num(school.get("rating_interval"), 7),
                "optout_screens", Json.write(list(school.get("optout_screens"))),
                "label", Json.copy(map(school.get("labels"))),
                "app_lifetime", appLifetime(r.p("android_version_code")),
                "sms_announcement", num(school.get("sms_announcement"), 0));
        // Staff and faculty get their access rights again here (LauncherActivity stores this key as access rights).
        if (type(u).equals("faculty") || type(u).equals("staff")) d.put("disable_modules", Json.write(rightsOf(u)));
        String expires = str(school.get("subscription_expires"));
        if (expires != null) {
            long left = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expires, D));
            d.put("munimji_app_validity", left > 7 ? -1 : Math.max(0, left));
        }
        return ok("School information", d);
    }

    Object checkVersion(Req r) {
        Map<String, Object> a = map(school.get("android"));
        long code = num(r.p("android_version_code"), -1);
        long latest = num(a.get("latest_version_code"), 0);
        return ok(code >= latest ? "You are using the latest version" : "A new version is available",
                obj("version", str(a.get("version")),
                        "version_code", latest,
                        "update_details", str(a.get("update_details")),
                        "app_lifetime", appLifetime(r.p("android_version_code")),
                        "update_available", code >= 0 && code < latest ? 1 : 0));
    }

    Object agree(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> target = user(r.p("id", "user_id"));
        if (target == null || !(target == u || type(u).equals("admin"))) target = u;
        target.put("is_agree", 1L);
        target.put("agreed_at", now());
        return ok("Agreement accepted", obj("user_id", str(target.get("id")), "is_agree", 1));
    }

    List<Object> childRows(String parentId) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : childrenOf(parentId))
            l.add(obj("user_id", str(c.get("id")), "first_name", str(c.get("first_name")), "last_name", str(c.get("last_name")),
                    "user_name", str(c.get("user_name")), "standard", str(c.get("standard")), "division", str(c.get("division")),
                    "roll_no", str(c.get("roll_no")), "gr_no", str(c.get("gr_no"))));
        return l;
    }

    Object children(Req r) {
        Map<String, Object> u = auth(r);
        String parentId = idOrToken(r.p("parent_id"));
        if (type(u).equals("parent") && !parentId.equals(str(u.get("id")))) throw new Fail("You can see only your own children");
        if (type(u).equals("student")) throw new Fail("Not allowed");
        Map<String, Object> parent = user(parentId);
        if (parent == null || !type(parent).equals("parent")) throw new Fail("No parent with id " + parentId);
        List<Object> rows = childRows(parentId);
        return ok(rows.isEmpty() ? "No children found" : "Children", rows);
    }

    Object accessRights(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> target = user(idOrToken(r.p("user_id")));
        if (target == null) throw new Fail("No user with id " + r.p("user_id"));
        if (target != u && !type(u).equals("admin")) throw new Fail("You can see only your own access rights");
        return ok("Access rights", rightsWithCounts(target));
    }

    /** The access rights with the dashboard's badges under "counts", which the dashboard reads with them. */
    Map<String, Object> rightsWithCounts(Map<String, Object> u) {
        Map<String, Object> rights = rightsOf(u);
        rights.put("counts", counts(u));
        return rights;
    }

    /** Unread notifications and announcements, unseen homework and today's open to-dos: the dashboard badges. */
    Map<String, Object> counts(Map<String, Object> u) {
        String id = str(u.get("id"));
        long ann = 0, hw = 0, todo = 0;
        for (Object o : announcements)
            if (visibleTo(map(o), u) && !list(map(o).get("seen")).contains(id) && !id.equals(str(map(o).get("sender_id")))) ann++;
        if (type(u).equals("student") || type(u).equals("parent")) {
            List<String> cls = classesOf(u);
            for (Object o : homework)
                if (cls.contains(str(map(o).get("standard")) + "|" + str(map(o).get("division"))) && !list(map(o).get("seen")).contains(id)) hw++;
        }
        for (Object o : todos)
            if (id.equals(str(map(o).get("user_id"))) && today().equals(str(map(o).get("due_date"))) && !"COMPLETED".equalsIgnoreCase(str(map(o).get("status")))) todo++;
        return obj("notifications", notifications.unread(u), "announcements", ann, "assignments", hw, "todo", todo);
    }

    Object registerPush(Req r) {
        Map<String, Object> u;
        try {
            u = auth(r);
        } catch (Fail f) {
            u = user(r.p("user_id"));
            if (u == null) u = byUserName(r.p("user_id"));
            if (u == null) throw f;
        }
        String device = r.p("push_notification_id", "registration_id", "token", "device_token", "fcm_token", "gcm_id", "device_id");
        if (device == null) throw new Fail("No push token in the request");
        List<Object> regs = pushRegistrations.computeIfAbsent(str(u.get("id")), k -> new ArrayList<>());
        regs.remove(device);
        regs.add(device);
        return ok("Device registered for notifications", obj("user_id", str(u.get("id")), "devices", regs.size()));
    }

    Object logout(Req r) {
        Map<String, Object> u = auth(r);
        tokens.remove(r.header("AUTH").trim());
        String device = r.p("push_notification_id", "registration_id", "device_token", "fcm_token", "device_id");
        if (device != null && pushRegistrations.containsKey(str(u.get("id")))) pushRegistrations.get(str(u.get("id"))).remove(device);
        return ok("Logged out successfully", null);
    }

    // =================================================================== payments (orders only)

    Map<String, Object> order(String kind, String customer, String amount, Req r) {
        Map<String, Object> pay = map(school.get("payment"));
        String orderId = "ORD" + newId();
        orders.put(orderId, obj("order_id", orderId, "kind", kind, "customer", customer, "amount", amount,
                "app_name", r.header("app_name"), "staging", r.p("staging"), "status", "PENDING", "created", now()));
        Map<String, Object> d = obj("amount", amount, "order_id", orderId,
                "MID", str(pay.get("MID")), "WEBSITE", str(pay.get("WEBSITE")),
                "PAYTM_INDUSTRY_TYPE", str(pay.get("PAYTM_INDUSTRY_TYPE")), "PAYTM_ENVIRONMENT", str(pay.get("PAYTM_ENVIRONMENT")),
                "CUST_ID", "CUST" + customer);
        // A bare SHA-256 of order id, amount, MID and customer id with no merchant key, so a real
        // payment gateway cannot verify it.
        d.put("CHECKSUMHASH", sha256(orderId + "|" + amount + "|" + d.get("MID") + "|" + d.get("CUST_ID")));
        return d;
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Object renewalOrder(Req r) {
        Map<String, Object> u = auth(r);
        return ok("Renewal details", order("renewal", str(u.get("id")), str(map(school.get("payment")).get("renewal_amount")), r));
    }

    Object prospect(Req r) {
        String first = r.p("student_fname"), phone = r.p("student_phone"), gender = r.p("student_gender");
        if (first == null || phone == null || gender == null) throw new Fail("First name, phone number and gender are required");
        String id = "P" + newId();
        prospects.add(obj("id", id, "first_name", first, "middle_name", r.p("student_mname"), "last_name", r.p("student_lname"),
                "email", r.p("student_email"), "phone", phone, "gender", gender, "created", now()));
        Map<String, Object> d = order("registration", id, str(map(school.get("payment")).get("registration_amount")), r);
        d.put("prospect_id", id);
        return ok("Registration saved. Please complete the payment.", d);
    }

    /** The app reports the gateway's result; the stand-in has no gateway, so no payment is ever confirmed. */
    Object paymentStatus(Req r) {
        String orderId = r.p("order_id");
        Map<String, Object> o = orderId == null ? null : orders.get(orderId.trim());
        if (o == null) throw new Fail("Unknown order " + orderId);
        if (num(r.params.get("payment_success"), 0) != 1) {
            o.put("status", "FAILED");
            throw new Fail("failed", "Payment failed for order " + orderId + ". You can try again.");
        }
        o.put("status", "UNVERIFIED");
        throw new Fail("Payment for order " + orderId + " could not be verified with the payment gateway.");
    }

    // =================================================================== ads

    Map<String, Object> ad(String id) {
        for (Object o : ads) if (str(map(o).get("id")).equals(id)) return map(o);
        return null;
    }

    List<Map<String, Object>> adsOf(String kind, long screen) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : ads) {
            Map<String, Object> a = map(o);
            if (!kind.equals(str(a.get("kind")))) continue;
            List<Object> screens = list(a.get("screens"));
            boolean fits = screens.isEmpty() || screen < 0;
            for (Object s : screens) fits |= num(s, -2) == screen;
            if (fits) l.add(a);
        }
        return l;
    }

    long viewsBy(String userId) {
        long n = 0;
        for (Map<String, Object> v : adViews.values()) if (userId.equals(str(v.get("user_id")))) n++;
        return n;
    }

    /** Whether the account, or its whole school, has the ads removed. */
    boolean adsRemoved(Map<String, Object> u) {
        return num(u.get("ads_removed"), 0) == 1 || num(schoolOf(u).get("ads_removed"), 0) == 1;
    }

    Object bannerAd(Req r) {
        Map<String, Object> u = byToken(r.p("token") != null ? r.p("token") : r.header("AUTH"));
        long screen = num(r.params.get("screen_id"), -1);
        if (adsRemoved(u)) throw new Fail("Ads are removed for this account");
        for (Object s : list(school.get("optout_screens"))) if (num(s, -2) == screen) throw new Fail("No ads on this screen");
        List<Map<String, Object>> l = adsOf("banner", screen);
        // the ads made for this screen come before those for any screen
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> a : l) if (!list(a.get("screens")).isEmpty()) own.add(a);
        if (!own.isEmpty()) l = own;
        if (l.isEmpty()) throw new Fail("No ad available");
        Map<String, Object> a = l.get((int) (viewsBy(str(u.get("id"))) % l.size()));
        String viewId = newId();
        adViews.put(viewId, obj("id", viewId, "ad_id", str(a.get("id")), "user_id", str(u.get("id")), "screen_id", screen,
                "shown", now(), "clicked", 0L, "state", "shown"));
        return ok("Ad", obj("html", str(a.get("html")), "adId", str(a.get("id")), "adViewId", viewId,
                "ad_type", str(a.get("ad_type")), "first_name", str(u.get("first_name")), "last_name", str(u.get("last_name")),
                "phone_no", str(u.get("phone_no")), "email", str(u.get("email"))));
    }

    Object clickAd(Req r) {
        Map<String, Object> u = byToken(r.p("token") != null ? r.p("token") : r.header("AUTH"));
        Map<String, Object> v = adViews.get(r.p("ad_view_id"));
        if (v == null || !str(v.get("ad_id")).equals(r.p("ad_id")) || !str(v.get("user_id")).equals(str(u.get("id"))))
            throw new Fail("Unknown ad view");
        v.put("clicked", num(v.get("clicked"), 0) + 1);
        v.put("state", "clicked");
        return ok("Click recorded", obj("ad_id", str(v.get("ad_id")), "clicks", v.get("clicked")));
    }

    Object adViewState(Req r) {
        Map<String, Object> u = byToken(r.header("AUTH") != null ? r.header("AUTH") : r.p("token"));
        String viewId = r.p("ad_view_id", "view_id");
        Map<String, Object> v = viewId == null ? null : adViews.get(viewId);
        if (v == null) {
            String adId = r.p("ad_id", "id", "ad_content_id");
            if (adId == null || ad(adId) == null) throw new Fail("Unknown ad");
            viewId = newId();
            v = obj("id", viewId, "ad_id", adId, "user_id", str(u.get("id")), "screen_id", -1L, "shown", now(), "clicked", 0L);
            adViews.put(viewId, v);
        }
        v.put("state", r.p("state", "status") == null ? "viewed" : r.p("state", "status"));
        return ok("Ad view updated", obj("ad_view_id", viewId));
    }

    Object interstitialAd(Req r) {
        Map<String, Object> u = auth(r);
        if (adsRemoved(u)) throw new Fail("Ads are removed for this account");
        List<Map<String, Object>> l = adsOf("interstitial", -1);
        if (l.isEmpty()) throw new Fail("No ad available");
        Map<String, Object> a = l.get((int) (viewsBy(str(u.get("id"))) % l.size()));
        String viewId = newId();
        adViews.put(viewId, obj("id", viewId, "ad_id", str(a.get("id")), "user_id", str(u.get("id")), "screen_id", -1L, "shown", now(), "clicked", 0L));
        String host = r.host == null ? "127.0.0.1" : r.host;
        return ok("Ad", obj("id", num(a.get("id"), 0), "ad_view_id", viewId,
                "redirect_type", num(a.get("redirect_type"), 1), "redirect_data", str(a.get("redirect_data")),
                "inquiry_name", fullName(u), "inquiry_phone", str(u.get("phone_no")), "inquiry_email", str(u.get("email")),
                "load_url", "https://" + host + "/V2.16.1/adpage/" + str(a.get("id")),
                "can_skip_after_duration", num(a.get("can_skip_after_duration"), -1),
                "auto_hide_duration", num(a.get("auto_hide_duration"), 30),
                "interstitial_idle_duration", num(school.get("interstitial_idle_duration"), 300)));
    }

    Object adPage(Req r) {
        Map<String, Object> a = ad(r.p("ad_id"));
        if (a == null) return new Raw(404, "text/html; charset=utf-8", "<html><body>No such ad</body></html>");
        return new Raw(200, "text/html; charset=utf-8", str(a.get("html")));
    }

    Object adInquiry(Req r) {
        Map<String, Object> u = r.p("token") == null ? null : byToken(r.p("token"));
        Map<String, Object> a = ad(r.p("ad_id"));
        if (a == null) throw new Fail("Unknown ad");
        String name = r.p("name"), phone = r.p("phone", "phone_no");
        if (name == null || phone == null) throw new Fail("Please enter your name and contact number");
        inquiries.add(obj("ad_id", str(a.get("id")), "user_id", u == null ? null : str(u.get("id")), "name", name,
                "phone", phone, "email", r.p("email"), "created", now()));
        return ok("Thank you! Your inquiry has been sent to " + str(a.get("advertiser")) + ".", null);
    }

    // =================================================================== classes and users

    Object standards(Req r) {
        Map<String, Object> u = auth(r);
        Set<String> s = new LinkedHashSet<>();
        for (String c : classesOf(u)) s.add(c.split("\\|")[0]);
        return new ArrayList<Object>(s);
    }

    Object divisions(Req r) {
        Map<String, Object> u = auth(r);
        String std = r.p("standard");
        List<Object> l = new ArrayList<>();
        for (String c : classesOf(u)) {
            String[] p = c.split("\\|");
            if (std != null && p[0].equalsIgnoreCase(std.trim())) l.add(p[1]);
        }
        return l;
    }

    static boolean nameMatches(Map<String, Object> u, String term) {
        if (term == null || term.isEmpty()) return true;
        String t = term.toLowerCase(Locale.ROOT);
        return fullName(u).toLowerCase(Locale.ROOT).contains(t) || str(u.get("user_name")).toLowerCase(Locale.ROOT).contains(t);
    }

    Object searchUsers(Req r) {
        Map<String, Object> u = auth(r);
        if (!isStaffSide(u)) throw new Fail("Not allowed");
        String term = r.p("term");
        if (term != null) term = URLDecoder.decode(term, StandardCharsets.UTF_8).trim();
        String std = r.p("standard"), div = r.p("division");
        String kind = r.p("user") == null ? "student" : r.p("user").toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (kind.equals("student")) {
            if (term == null && std == null && div == null) throw new Fail("Please select a class or enter a name");
            List<String> mine = classesOf(u);
            for (Map<String, Object> s : users.values()) {
                if (!type(s).equals("student")) continue;
                if (!mine.contains(str(s.get("standard")) + "|" + str(s.get("division")))) continue;
                if (std != null && !std.equalsIgnoreCase(str(s.get("standard")))) continue;
                if (div != null && !div.equalsIgnoreCase(str(s.get("division")))) continue;
                if (!nameMatches(s, term)) continue;
                out.add(obj("student_uid", str(s.get("id")), "parent_uid", str(s.get("parent_id")),
                        "user_id", str(s.get("id")), "user_name", str(s.get("user_name")),
                        "first_name", str(s.get("first_name")), "last_name", str(s.get("last_name")),
                        "rollNumber", str(s.get("roll_no")), "gr_no", str(s.get("gr_no")),
                        "classes", List.of(obj("standard", str(s.get("standard")), "division", str(s.get("division"))))));
            }
            if (out.isEmpty()) throw new Fail("No student found");
        } else {
            if (term == null) throw new Fail("Please enter a name to search");
            for (Map<String, Object> s : users.values()) {
                if (!isStaffSide(s) || !nameMatches(s, term)) continue;
                out.add(obj("user_id", str(s.get("id")), "first_name", str(s.get("first_name")), "last_name", str(s.get("last_name")),
                        "phone_no", str(s.get("phone_no")), "user_type", type(s)));
            }
            if (out.isEmpty()) throw new Fail("No staff member found");
        }
        return ok(out.size() + " found", out);
    }

    static String text(Map<String, Object> u, String key) {
        return u.get(key) == null ? "" : str(u.get(key));
    }

    /**
     * Students by standard, division and first name (any of them), by user_id or by parent_id: staff
     * find those of the classes they work with, a parent their children, a student themself.
     */
    Object searchStudents(Req r) {
        Map<String, Object> u = auth(r);
        String term = r.p("first_name");
        if (term != null) term = URLDecoder.decode(term, StandardCharsets.UTF_8).trim();
        String std = r.p("standard"), div = r.p("division"), id = idOrToken(r.p("user_id")), parent = r.p("parent_id");
        List<String> mine = classesOf(u);
        boolean family = type(u).equals("parent") || type(u).equals("student");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : users.values()) {
            if (!type(s).equals("student")) continue;
            String sid = str(s.get("id"));
            if (family ? !(sid.equals(str(u.get("id"))) || str(u.get("id")).equals(str(s.get("parent_id"))))
                    : !mine.contains(str(s.get("standard")) + "|" + str(s.get("division")))) continue;
            if ((std != null && !std.equalsIgnoreCase(str(s.get("standard")))) || (div != null && !div.equalsIgnoreCase(str(s.get("division"))))
                    || (id != null && !id.equals(sid)) || (parent != null && !parent.trim().equals(str(s.get("parent_id"))))
                    || !nameMatches(s, term)) continue;
            Map<String, Object> p = user(str(s.get("parent_id")));
            out.add(obj("user_id", sid, "first_name", str(s.get("first_name")), "last_name", text(s, "last_name"),
                    "user_name", str(s.get("user_name")), "rollNumber", text(s, "roll_no"), "gr_number", text(s, "gr_no"),
                    "standard", str(s.get("standard")), "division", str(s.get("division")),
                    "classes", List.of(obj("standard", str(s.get("standard")), "division", str(s.get("division")))),
                    "status", String.valueOf(num(s.get("is_active"), 1)), "email", text(s, "email"), "address_line_1", text(s, "address"),
                    "phone_no", text(s, "phone_no"), "admission_date", text(s, "admission_date"), "birth_date", text(s, "birth_date"),
                    "parent_name", p == null ? "" : fullName(p), "gender", text(s, "gender"),
                    "is_active", String.valueOf(num(s.get("is_active"), 1)), "emergency_phone_no", text(s, "emergency_phone_no"),
                    "parent_email", p == null ? "" : text(p, "email"), "permanent_address1", p == null ? "" : text(p, "address"),
                    "parent_phone_no", p == null ? "" : text(p, "phone_no"), "parent_emergency_phone_no", p == null ? "" : text(p, "emergency_phone_no")));
        }
        if (out.isEmpty()) throw new Fail("No student found");
        return ok(out.size() + " found", out);
    }

    // =================================================================== uploads

    Object upload(Req r) {
        Map<String, Object> u = auth(r);
        if (r.files.isEmpty()) throw new Fail("No file in the request");
        Part f = r.files.get(0);
        String name = f.fileName == null || f.fileName.isEmpty() ? "file" : f.fileName;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        boolean image = List.of("jpg", "jpeg", "png", "gif", "webp", "bmp").contains(ext);
        boolean video = List.of("mp4", "3gp", "mkv", "mov", "avi", "webm").contains(ext);
        long limitKb = video ? num(school.get("max_video_size"), 10240) : num(school.get("max_attachment_size"), 2048);
        if (f.data.length > limitKb * 1024) throw new Fail(image ? "Image size is too large." : "File size is too large.");
        String id = newId();
        attachments.put(id, obj("id", id, "file_name", name, "size", (long) f.data.length, "content_type", f.contentType,
                "upload_type", r.p("upload_type"), "owner", str(u.get("id")), "data", f.data, "created", now()));
        String host = r.host == null ? "127.0.0.1" : r.host;
        String url = "https://" + host + "/V2.16.1/files/" + id + "/" + name.replace(" ", "%20");
        Map<String, Object> reply = ok("File uploaded", obj("attachment_id", id, "file_name", name, "size", (long) f.data.length, "url", url));
        reply.put("attachment_id", id);
        reply.put("file_name", name);
        return reply;
    }

    Object download(Req r) {
        Map<String, Object> a = attachments.get(r.p("id"));
        if (a == null) return new Raw(404, "text/plain", "No such file");
        String ct = str(a.get("content_type"));
        return new Raw(200, ct == null || ct.isEmpty() ? "application/octet-stream" : ct, (byte[]) a.get("data"));
    }

    // =================================================================== announcements

    Map<String, Object> announcement(String id) {
        for (Object o : announcements) if (str(map(o).get("id")).equals(id)) return map(o);
        return null;
    }

    boolean published(Map<String, Object> a) {
        return !"0".equals(str(a.get("is_published"))) && str(a.get("date")).compareTo(now()) <= 0;
    }

    boolean visibleTo(Map<String, Object> a, Map<String, Object> u) {
        String id = str(u.get("id"));
        if (type(u).equals("admin") || id.equals(str(a.get("sender_id")))) return true;
        return published(a) && list(a.get("recipients")).contains(id);
    }

    Map<String, Object> requireAnnouncer(Req r) {
        Map<String, Object> u = auth(r);
        if (!isStaffSide(u) || !can(u, "Announcements", "add")) throw new Fail("You have no rights to add an announcement");
        return u;
    }

    Map<String, Object> newAnnouncement(Map<String, Object> u, Req r, Set<String> to, List<Object> roles, List<Map<String, Object>> cls) {
        String title = r.p("announcement_title", "title");
        String details = r.p("announcement_detail", "announcement_details", "details", "description");
        if (title == null || details == null) throw new Fail("Title and description are required");
        if (to.isEmpty()) throw new Fail("No recipients selected");
        String id = newId();
        String date = now();
        String when = r.p("publish_date", "schedule_date", "announcement_date", "date");
        if (normDate(when) != null) {
            String time = r.p("publish_time", "schedule_time", "announcement_time", "time");
            date = normDate(when) + " " + (time == null ? "00:00:00" : (time.trim().length() == 5 ? time.trim() + ":00" : time.trim()));
            if (date.compareTo(now()) < 0) date = now();
        }
        boolean sms = num(r.params.get("send_sms_enable"), 0) == 1;
        Map<String, Object> a = obj("id", id, "title", title, "details", details, "date", date, "sender_id", str(u.get("id")),
                "roles", roles, "classes", cls, "recipients", new ArrayList<Object>(to),
                "attachments", checkAttachments(r.params.get("attachments")),
                "sms_text", sms ? (r.p("send_sms_title", "sms_text") == null ? title : r.p("send_sms_title", "sms_text")) : "",
                "is_published", "1", "seen", new ArrayList<>());
        announcements.add(a);
        if (date.compareTo(now()) <= 0)
            for (String userId : to) notifications.notify(userId, "New announcement: " + title, NotificationsApi.ANNOUNCEMENT, id);
        // The SMS is only logged with its text and recipient count; no message is delivered.
        if (sms) Server.log("SMS for announcement " + id + " would go to " + to.size() + " users: " + a.get("sms_text"));
        return ok(date.compareTo(now()) > 0 ? "Announcement scheduled for " + date : "Announcement published successfully",
                obj("announcement_id", id, "recipients", (long) to.size(), "date", date));
    }

    Object announceToUsers(Req r) {
        Map<String, Object> u = requireAnnouncer(r);
        Set<String> to = new LinkedHashSet<>();
        Set<String> roles = new LinkedHashSet<>();
        for (Object o : list(r.params.get("user_id"))) {
            Map<String, Object> t = user(str(o));
            if (t == null) throw new Fail("No user with id " + str(o));
            to.add(str(t.get("id")));
            roles.add(type(t));
        }
        return newAnnouncement(u, r, to, new ArrayList<>(roles), new ArrayList<>());
    }

    Object announceToGroups(Req r) {
        Map<String, Object> u = requireAnnouncer(r);
        List<Object> roles = list(r.params.containsKey("selected_roles") ? r.params.get("selected_roles")
                : r.params.containsKey("roles") ? r.params.get("roles") : r.params.get("for"));
        Object c = r.params.containsKey("selected_classes") ? r.params.get("selected_classes") : r.params.get("classes");
        List<Map<String, Object>> cls = classList(c);
        if (cls.isEmpty() && r.p("standard") != null) {
            List<Object> divs = list(r.params.get("division"));
            if (divs.isEmpty()) divs.add("");
            for (Object d : divs) cls.add(obj("standard", r.p("standard"), "division", str(d)));
        }
        if (type(u).equals("faculty")) {
            // a teacher reaches only the classes they teach; a standard without a division means their divisions of it
            if (cls.isEmpty()) throw new Fail("Please select the classes");
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> k : cls) {
                boolean any = false;
                for (String mc : classesOf(u)) {
                    String[] sd = mc.split("\\|");
                    String d = str(k.get("division"));
                    if (sd[0].equalsIgnoreCase(str(k.get("standard"))) && (d == null || d.isEmpty() || sd[1].equalsIgnoreCase(d))) {
                        mine.add(obj("standard", sd[0], "division", sd[1]));
                        any = true;
                    }
                }
                if (!any) throw new Fail("You do not teach " + k.get("standard") + (str(k.get("division")) == null || str(k.get("division")).isEmpty() ? "" : "-" + k.get("division")));
            }
            cls = mine;
        }
        return newAnnouncement(u, r, recipients(roles, cls, u), roles, cls);
    }

    Object updateAnnouncement(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> a = announcement(r.p("id"));
        if (a == null) throw new Fail("No announcement with id " + r.p("id"));
        if (!str(u.get("id")).equals(str(a.get("sender_id"))) && !(type(u).equals("admin") && can(u, "Announcements", "edit")))
            throw new Fail("You have no rights to edit this announcement");
        String title = r.p("announcement_title", "title"), details = r.p("announcement_detail", "announcement_details", "details", "description");
        if (title != null) a.put("title", title);
        if (details != null) a.put("details", details);
        if (r.params.containsKey("attachments")) a.put("attachments", checkAttachments(r.params.get("attachments")));
        return ok("Announcement updated successfully", obj("announcement_id", str(a.get("id"))));
    }

    Object listAnnouncements(Req r) {
        Map<String, Object> u = auth(r);
        String title = r.p("title"), from = normDate(r.p("start_date")), to = normDate(r.p("end_date")), by = r.p("created_by");
        String forType = r.p("for") == null ? "ALL" : r.p("for").trim().toUpperCase(Locale.ROOT);
        long page = Math.max(1, num(r.params.get("page_no"), 1));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : announcements) {
            Map<String, Object> a = map(o);
            if (!visibleTo(a, u)) continue;
            String day = str(a.get("date")).substring(0, 10);
            if (title != null && !str(a.get("title")).toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT))) continue;
            if (from != null && day.compareTo(from) < 0) continue;
            if (to != null && day.compareTo(to) > 0) continue;
            if (by != null && !by.equals(str(a.get("sender_id")))) continue;
            if (!forType.equals("ALL") && !reaches(a, forType.toLowerCase(Locale.ROOT))) continue;
            hits.add(a);
        }
        hits.sort(Comparator.comparing((Map<String, Object> a) -> str(a.get("date"))).thenComparing(a -> num(a.get("id"), 0)).reversed());
        List<Object> rows = new ArrayList<>();
        for (int i = (int) ((page - 1) * PAGE); i < Math.min(hits.size(), page * PAGE); i++) {
            Map<String, Object> a = hits.get(i);
            Map<String, Object> s = user(str(a.get("sender_id")));
            rows.add(obj("id", num(a.get("id"), 0), "title", str(a.get("title")), "ann_date", str(a.get("date")),
                    "type", (long) Math.max(0, SENDER_TYPES.indexOf(senderType(a))),
                    "target", a.containsKey("target") ? str(a.get("target")) : str(a.get("id")), "ann_is_published", published(a) ? "1" : "0",
                    "is_ad", 0L, "ad_image", "", "ad_description", "", "sent_by", s == null ? "School" : fullName(s)));
        }
        return ok(rows.isEmpty() ? (page == 1 ? "No announcements found" : "No more announcements") : "Announcements", rows);
    }

    /** The kind of an announcement (a SENDER_TYPES name): a seeded birthday's own, else its sender's role. */
    String senderType(Map<String, Object> a) {
        Map<String, Object> s = user(str(a.get("sender_id")));
        return a.containsKey("kind") ? str(a.get("kind")) : s == null ? "system" : type(s);
    }

    Object deleteAnnouncements(Req r) {
        Map<String, Object> u = auth(r);
        if (!isStaffSide(u) || !can(u, "Announcements", "delete")) throw new Fail("You have no rights to delete announcements");
        List<Map<String, Object>> gone = new ArrayList<>();
        for (Object id : list(r.params.get("announcement_id"))) {
            Map<String, Object> a = announcement(str(id));
            if (a == null) throw new Fail("No announcement with id " + str(id));
            if (!type(u).equals("admin") && !str(u.get("id")).equals(str(a.get("sender_id"))))
                throw new Fail("You can delete only your own announcements");
            gone.add(a);
        }
        if (gone.isEmpty()) throw new Fail("Please select the announcements to delete");
        announcements.removeAll(gone);
        return ok(gone.size() == 1 ? "Announcement deleted successfully" : gone.size() + " announcements deleted successfully", null);
    }

    Object announcementSeenBy(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> a = announcement(r.p("announcement_id"));
        if (a == null || !visibleTo(a, u)) throw new Fail("Announcement not found");
        if (!isStaffSide(u)) throw new Fail("Not allowed");
        return seenBy(list(a.get("seen")), r);
    }

    /**
     * The users of the seen list with the asked role (parent, student or staff), a page at a time:
     * name and mobile number, a student's class and roll number, a parent's children.
     */
    Map<String, Object> seenBy(List<Object> seen, Req r) {
        String role = r.p("role") == null ? "" : r.p("role").trim().toLowerCase(Locale.ROOT);
        if (!List.of("parent", "student", "staff").contains(role)) throw new Fail("Unknown role " + role);
        long page = Math.max(1, num(r.params.get("page"), 1));
        List<Object> rows = new ArrayList<>();
        for (Object id : seen) {
            Map<String, Object> t = user(str(id));
            if (t == null || !(type(t).equals(role) || (role.equals("staff") && isStaffSide(t)))) continue;
            Map<String, Object> row = obj("user_id", str(t.get("id")), "first_name", str(t.get("first_name")),
                    "last_name", str(t.get("last_name")), "phone_no", str(t.get("phone_no")));
            if (role.equals("student")) {
                row.put("standard", str(t.get("standard")));
                row.put("division", str(t.get("division")));
                row.put("rollNumber", str(t.get("roll_no")));
            } else if (role.equals("parent")) {
                List<Object> kids = new ArrayList<>();
                for (Map<String, Object> c : childrenOf(str(t.get("id"))))
                    kids.add(obj("first_name", str(c.get("first_name")), "last_name", str(c.get("last_name")), "rollNumber", str(c.get("roll_no")),
                            "classes", List.of(obj("standard", str(c.get("standard")), "division", str(c.get("division"))))));
                row.put("student", kids);
            }
            rows.add(row);
        }
        int from = (int) Math.min(rows.size(), (page - 1) * PAGE), to = (int) Math.min(rows.size(), page * PAGE);
        if (from == to) throw new Fail(page == 1 ? "Not seen by any " + role + " yet" : "No more records");
        return ok("Seen by", new ArrayList<>(rows.subList(from, to)));
    }

    boolean reaches(Map<String, Object> a, String userType) {
        for (Object id : list(a.get("recipients"))) {
            Map<String, Object> t = user(str(id));
            if (t != null && (type(t).equals(userType) || (userType.equals("staff") && isStaffSide(t)))) return true;
        }
        return false;
    }

    Map<String, Object> roleCounts(List<Object> ids) {
        long p = 0, s = 0, st = 0;
        for (Object id : ids) {
            Map<String, Object> t = user(str(id));
            if (t == null) continue;
            if (type(t).equals("parent")) p++; else if (type(t).equals("student")) s++; else st++;
        }
        return obj("parent", String.valueOf(p), "student", String.valueOf(s), "staff", String.valueOf(st));
    }

    Object announcementDetail(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> a = announcement(r.p("id"));
        if (a == null || !visibleTo(a, u)) throw new Fail("Announcement not found");
        List<Object> seen = list(a.get("seen"));
        String me = str(u.get("id"));
        if (list(a.get("recipients")).contains(me) && !seen.contains(me)) seen.add(me);
        Map<String, Object> s = user(str(a.get("sender_id")));
        List<Object> seenIds = new ArrayList<>(seen);
        seenIds.retainAll(list(a.get("recipients")));
        return ok("Announcement", obj("id", num(a.get("id"), 0), "title", str(a.get("title")),
                "type", senderType(a), "date", str(a.get("date")), "details", str(a.get("details")),
                "attachments", attachmentList(a.get("attachments")),
                "total_user", roleCounts(list(a.get("recipients"))), "seen_user", roleCounts(seenIds),
                "selected_roles", Json.copy(list(a.get("roles"))), "selected_classes", Json.copy(list(a.get("classes"))),
                "sent_by", s == null ? "School" : fullName(s), "sms_text", str(a.get("sms_text")),
                "is_published", published(a) ? "1" : "0"));
    }

    Object announcementCreators(Req r) {
        auth(r);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : users.values())
            if (isStaffSide(s)) rows.add(obj("user_id", str(s.get("id")), "staff_name", fullName(s), "user_type", type(s)));
        return ok("Staff", rows);
    }

    // =================================================================== homework

    Map<String, Object> homeworkRow(Map<String, Object> h) {
        Map<String, Object> p = period(str(h.get("period_id")));
        Map<String, Object> staff = user(str(h.get("staff_id")));
        String std = str(h.get("standard")), div = str(h.get("division"));
        long students = 0, seenStudents = 0, seenParents = 0;
        Set<String> parents = new LinkedHashSet<>();
        for (Map<String, Object> s : users.values()) {
            if (!type(s).equals("student") || !std.equals(str(s.get("standard"))) || !div.equals(str(s.get("division")))) continue;
            students++;
            if (s.get("parent_id") != null) parents.add(str(s.get("parent_id")));
        }
        for (Object id : list(h.get("seen"))) {
            Map<String, Object> t = user(str(id));
            if (t == null) continue;
            if (type(t).equals("student")) seenStudents++;
            if (type(t).equals("parent") && parents.contains(str(t.get("id")))) seenParents++;
        }
        return obj("homework_id", str(h.get("id")), "period_id", str(h.get("period_id")),
                "subject_name", subjectName(str(h.get("subject_id"))), "classwork", str(h.get("classwork")),
                "homework", str(h.get("homework")), "date", str(h.get("date")),
                "start_time", p == null ? "" : str(p.get("start_time")), "end_time", p == null ? "" : str(p.get("end_time")),
                "due_date", str(h.get("due_date")), "staff_name", staff == null ? "" : fullName(staff),
                "standard", std, "division", div, "attachments", attachmentList(h.get("attachments")),
                "total", obj("student", String.valueOf(students), "parent", String.valueOf(parents.size())),
                "seen", obj("student", String.valueOf(seenStudents), "parent", String.valueOf(seenParents)));
    }

    Object listHomework(Req r, boolean staffList) {
        Map<String, Object> u = auth(r);
        List<String> cls;
        if (staffList) {
            if (!isStaffSide(u)) throw new Fail("Not allowed");
            cls = new ArrayList<>(classesOf(u));
            String std = r.p("standard"), div = r.p("division");
            cls.removeIf(c -> (std != null && !c.split("\\|")[0].equalsIgnoreCase(std)) || (div != null && !c.split("\\|")[1].equalsIgnoreCase(div)));
        } else {
            Map<String, Object> student = type(u).equals("student") ? u : user(r.p("student_id"));
            if (type(u).equals("student") && r.p("student_id") != null && !r.p("student_id").equals(str(u.get("id")))) throw new Fail("Not allowed");
            if (student == null || !type(student).equals("student")) throw new Fail("Please select a student");
            if (type(u).equals("parent") && !str(u.get("id")).equals(str(student.get("parent_id")))) throw new Fail("Not your child");
            cls = List.of(str(student.get("standard")) + "|" + str(student.get("division")));
        }
        String date = normDate(r.p("date")), faculty = r.p("faculty_id"), subject = r.p("subject_id");
        long page = Math.max(1, num(r.params.get("page_no"), 1));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : homework) {
            Map<String, Object> h = map(o);
            if (!cls.contains(str(h.get("standard")) + "|" + str(h.get("division")))) continue;
            if (date != null && !date.equals(str(h.get("date")))) continue;
            if (faculty != null && !faculty.equals(str(h.get("staff_id")))) continue;
            if (subject != null && !subject.equals(str(h.get("subject_id")))) continue;
            hits.add(h);
        }
        hits.sort(Comparator.comparing((Map<String, Object> h) -> str(h.get("date"))).reversed()
                .thenComparing(h -> { Map<String, Object> p = period(str(h.get("period_id"))); return p == null ? "" : str(p.get("start_time")); }));
        List<Object> rows = new ArrayList<>();
        for (int i = (int) ((page - 1) * PAGE); i < Math.min(hits.size(), page * PAGE); i++) {
            Map<String, Object> h = hits.get(i);
            if (!staffList) {
                List<Object> seen = list(h.get("seen"));
                if (!seen.contains(str(u.get("id")))) seen.add(str(u.get("id")));
            }
            rows.add(homeworkRow(h));
        }
        return ok(rows.isEmpty() ? (page == 1 ? "No homework found" : "No more homework") : "Homework", rows);
    }

    List<Map<String, Object>> periodsOf(String std, String div) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : periods) {
            Map<String, Object> p = map(o);
            if ((std == null || std.equalsIgnoreCase(str(p.get("standard")))) && (div == null || div.equalsIgnoreCase(str(p.get("division"))))) l.add(p);
        }
        return l;
    }

    Object homeworkFaculties(Req r) {
        Map<String, Object> u = auth(r);
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> p : periodsOf(r.p("standard"), r.p("division"))) ids.add(str(p.get("staff_id")));
        if (type(u).equals("faculty")) ids.retainAll(Set.of(str(u.get("id"))));
        List<Object> rows = new ArrayList<>();
        for (String id : ids) if (user(id) != null) rows.add(obj("staff_id", id, "staff_name", fullName(user(id))));
        if (rows.isEmpty()) throw new Fail("No faculty found");
        return ok("Faculty", rows);
    }

    Object homeworkSubjects(Req r) {
        Map<String, Object> u = auth(r);
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> p : periodsOf(r.p("standard"), r.p("division")))
            if (!type(u).equals("faculty") || str(u.get("id")).equals(str(p.get("staff_id")))) ids.add(str(p.get("subject_id")));
        List<Object> rows = new ArrayList<>();
        for (String id : ids) rows.add(obj("subject_id", id, "subject_name", subjectName(id)));
        if (rows.isEmpty()) throw new Fail("No subject found");
        return ok("Subjects", rows);
    }

    void fillHomework(Map<String, Object> h, Req r) {
        String hw = r.p("homework", "homework_details", "homework_text");
        String cw = r.p("classwork", "classwork_details", "classwork_text");
        if (hw != null || r.params.containsKey("homework")) h.put("homework", hw == null ? "" : hw);
        if (cw != null || r.params.containsKey("classwork")) h.put("classwork", cw == null ? "" : cw);
        String due = normDate(r.p("due_date"));
        if (due != null) h.put("due_date", due);
        String date = normDate(r.p("date", "period_date", "homework_date"));
        if (date != null) h.put("date", date);
        if (r.params.containsKey("attachments")) h.put("attachments", checkAttachments(r.params.get("attachments")));
    }

    Object addHomework(Req r) {
        Map<String, Object> u = auth(r);
        if (!isStaffSide(u) || !can(u, "Assignment", "add")) throw new Fail("You have no rights to add homework");
        Map<String, Object> p = period(r.p("period_id"));
        if (p == null) {
            // without a period: the first period of that subject in that class
            for (Map<String, Object> q : periodsOf(r.p("standard"), r.p("division")))
                if (str(q.get("subject_id")).equals(r.p("subject_id"))) { p = q; break; }
        }
        if (p == null) throw new Fail("Please select the period (or standard, division and subject)");
        if (type(u).equals("faculty") && !str(p.get("staff_id")).equals(str(u.get("id")))) throw new Fail("You do not teach this period");
        Map<String, Object> h = obj("id", newId(), "period_id", str(p.get("id")), "standard", str(p.get("standard")),
                "division", str(p.get("division")), "subject_id", str(p.get("subject_id")), "staff_id", str(u.get("id")),
                "date", today(), "homework", "", "classwork", "", "due_date", "", "attachments", new ArrayList<>(), "seen", new ArrayList<>());
        fillHomework(h, r);
        if (str(h.get("homework")).trim().isEmpty() && str(h.get("classwork")).trim().isEmpty()) throw new Fail("Please enter the homework or the classwork");
        for (Object o : homework) {
            Map<String, Object> old = map(o);
            if (str(old.get("period_id")).equals(str(h.get("period_id"))) && str(old.get("date")).equals(str(h.get("date"))))
                throw new Fail("Homework for this period and date already exists (homework_id " + old.get("id") + ")");
        }
        if (str(h.get("due_date")).isEmpty()) h.put("due_date", LocalDate.parse(str(h.get("date")), D).plusDays(1).format(D));
        homework.add(h);
        String work = str(h.get("homework")).trim().isEmpty() ? str(h.get("classwork")) : str(h.get("homework"));
        for (Object o : users.values())
            if (type(map(o)).equals("student") && (str(h.get("standard")) + "|" + str(h.get("division"))).equals(classesOf(map(o)).get(0)))
                notifications.notifyFamily(map(o), "New homework in " + subjectName(str(h.get("subject_id"))) + ": " + work, NotificationsApi.ANNOUNCEMENT, "");
        return ok("Homework added successfully", obj("homework_id", str(h.get("id"))));
    }

    Map<String, Object> ownHomework(Req r, String right) {
        Map<String, Object> u = auth(r);
        Map<String, Object> h = null;
        for (Object o : homework) if (str(map(o).get("id")).equals(r.p("homework_id"))) h = map(o);
        if (h == null) throw new Fail("No homework with id " + r.p("homework_id"));
        if (!isStaffSide(u) || !can(u, "Assignment", right) || (!type(u).equals("admin") && !str(u.get("id")).equals(str(h.get("staff_id")))))
            throw new Fail("You have no rights to " + right + " this homework");
        return h;
    }

    Object updateHomework(Req r) {
        Map<String, Object> h = ownHomework(r, "edit");
        fillHomework(h, r);
        return ok("Homework updated successfully", obj("homework_id", str(h.get("id"))));
    }

    Object deleteHomework(Req r) {
        Map<String, Object> h = ownHomework(r, "delete");
        homework.remove(h);
        return ok("Homework deleted successfully", null);
    }

    Object homeworkSeenBy(Req r) {
        Map<String, Object> u = auth(r);
        Map<String, Object> h = null;
        for (Object o : homework) if (str(map(o).get("id")).equals(r.p("homework_id"))) h = map(o);
        if (h == null || !isStaffSide(u) || !classesOf(u).contains(str(h.get("standard")) + "|" + str(h.get("division"))))
            throw new Fail("Homework not found");
        return seenBy(list(h.get("seen")), r);
    }

    // =================================================================== to-do

    Object todoList(Req r) {
        Map<String, Object> u = auth(r);
        String day = normDate(r.p("reminder_date"));
        if (day == null) day = today();
        List<Object> all = new ArrayList<>(), due = new ArrayList<>();
        for (Object o : todos) {
            Map<String, Object> t = map(o);
            if (!str(u.get("id")).equals(str(t.get("user_id")))) continue;
            Map<String, Object> row = obj("id", str(t.get("id")), "subject", str(t.get("subject")), "status", str(t.get("status")), "due_date", str(t.get("due_date")));
            all.add(row);
            if (day.equals(str(t.get("due_date"))) && !"COMPLETED".equalsIgnoreCase(str(t.get("status")))) due.add(row);
        }
        all.sort(Comparator.comparing(o -> str(map(o).get("due_date"))));
        Map<String, Object> reply = ok(all.isEmpty() ? "No to-do items" : "To-do list", all);
        reply.put("count", String.valueOf(due.size()));
        reply.put("reminder_data", due);
        return reply;
    }

    Object addTodo(Req r) {
        Map<String, Object> u = auth(r);
        String subject = r.p("subject", "title");
        String due = normDate(r.p("due_date"));
        if (subject == null) throw new Fail("Please enter the title");
        if (due == null) throw new Fail("Please select a valid due date");
        String status = r.p("status") == null ? "TODO" : r.p("status").toUpperCase(Locale.ROOT);
        Map<String, Object> t = obj("id", newId(), "user_id", str(u.get("id")), "subject", subject, "due_date", due, "status", status);
        todos.add(t);
        return ok("To-do added successfully", obj("id", str(t.get("id"))));
    }

    /** The caller's own to-dos named in "id" (one id, or several joined with commas); an id of another's fails. */
    List<Map<String, Object>> ownTodos(Map<String, Object> u, String ids) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            Map<String, Object> found = null;
            for (Object o : todos)
                if (id.trim().equals(str(map(o).get("id"))) && str(u.get("id")).equals(str(map(o).get("user_id")))) found = map(o);
            if (found == null) throw new Fail("No to-do with id " + id.trim());
            mine.add(found);
        }
        return mine;
    }

    static String todoStatus(String status) {
        String s = status == null ? "" : status.toUpperCase(Locale.ROOT);
        if (!List.of("TODO", "INPROCESS", "COMPLETED").contains(s)) throw new Fail("A to-do's status is TODO, INPROCESS or COMPLETED");
        return s;
    }

    Object updateTodo(Req r) {
        Map<String, Object> t = ownTodos(auth(r), r.p("id")).get(0);
        String subject = r.p("subject", "title"), due = normDate(r.p("due_date"));
        if (subject == null) throw new Fail("Please enter the title");
        if (due == null) throw new Fail("Please select a valid due date");
        t.putAll(obj("subject", subject, "due_date", due, "status", r.p("status") == null ? str(t.get("status")) : todoStatus(r.p("status"))));
        return ok("To-do updated successfully", null);
    }

    Object todoStatus(Req r) {
        String status = todoStatus(r.p("status"));
        for (Map<String, Object> t : ownTodos(auth(r), r.p("id"))) t.put("status", status);
        return ok("To-do updated successfully", null);
    }

    Object deleteTodos(Req r) {
        todos.removeAll(ownTodos(auth(r), r.p("id")));
        return ok("To-do deleted successfully", null);
    }
}
