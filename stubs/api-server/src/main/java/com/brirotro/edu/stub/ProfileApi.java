package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Part;
import com.brirotro.edu.stub.Server.Raw;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Profiles and the staff directory: a parent's and a staff member's own profile (a student's comes
 * through studentsearch), editing a profile with a new photo (served at
 * uploads/profile_images/USER_NAME.jpg, where the app looks for it), the staff editing a student's,
 * changing the password, the directory of the school's staff, a student's status, one-to-one
 * announcements about a student, and the report of a remove-ads payment (never paid). The details of
 * each seeded user (address, birth date, designation, ...) stand under the "profiles" key of
 * seed.json by user id and join the users.
 */
final class ProfileApi {

    private final Api api;
    /** Profile photos by user name: the file the app uploaded last. */
    private final Map<String, Part> photos = new LinkedHashMap<>();

    ProfileApi(Api api) {
        this.api = api;
        for (Map.Entry<String, Object> e : map(api.seed.get("profiles")).entrySet()) {
            Map<String, Object> u = api.user(e.getKey());
            if (u != null) map(e.getValue()).forEach(u::putIfAbsent);
        }
    }

    void register() {
        api.route("GET", "parent/{user_id}", r -> profile(r, "parent"));
        api.route("GET", "staff/{user_id}", r -> profile(r, "staff"));
        api.route("POST", "editprofile", r -> edit(r, false));
        api.route("POST", "studentUpdateApi", r -> edit(r, true));
        api.route("PUT", "changePassword/{id}", this::changePassword);
        api.route("GET", "getStaffListAPI", this::staffList);
        api.route("POST", "updateStatus", this::studentStatus);
        api.route("POST", "announcementsingle", this::announceToOne);
        api.route("POST", "AdRemoveUpdateTransaction", this::removeAdsPayment);
        api.route("GET", "uploads/profile_images/{name}", this::photo);
    }

    Map<String, Object> target(Req r, String key) {
        Map<String, Object> t = api.user(api.idOrToken(r.p(key)));
        if (t == null) throw new Fail("No user with id " + r.p(key));
        return t;
    }

