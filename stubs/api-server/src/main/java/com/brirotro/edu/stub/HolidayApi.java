package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * The school's holidays (one day, "date") and vacations (from "start_date" to "end_date"): everyone
 * with the Holidays view right reads their school's in date order; the add, edit and delete rights
 * change them. A holiday that is published ("is_published" yes) goes to every user of the school as
 * a notification. The timetable shows them on their days (on). Seed key "holidays"; a holiday
 * without a "school_id" is the first school's.
 */
final class HolidayApi {

    /** A notification type that opens no screen (NotificationListFragment knows 0 to 6). */
    static final int NOTICE = 7;

    private final Api api;
    private final List<Object> holidays;

    HolidayApi(Api api) {
        this.api = api;
        holidays = list(api.seed.get("holidays"));
        for (Object o : holidays) {
            for (String key : List.of("date", "start_date", "end_date")) map(o).put(key, Api.day(str(map(o).get(key))));
        }
    }

    void register() {
        api.route("GET", "holidays", this::holidays);
        api.route("POST", "holidays", this::add);
        api.route("PUT", "holidays/{holiday_id}", this::update);
        api.route("DELETE", "holidays/{holiday_id}", this::delete);
    }

    Map<String, Object> allowed(Req r, String right) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Holidays", right)) throw new Fail("You have no rights to " + right + " holidays");
        return u;
    }

    Map<String, Object> holiday(String id) {
        for (Object o : holidays) if (str(map(o).get("id")).equals(id)) return map(o);
        throw new Fail("No holiday with id " + id);
    }

    /** The names of the holidays and vacations of the user's school that the day (yyyy-MM-dd) falls in. */
    List<String> on(String day, Map<String, Object> u) {
        List<String> names = new ArrayList<>();
        for (Object o : holidays) {
            Map<String, Object> h = map(o);
            if (api.schoolOf(h) == api.schoolOf(u) && day.compareTo(str(h.get("start_date"))) >= 0 && day.compareTo(str(h.get("end_date"))) <= 0)
                names.add(str(h.get("holiday_name")));
        }
        return names;
    }

    Object holidays(Req r) {
        Map<String, Object> u = allowed(r, "view");
        List<Object> rows = new ArrayList<>();
        for (Object o : holidays) if (api.schoolOf(map(o)) == api.schoolOf(u)) rows.add(Json.copy(o));
        rows.sort(Comparator.comparing(o -> str(map(o).get("start_date"))));
        return Api.ok(rows.size() + " holidays", rows);
    }

    /** Sets the holiday from the request; a blank name, another type or an end before the start is refused. */
    void fill(Map<String, Object> h, Req r, Map<String, Object> u) {
        String name = r.p("holiday_name");
        String type = r.p("type") == null ? "" : r.p("type").toLowerCase(Locale.ROOT);
        String start = Api.normDate(r.p("start_date", "date"));
        String end = type.equals("holiday") ? start : Api.normDate(r.p("end_date"));
        if (name == null) throw new Fail("Holiday Name cannot be blank!");
        if (!type.equals("holiday") && !type.equals("vacation")) throw new Fail("A holiday's type is holiday or vacation");
        if (start == null || end == null) throw new Fail("Please select the dates");
        if (end.compareTo(start) < 0) throw new Fail("The end date can't be before the start date");
        h.putAll(obj("holiday_name", name.trim(), "type", type, "date", start, "start_date", start, "end_date", end,
                "repeat_annually", num(r.p("repeat_annually"), 0)));
        if ("yes".equalsIgnoreCase(r.p("is_published"))) {
            String when = start.equals(end) ? " on " + start : " from " + start + " to " + end;
            for (Map<String, Object> other : api.users.values())
                if (api.schoolOf(other) == api.schoolOf(u)) api.notifications.notify(str(other.get("id")), name.trim() + when, NOTICE, str(h.get("id")));
        }
    }

    Object add(Req r) {
        Map<String, Object> u = allowed(r, "add");
        Map<String, Object> h = obj("id", api.newId(), "school_id", str(api.schoolOf(u).get("id")));
        fill(h, r, u);
        holidays.add(h);
        return Api.ok(h.get("type").equals("holiday") ? "Holiday added successfully" : "Vacation added successfully", null);
    }

    Object update(Req r) {
        Map<String, Object> u = allowed(r, "edit");
        Map<String, Object> h = holiday(r.p("holiday_id"));
        if (api.schoolOf(h) != api.schoolOf(u)) throw new Fail("No holiday with id " + r.p("holiday_id"));
        Map<String, Object> changed = new LinkedHashMap<>(h);
        fill(changed, r, u);
        h.putAll(changed);
        return Api.ok("Holiday updated successfully", null);
    }

    Object delete(Req r) {
        Map<String, Object> u = allowed(r, "delete"), h = holiday(r.p("holiday_id"));
        if (api.schoolOf(h) != api.schoolOf(u)) throw new Fail("No holiday with id " + r.p("holiday_id"));
        holidays.remove(h);
        return Api.ok("Holiday deleted successfully", null);
    }
}
