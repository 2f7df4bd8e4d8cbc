package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Each user's notifications: seeded from the "notifications" key of seed.json, and added by the
 * modules with notify(...) as their actions happen. The notification list
 * (getMsgNotificationInfiniteAd) reads them, newest first, a page at a time with one of the
 * list's ads mixed into each page; reading one marks it read and the trash removes the user's own.
 */
final class NotificationsApi {

    /**
     * The "type" that NotificationListFragment opens a screen for, with its target: an
     * announcement (its id), a result (its id), an exam (its id), attendance (a record's id), the
     * fees (the student's id), a placement company (its id) and the syllabus planner (the
     * student's id). The app keeps and shows types 0 to 6 only; the notices that have no screen of
     * their own (homework, leave decisions, quizzes, diary notes) come as announcements with no
     * target, which open the announcement list.
     */
    static final int ANNOUNCEMENT = 0, RESULT = 1, EXAM = 2, ATTENDANCE = 3, FEES = 4, PLACEMENT = 5, SYLLABUS = 6;

    private final Api api;
    private final List<Map<String, Object>> notifications = new ArrayList<>();

    NotificationsApi(Api api) {
        this.api = api;
        for (Object o : Json.list(api.seed.get("notifications"))) {
            Map<String, Object> n = map(o);
            add(str(n.get("user_id")), str(n.get("title")), (int) num(n.get("type"), 0), str(n.get("target")),
                    Api.day(str(n.get("date"))), str(n.get("read")));
        }
    }

    void register() {
        api.route("GET", "getnotificationinfinitead", this::list);
        api.route("GET", "notificationRead", this::read);
    }

    void notify(String userId, String title, int type, String target) {
        add(userId, title, type, target, Api.now(), "0");
    }

    /** A notice that opens no screen of its own (an announcement without a target). */
    void notice(String userId, String title) {
        notify(userId, title, ANNOUNCEMENT, "");
    }

    /** The student and the student's parent get the notification. */
    void notifyFamily(Map<String, Object> student, String title, int type, String target) {
        notify(str(student.get("id")), title, type, target);
        if (student.get("parent_id") != null) notify(str(student.get("parent_id")), title, type, target);
    }

    private void add(String userId, String title, int type, String target, String date, String read) {
        notifications.add(obj("id", Long.parseLong(api.newId()), "user_id", userId, "title", title, "notif_date", date,
                "is_ad", 0L, "type", (long) type, "target", target == null ? "" : target, "notif_is_read", "1".equals(read) ? "1" : "0"));
    }

    List<Map<String, Object>> mine(Map<String, Object> u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : notifications) if (str(u.get("id")).equals(str(n.get("user_id")))) l.add(n);
        l.sort(Comparator.comparing((Map<String, Object> n) -> str(n.get("notif_date"))).thenComparingLong(n -> num(n.get("id"), 0)).reversed());
        return l;
    }

    /** The user's unread notifications: the dashboard's badge. */
    long unread(Map<String, Object> u) {
        long count = 0;
        for (Map<String, Object> n : mine(u)) if ("0".equals(str(n.get("notif_is_read")))) count++;
        return count;
    }

    Object list(Req r) {
        Map<String, Object> u = api.auth(r);
        long page = Math.max(1, num(r.p("page_no"), 1));
        List<Map<String, Object>> mine = mine(u);
        int from = (int) Math.min(mine.size(), (page - 1) * Api.PAGE);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> n : mine.subList(from, (int) Math.min(mine.size(), from + Api.PAGE))) rows.add(Json.copy(n));
        if (rows.isEmpty()) throw new Fail(page == 1 ? "No notifications yet" : "No more notifications");
        List<Map<String, Object>> ads = num(u.get("ads_removed"), 0) == 1 ? new ArrayList<>() : api.adsOf("list", 7);
        for (Object s : Json.list(api.schoolOf(u).get("optout_screens"))) if (num(s, -2) == 7) ads.clear();
        if (!ads.isEmpty()) {
            // one ad a page, after the second notification, in turn
            Map<String, Object> a = ads.get((int) ((page - 1) % ads.size()));
            rows.add(Math.min(2, rows.size()), obj("id", num(a.get("id"), 0), "is_ad", 1L, "type", num(a.get("list_type"), 0),
                    "title", str(a.get("title")), "ad_description", str(a.get("description")), "target", str(a.get("target"))));
        }
        return Api.ok(mine.size() + " notifications", rows);
    }

    Map<String, Object> own(Map<String, Object> u, String id) {
        for (Map<String, Object> n : notifications)
            if (str(n.get("id")).equals(id) && str(u.get("id")).equals(str(n.get("user_id")))) return n;
        return null;
    }

    Object read(Req r) {
        Map<String, Object> n = own(api.auth(r), r.p("id"));
        if (n == null) throw new Fail("No such notification");
        n.put("notif_is_read", "1");
        return Api.ok("Notification read", null);
    }

    /**
     * The trash (shared with the suggestions): removes the user's own notifications among the
     * ids, and those ids from the set; returns how many.
     */
    int delete(Map<String, Object> u, Set<String> ids) {
        int count = 0;
        for (String id : new ArrayList<>(ids)) {
            Map<String, Object> n = own(u, id);
            if (n != null) {
                notifications.remove(n);
                ids.remove(id);
                count++;
            }
        }
        return count;
    }
}