    /** The profile of a parent or of a staff member (faculty, office staff, admin): their own, or any to an admin. */
    Object profile(Req r, String kind) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> t = target(r, "user_id");
        if (kind.equals("parent") ? !Api.type(t).equals("parent") : !Api.isStaffSide(t)) throw new Fail("No " + kind + " with id " + r.p("user_id"));
        if (t != u && !Api.type(u).equals("admin")) throw new Fail("You can see only your own profile");
        return Api.ok("Profile", List.of(obj("user_id", str(t.get("id")), "user_name", str(t.get("user_name")),
                "first_name", str(t.get("first_name")), "last_name", Api.text(t, "last_name"),
                "email", Api.text(t, "email"), "phone_no", Api.text(t, "phone_no"), "emergency_phone_no", Api.text(t, "emergency_phone_no"),
                "address_line_1", Api.text(t, "address"), "birth_date", Api.text(t, "birth_date"), "gender", Api.text(t, "gender"),
                "designation", Api.text(t, "designation"))));
    }

    /**
     * A profile edit: one's own or one's child's (editprofile), or a student's by the staff with the
     * student edit right (studentUpdateApi, which also takes the gender); a file part is the new photo.
     */
    Object edit(Req r, boolean byStaff) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> t = target(r, "user_id");
        if (byStaff) {
            if (!Api.isStaffSide(u) || !api.can(u, "Student", "edit") || !Api.type(t).equals("student")
                    || !api.classesOf(u).contains(str(t.get("standard")) + "|" + str(t.get("division"))))
                throw new Fail("You have no rights to edit this student's profile");
        } else if (t != u && !str(u.get("id")).equals(str(t.get("parent_id")))) {
            throw new Fail("You can edit only your own profile");
        }
        String phone = r.p("phone_no"), email = r.p("email");
        if (phone == null || email == null) throw new Fail("Phone number and email are required");
        if (phone.trim().isEmpty() && Api.type(t).equals("parent")) throw new Fail("Please enter Phone Number!");
        if (!email.trim().isEmpty() && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter valid Email address!");
        t.put("phone_no", phone.trim());
        t.put("email", email.trim());
        if (r.p("address_line_1") != null) t.put("address", r.p("address_line_1").trim());
        if (byStaff && r.p("gender") != null) t.put("gender", r.p("gender").trim());
        boolean photo = !r.files.isEmpty();
        if (photo) photos.put(str(t.get("user_name")).toLowerCase(Locale.ROOT), r.files.get(0));
        return Api.ok(photo ? "Profile and photo updated successfully" : "Profile updated successfully", obj("user_id", str(t.get("id"))));
    }

    Object photo(Req r) {
        Part p = photos.get(r.p("name").replaceFirst("\\.jpg$", "").toLowerCase(Locale.ROOT));
        if (p == null) return new Raw(404, "text/plain", "No photo");
        return new Raw(200, p.contentType != null && p.contentType.startsWith("image/") ? p.contentType : "image/jpeg", p.data);
    }

    Object changePassword(Req r) {
        Map<String, Object> u = api.auth(r);
        if (target(r, "id") != u) throw new Fail("You can change only your own password");
        String old = r.p("oldpassword"), pass = r.p("password"), again = r.p("retypepassword");
        if (old == null || pass == null || again == null) throw new Fail("Please enter the current and the new password");
        if (!old.equals(str(u.get("password")))) throw new Fail("The current password is wrong");
        if (!pass.equals(again)) throw new Fail("The new password and its confirmation do not match");
        if (pass.length() < 8) throw new Fail("The new password must have at least 8 characters");
        u.put("password", pass);
        return Api.ok("Password changed successfully", null);
    }

    /** The school's staff with their details; a faculty member's classes and subjects are those they teach. */
    Object staffList(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u)) throw new Fail("Not allowed");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : api.users.values()) {
            if (!Api.isStaffSide(s) || api.schoolOf(s) != api.schoolOf(u)) continue;
            List<String> classes = new ArrayList<>();
            Set<String> subjects = new LinkedHashSet<>();
            if (Api.type(s).equals("faculty")) {
                for (String c : api.classesOf(s)) classes.add(c.replace('|', '-'));
                for (Object o : api.periods)
                    if (str(s.get("id")).equals(str(map(o).get("staff_id")))) subjects.add(api.subjectName(str(map(o).get("subject_id"))));
            }
            rows.add(obj("user_id", str(s.get("id")), "user_name", str(s.get("user_name")), "first_name", str(s.get("first_name")),
                    "last_name", Api.text(s, "last_name"), "phone_no", Api.text(s, "phone_no"), "email", Api.text(s, "email"),
                    "degree", Api.text(s, "degree"), "classes", String.join(", ", classes), "subjects", String.join(", ", subjects),
                    "address_line_1", Api.text(s, "address"), "job_type", Api.text(s, "job_type"), "join_date", Api.text(s, "join_date"),
                    "status", num(s.get("is_active"), 1) == 1));
        }
        return Api.ok(rows.size() + " staff", rows);
    }

    /** Activates or deactivates a student (and, when asked, the parent): the student right "all", with a comment. */
    Object studentStatus(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u) || !api.can(u, "Student", "all")) throw new Fail("You have no rights to change a student's status");
        Map<String, Object> t = target(r, "user_id");
        if (!Api.type(t).equals("student")) throw new Fail("No student with id " + r.p("user_id"));
        if (r.p("comment") == null || r.p("comment").trim().isEmpty()) throw new Fail("Comments can't be empty!");
        long active = num(r.params.get("is_active"), -1);
        if (active != 0 && active != 1) throw new Fail("Unknown status " + r.p("is_active"));
        t.put("is_active", active);
        Map<String, Object> parent = api.user(str(t.get("parent_id")));
        if (parent != null && num(r.params.get("parent_status"), 0) == 1) parent.put("is_active", active);
        return Api.ok(Api.fullName(t) + (active == 1 ? " is active again" : " is deactivated"), null);
    }

    /** An announcement about one student to that student, their parent or both (user_type). */
    Object announceToOne(Req r) {
        Map<String, Object> u = api.requireAnnouncer(r);
        Map<String, Object> s = target(r, "user_id");
        if (!Api.type(s).equals("student")) throw new Fail("No student with id " + r.p("user_id"));
        String to = r.p("user_type") == null ? "student" : r.p("user_type").trim().toLowerCase(Locale.ROOT);
        Set<String> ids = new LinkedHashSet<>();
        if (to.equals("student") || to.equals("both")) ids.add(str(s.get("id")));
        if (to.equals("parent") || to.equals("both")) {
            if (api.user(str(s.get("parent_id"))) == null) throw new Fail("This student has no parent account");
            ids.add(str(s.get("parent_id")));
        }
        if (ids.isEmpty()) throw new Fail("Unknown recipient " + to);
        return api.newAnnouncement(u, r, ids, new ArrayList<>(List.of(to.equals("both") ? "all" : to)), new ArrayList<>());
    }

    /** The app reports the result of a remove-ads payment; none is ever confirmed, so the ads stay. */
    Object removeAdsPayment(Req r) {
        Map<String, Object> u = api.auth(r);
        String orderId = r.p("order_id");
        if (orderId == null) throw new Fail("No order id");
        api.orders.putIfAbsent(orderId.trim(), obj("order_id", orderId.trim(), "kind", "remove_ads", "customer", str(u.get("id")),
                "app_name", r.header("app_name"), "status", "PENDING", "created", Api.now()));
        return api.paymentStatus(r);
    }
}
