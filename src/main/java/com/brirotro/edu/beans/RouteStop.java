/*
 * Maps one bus stop from JSON, including its route id, stop name, pickup and drop times, and its
 * coordinates. The nested RouteSubscription holds the subscribed route's name, description, bus
 * number and driver details.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class RouteStop {
    /**
     * This is a non-static inner class, so each instance belongs to an enclosing RouteStop.
     */
    public class RouteSubscription {
        @SerializedName("subscribed_for")
        public String subscribedFor;

        @SerializedName("route_name")
        public String routeName;

        @SerializedName("route_desc")
        public String routeDesc;

        @SerializedName("route_bus_no")
        public String routeBusNo;

        @SerializedName("driver_fname")
        public String driverFirstName;

        @SerializedName("driver_lname")
        public String driverLastName;

        @SerializedName("driver_phone_no")
        public String driverPhoneNo;

        @SerializedName("driver_photo")
        public String driverPhoto;
    }

    @SerializedName("gps_route_id")
    public String gpsRouteId;

    @SerializedName("point_name")
    public String pointName;

    @SerializedName("pickup_time")
    public String pickupTime;

    /**
     * The key spelling "droping_time" must match the JSON exactly; only the Java field name
     * differs.
     */
    @SerializedName("droping_time")
    public String dropTime;

    /**
     * Latitude and longitude are doubles, read as decimal degrees from the JSON.
     */
    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;
}
