package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Each user's notifications: the modules add them with notify(...), and the notification list
 * (getMsgNotificationInfiniteAd) reads them, newest first, a page at a time.
 */
final class NotificationsApi {

    /** The "type" that NotificationListFragment opens the student's fees for (target = student id). */
    static final int FEES = 4;

    private final Api api;
    private final List<Map<String, Object>> notifications = new ArrayList<>();

    NotificationsApi(Api api) {
        this.api = api;
    }

    void register() {
        api.route("GET", "getnotificationinfinitead", this::list);
    }

    void notify(String userId, String title, int type, String target) {
        notifications.add(obj("id", Long.parseLong(api.newId()), "user_id", userId, "title", title, "notif_date", Api.now(),
                "is_ad", 0L, "type", (long) type, "target", target, "notif_is_read", "0"));
    }

    Object list(Req r) {
        Map<String, Object> u = api.auth(r);
        long page = Math.max(1, num(r.p("page_no"), 1));
        List<Object> mine = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Map<String, Object> n = notifications.get(i);
            if (str(u.get("id")).equals(str(n.get("user_id")))) mine.add(Json.copy(n));
        }
        int from = (int) Math.min(mine.size(), (page - 1) * Api.PAGE);
        List<Object> rows = mine.subList(from, (int) Math.min(mine.size(), from + Api.PAGE));
        if (rows.isEmpty()) throw new Fail(page == 1 ? "No notifications yet" : "No more notifications");
        return Api.ok(mine.size() + " notifications", new ArrayList<>(rows));
    }
}
