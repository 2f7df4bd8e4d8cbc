/*
 * Maps a bus route's id, name, driver name and bus number from JSON. The key route_bus_no is read
 * into busNumber.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class BusRoute {
    @SerializedName("route_id")
    public String routeId;

    @SerializedName("route_name")
    public String routeName;

    @SerializedName("driver_name")
    public String driverName;

    @SerializedName("route_bus_no")
    public String busNumber;
}
