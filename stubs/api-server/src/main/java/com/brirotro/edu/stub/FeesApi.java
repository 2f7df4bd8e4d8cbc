/*
 * Serves the fee routes from the seed's "fees" structures and payments lists: the constructor
 * rewrites their stored dates through Api.day, so later code compares them as strings and formats
 * them with shown. The student-side handlers first resolve the target through student(), which
 * accepts the student themselves, their parent or a staff member holding that class, each also
 * needing the Fees view right. They then walk installmentsOf, which matches the standard
 * case-insensitively and sorts by due date, and check payment() for each installment to separate
 * paid from due. The order handler sums only the chosen unpaid installments, then stores their ids
 * and the payer on the api order. Both status reports find that order through ownOrder, which
 * requires kind "fees" and the same payer, and nothing in this class ever adds to payments. The
 * staff handlers pass through staff() first, and remind hands each unpaid reminder to
 * notifyFamily.
 */
package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Req;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Fees: each standard's fee structure and installments, the students' payments (seeded; the app
 * never completes one), payment orders and their failure reports, the admin's totals, the dues
 * search and fee reminders (kept as the reminded users' notifications). Seed key "fees".
 */
final class FeesApi {

    /** The app reads and shows fee dates as dd-MM-yyyy. */
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final Api api;
    private final List<Object> structures, payments;

    FeesApi(Api api) {
        this.api = api;
        Map<String, Object> fees = map(api.seed.get("fees"));
        structures = list(fees.get("structures"));
        payments = list(fees.get("payments"));
        for (Object s : structures)
            for (Object i : list(map(s).get("installments"))) map(i).put("due_date", Api.day(str(map(i).get("due_date"))));
        for (Object p : payments) map(p).put("paid_date", Api.day(str(map(p).get("paid_date"))));
    }

    void register() {
        api.route("GET", "getstudentfeesstructureapi/{user_id}", this::details);
        api.route("GET", "getstudentfeesinstallmentsapi/{user_id}", this::installments);
        api.route("POST", "getpayableamount", this::order);
        api.route("POST", "updatetransactionstatus", this::failureReport);
        api.route("POST", "updatepaiddata", this::successReport);
        api.route("GET", "gettotalpaymentapi", this::totals);
        api.route("POST", "getinstallmentsbyclass", this::classInstallments);
        api.route("POST", "studentduedatemissreport", this::dues);
        api.route("POST", "notificationduedatemiss", this::remind);
    }

    // ------------------------------------------------------------------ data

    static String shown(String day) { return LocalDate.parse(day, Api.D).format(SHOWN); }

    static String amount(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }

    /** The installments of the student's standard, by due date. */
    List<Map<String, Object>> installmentsOf(Map<String, Object> student) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object s : structures)
            if (str(map(s).get("standard")).equalsIgnoreCase(str(student.get("standard"))))
                for (Object i : list(map(s).get("installments"))) l.add(map(i));
        l.sort(Comparator.comparing(i -> str(i.get("due_date"))));
        return l;
    }

    Map<String, Object> payment(String studentId, String installmentId) {
        for (Object p : payments)
            if (str(map(p).get("student_id")).equals(studentId) && str(map(p).get("fees_structure_id")).equals(installmentId)) return map(p);
        return null;
    }

    /** The student whose fees the caller asks for: their own, a parent's child, or one of a staff member's classes. */
    Map<String, Object> student(Map<String, Object> u, String id) {
        Map<String, Object> s = api.user(api.idOrToken(id));
        if (s == null || !Api.type(s).equals("student")) throw new Fail("No student with id " + id);
        boolean mine = switch (Api.type(u)) {
            case "student" -> u == s;
            case "parent" -> str(u.get("id")).equals(str(s.get("parent_id")));
            default -> api.classesOf(u).contains(str(s.get("standard")) + "|" + str(s.get("division")));
        };
        if (!mine || !api.can(u, "Fees", "view")) throw new Fail("You have no rights to view the fees of this student");
        return s;
    }

    Map<String, Object> staff(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u) || !api.can(u, "Fees", "view")) throw new Fail("You have no rights to view fees");
        return u;
    }

    // ------------------------------------------------------------------ a student's fees

    Object details(Req r) {
        Map<String, Object> s = student(api.auth(r), r.p("user_id"));
        String id = str(s.get("id"));
        List<Object> payable = new ArrayList<>(), due = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;
        for (Object st : structures) {
            if (!str(map(st).get("standard")).equalsIgnoreCase(str(s.get("standard")))) continue;
            for (Object f : list(map(st).get("payable"))) {
                payable.add(Json.copy(f));
                total = total.add(new BigDecimal(str(map(f).get("fees_total"))));
            }
        }
        for (Map<String, Object> i : installmentsOf(s)) {
            if (payment(id, str(i.get("id"))) != null) paid = paid.add(new BigDecimal(str(i.get("amount"))));
            else due.add(obj("fees_structure_id", str(i.get("id")), "fees_type_name", str(i.get("name")),
                    "due_date", shown(str(i.get("due_date"))), "fees_total", str(i.get("amount"))));
        }
        Map<String, Object> reply = Api.ok("Fees details", obj("student_id", id, "first_name", str(s.get("first_name")),
                "last_name", str(s.get("last_name")), "rollNumber", str(s.get("roll_no")),
                "standard", str(s.get("standard")), "division", str(s.get("division"))));
        reply.put("fees_details", obj("fees_payable", amount(total), "fees_discount", "0", "fees_paid", amount(paid)));
        reply.put("fees_structure", obj("payable", payable, "discount", new ArrayList<>()));
        reply.put("payable_fees", due);
        return reply;
    }

    Object installments(Req r) {
        Map<String, Object> s = student(api.auth(r), r.p("user_id"));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> i : installmentsOf(s)) {
            Map<String, Object> p = payment(str(s.get("id")), str(i.get("id")));
            Map<String, Object> row = obj("fees_structure_id", str(i.get("id")), "fees_type_name", str(i.get("name")),
                    "due_date", shown(str(i.get("due_date"))), "fees_total", str(i.get("amount")), "is_paid", p == null ? 0L : 1L);
            if (p != null) {
                row.put("paid_date", shown(str(p.get("paid_date"))));
                for (String k : List.of("payment_type", "transaction_no", "comment", "receipt_id")) row.put(k, str(p.get(k)));
            }
            rows.add(row);
        }
        if (rows.isEmpty()) throw new Fail("No fee structure has been set for this class");
        return Api.ok(rows.size() + " installments", rows);
    }

    // ------------------------------------------------------------------ paying (never completed here)

    /** An order for the chosen unpaid installments; the amount is the server's sum of them (0: nothing left to pay). */
    Object order(Req r) {
        Map<String, Object> u = api.auth(r);
        Map<String, Object> s = student(u, r.p("student_id"));
        if (!Api.type(u).equals("student") && !Api.type(u).equals("parent")) throw new Fail("Only the student or a parent can pay these fees");
        List<Object> ids = list(r.params.get("fees_structure_id"));
        if (ids.isEmpty()) throw new Fail("Please select the installments to pay");
        BigDecimal sum = BigDecimal.ZERO;
        List<Object> unpaid = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> found = null;
            for (Map<String, Object> i : installmentsOf(s)) if (str(i.get("id")).equals(str(id))) found = i;
            if (found == null) throw new Fail("Unknown installment " + str(id) + " for this student");
            if (payment(str(s.get("id")), str(id)) != null) continue;
            unpaid.add(str(id));
            sum = sum.add(new BigDecimal(str(found.get("amount"))));
        }
        Map<String, Object> d = api.order("fees", str(s.get("id")), amount(sum), r);
        Map<String, Object> o = api.orders.get(str(d.get("order_id")));
        o.put("fees_structure_id", unpaid);
        o.put("payer", str(u.get("id")));
        return Api.ok(unpaid.isEmpty() ? "These installments are already paid" : "Order created", d);
    }

    Map<String, Object> ownOrder(Map<String, Object> u, String orderId) {
        Map<String, Object> o = orderId == null ? null : api.orders.get(orderId.trim());
        if (o == null || !"fees".equals(str(o.get("kind"))) || !str(u.get("id")).equals(str(o.get("payer"))))
            throw new Fail("Unknown order " + orderId);
        return o;
    }

    /** The gateway's failure, as the app reports it: the order is kept as failed and nothing is paid. */
    Object failureReport(Req r) {
        Map<String, Object> o = ownOrder(api.auth(r), r.p("orderid", "ORDERID"));
        o.put("status", "FAILED");
        o.put("respcode", r.p("respcode", "RESPCODE"));
        o.put("reported", Api.now());
        Server.log("fees order " + o.get("order_id") + " failed (response code " + o.get("respcode") + "); installments " + o.get("fees_structure_id") + " stay due");
        return Api.ok("Transaction status updated", obj("order_id", str(o.get("order_id")), "status", "FAILED"));
    }

    /** There is no gateway here to confirm a payment with, so none is ever marked paid. */
    Object successReport(Req r) {
        Map<String, Object> o = ownOrder(api.auth(r), r.p("ORDERID", "orderid"));
        o.put("status", "UNVERIFIED");
        throw new Fail("Payment for order " + o.get("order_id") + " could not be verified with the payment gateway.");
    }

    // ------------------------------------------------------------------ the admin's side

    /** Totals of the payments by mode; its error reply also carries "message", the key FeesAdminFragment reads. */
    Object totals(Req r) {
        try {
            staff(r);
        } catch (Fail f) {
            return obj("status", f.status, "messages", f.getMessage(), "message", f.getMessage());
        }
        Map<String, BigDecimal> by = new LinkedHashMap<>();
        BigDecimal all = BigDecimal.ZERO;
        for (Object p : payments) {
            BigDecimal a = BigDecimal.ZERO;
            for (Object s : structures)
                for (Object i : list(map(s).get("installments")))
                    if (str(map(i).get("id")).equals(str(map(p).get("fees_structure_id")))) a = new BigDecimal(str(map(i).get("amount")));
            by.merge(str(map(p).get("payment_type")).toLowerCase(Locale.ROOT), a, BigDecimal::add);
            all = all.add(a);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (String mode : List.of("cheque", "cash", "online", "dd")) row.put(mode + "_payment", amount(by.getOrDefault(mode, BigDecimal.ZERO)));
        row.put("total_payment", amount(all));
        return Api.ok("Payment totals", List.of(row));
    }

    Object classInstallments(Req r) {
        Map<String, Object> u = staff(r);
        String std = r.p("standard"), div = r.p("division");
        if (std == null || div == null) throw new Fail("Please select the standard and the division");
        if (!api.classesOf(u).contains(std + "|" + div)) throw new Fail("Unknown class " + std + "-" + div);
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> i : installmentsOf(obj("standard", std)))
            l.add(obj("key", str(i.get("id")), "value", str(i.get("name")) + " (" + shown(str(i.get("due_date"))) + ")"));
        return Api.ok(l.size() + " installments", l);
    }

    /** Unpaid installments of a class: those due by the given date, or the one chosen. */
    Object dues(Req r) {
        Map<String, Object> u = staff(r);
        Map<String, Object> q = map(r.params.get("SclFees"));
        String std = str(q.get("standard")), div = str(q.get("division"));
        boolean byInstallment = "installment".equals(str(q.get("filter_by")));
        String day = Api.normDate(str(q.get("due_date"))), installment = str(q.get("fees_structure_id"));
        if (std == null || div == null || !api.classesOf(u).contains(std + "|" + div)) throw new Fail("Please select a class");
        if (byInstallment ? installment == null : day == null) throw new Fail(byInstallment ? "Please select an installment" : "Please select a due date");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : api.users.values()) {
            if (!Api.type(s).equals("student") || !std.equals(str(s.get("standard"))) || !div.equals(str(s.get("division")))) continue;
            for (Map<String, Object> i : installmentsOf(s)) {
                boolean hit = byInstallment ? str(i.get("id")).equals(installment) : str(i.get("due_date")).compareTo(day) <= 0;
                if (!hit || payment(str(s.get("id")), str(i.get("id"))) != null) continue;
                rows.add(obj("user_id", str(s.get("id")), "student_id", str(s.get("id")), "first_name", str(s.get("first_name")),
                        "last_name", str(s.get("last_name")), "rollNumber", str(s.get("roll_no")),
                        "due_date", shown(str(i.get("due_date"))), "fees_type_name", str(i.get("name")), "fees_structure_id", str(i.get("id"))));
            }
        }
        if (rows.isEmpty()) throw new Fail("No unpaid fees " + (byInstallment ? "for this installment" : "due by " + shown(day)) + " in " + std + "-" + div);
        return Api.ok(rows.size() + " dues", rows);
    }

    /** student_data: "installment_student" pairs; each student and their parent get a fees notification. */
    Object remind(Req r) {
        Map<String, Object> u = staff(r);
        List<Object> picked = list(r.params.get("student_data"));
        if (picked.isEmpty()) throw new Fail("No student is selected");
        int sent = 0;
        for (Object o : picked) {
            String[] p = str(o).split("_", 2);
            Map<String, Object> s = student(u, p.length < 2 ? "" : p[1]), due = null;
            for (Map<String, Object> i : installmentsOf(s)) if (str(i.get("id")).equals(p[0])) due = i;
            if (due == null) throw new Fail("Unknown installment " + p[0]);
            if (payment(str(s.get("id")), p[0]) != null) continue;
            String title = "Fee reminder: " + str(due.get("name")) + " of Rs. " + str(due.get("amount")) + " for "
                    + Api.fullName(s) + " was due on " + shown(str(due.get("due_date"))) + ".";
            api.notifications.notifyFamily(s, title, NotificationsApi.FEES, str(s.get("id")));
            sent++;
        }
        return Api.ok("Reminder sent to " + sent + (sent == 1 ? " student" : " students"), null);
    }
}
