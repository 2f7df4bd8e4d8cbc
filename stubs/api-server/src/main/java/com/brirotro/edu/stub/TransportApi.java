package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Raw;
import com.brirotro.edu.stub.Server.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * Transport: the bus routes with their stops and drivers, which route each student rides and the
 * stop they are notified for, and each running route's bus, which goes from stop to stop as time
 * passes. The bus's position is also served the way the realtime database client reads it:
 * firebase/<school code>/<route id>/current.json. Seed key "transport".
 */
final class TransportApi {

    /** How long the bus takes from one stop to the next. */
    static final long SECONDS_PER_STOP = 30;

    private final Api api;
    private final List<Object> routes, riders;
    private final long started = System.currentTimeMillis();

    TransportApi(Api api) {
        this.api = api;
        Map<String, Object> transport = map(api.seed.get("transport"));
        routes = list(transport.get("routes"));
        riders = list(transport.get("riders"));
    }

    void register() {
        api.route("GET", "routelist", this::routes);
        api.route("GET", "routedetails/{route_id}", this::routeDetails);
        api.route("GET", "routedetailsforstudent/{user_id}", this::riderRoute);
        api.route("POST", "updatepickuppointid", this::subscribe);
        api.route("GET", "getroutestatus/{route_id}", this::status);
        api.route("GET", "firebase/{root}/{route_id}/current.json", this::position);
    }

    // ------------------------------------------------------------------ data

    Map<String, Object> route(String id) {
        for (Object o : routes) if (str(map(o).get("route_id")).equals(id)) return map(o);
        throw new Fail("No route with id " + id);
    }

    static List<Object> stops(Map<String, Object> route) { return list(route.get("stops")); }

    /** Whether the route's bus is on its way: on the trip asked for (pickup or drop), or on any when none is. */
    static boolean running(Map<String, Object> route, String trip) {
        String running = str(route.get("running"));
        return running != null && !running.isEmpty() && (trip == null || running.equals(trip));
    }

    /** The student whose route the caller asks for: their own, a parent's child, or any for staff with the right. */
    Map<String, Object> rider(Map<String, Object> u, String id) {
        Map<String, Object> s = api.user(api.idOrToken(id));
        if (s == null || !Api.type(s).equals("student")) throw new Fail("No student with id " + id);
        boolean mine = switch (Api.type(u)) {
            case "student" -> u == s;
            case "parent" -> str(u.get("id")).equals(str(s.get("parent_id")));
            default -> true;
        };
        if (!mine || !api.can(u, "Transportation", "view")) throw new Fail("You have no rights to view this student's bus");
        for (Object o : riders) if (str(map(o).get("user_id")).equals(str(s.get("id")))) return map(o);
        throw new Fail("No bus route is given to this student");
    }

    /** The route as the pickup list and the map read it, with the stops, their line and whether the bus runs. */
    Map<String, Object> details(Map<String, Object> route, String subscribedFor, String trip) {
        return obj("route_id", str(route.get("route_id")), "route_name", str(route.get("route_name")),
                "route_desc", str(route.get("route_desc")), "route_bus_no", str(route.get("route_bus_no")),
                "driver_fname", str(route.get("driver_fname")), "driver_lname", str(route.get("driver_lname")),
                "driver_phone_no", str(route.get("driver_phone_no")), "driver_photo", str(route.get("driver_photo")),
                "subscribed_for", subscribedFor, "pickup_details", Json.copy(stops(route)),
                "polyline", polyline(stops(route)), "route_status", running(route, trip) ? "1" : "0");
    }

    /** The stops' positions in the encoded polyline format (1e-5 degrees, each point from the one before). */
    static String polyline(List<Object> stops) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (Object stop : stops) {
            long lat = Math.round(degrees(map(stop).get("latitude")) * 1e5), lng = Math.round(degrees(map(stop).get("longitude")) * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    static double degrees(Object v) { return ((Number) v).doubleValue(); }

    /** Where the running bus is now: on its trip's stops in order (a drop trip the other way), round again at the end. */
    double[] busAt(Map<String, Object> route, long now) {
        List<Object> stops = new ArrayList<>(stops(route));
        if (str(route.get("running")).equals("drop")) Collections.reverse(stops);
        double legs = (now - started) / 1000.0 / SECONDS_PER_STOP % (stops.size() - 1);
        int leg = (int) legs;
        Map<String, Object> from = map(stops.get(leg)), to = map(stops.get(leg + 1));
        double f = legs - leg;
        return new double[] {
                degrees(from.get("latitude")) + (degrees(to.get("latitude")) - degrees(from.get("latitude"))) * f,
                degrees(from.get("longitude")) + (degrees(to.get("longitude")) - degrees(from.get("longitude"))) * f};
    }

    // ------------------------------------------------------------------ endpoints

    Object routes(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u) || !api.can(u, "Transportation", "view")) throw new Fail("You have no rights to view the routes");
        List<Object> rows = new ArrayList<>();
        for (Object o : routes) {
            Map<String, Object> route = map(o);
            rows.add(obj("route_id", str(route.get("route_id")), "route_name", str(route.get("route_name")),
                    "driver_name", str(route.get("driver_fname")) + " " + str(route.get("driver_lname")),
                    "route_bus_no", str(route.get("route_bus_no"))));
        }
        return Api.ok(rows.size() + " routes", rows);
    }

    Object routeDetails(Req r) {
        Map<String, Object> u = api.auth(r);
        if (!Api.isStaffSide(u) || !api.can(u, "Transportation", "view")) throw new Fail("You have no rights to view the routes");
        return Api.ok("Route details", details(route(r.p("route_id")), "", null));
    }

    Object riderRoute(Req r) {
        Map<String, Object> rider = rider(api.auth(r), r.p("user_id"));
        String trip = r.p("is_pickup") == null ? null : Boolean.parseBoolean(r.p("is_pickup")) ? "pickup" : "drop";
        return Api.ok("Route details", details(route(str(rider.get("route_id"))), str(rider.get("pickup_id")), trip));
    }

    Object subscribe(Req r) {
        Map<String, Object> rider = rider(api.auth(r), r.p("user_id"));
        if (!str(rider.get("route_id")).equals(r.p("route_id"))) throw new Fail("This student does not ride route " + r.p("route_id"));
        for (Object stop : stops(route(r.p("route_id")))) {
            if (str(map(stop).get("gps_route_id")).equals(r.p("pickup_id"))) {
                rider.put("pickup_id", r.p("pickup_id"));
                return Api.ok("You will be notified when the bus reaches " + str(map(stop).get("point_name")), null);
            }
        }
        throw new Fail("No pickup point " + r.p("pickup_id") + " on this route");
    }

    Object status(Req r) {
        api.auth(r);
        return Api.ok("Route status", running(route(r.p("route_id")), null) ? "1" : "0");
    }

    /** The realtime database's value at <school code>/<route id>/current: {lat, log}, or null while the bus is not running. */
    Object position(Req r) {
        Map<String, Object> route = null;
        for (Object o : routes) if (str(map(o).get("route_id")).equals(r.p("route_id"))) route = map(o);
        if (route == null || !r.p("root").equals(str(api.school.get("code"))) || !running(route, null))
            return new Raw(200, "application/json; charset=utf-8", "null");
        double[] at = busAt(route, System.currentTimeMillis());
        return obj("lat", at[0], "log", at[1]);
    }
}
