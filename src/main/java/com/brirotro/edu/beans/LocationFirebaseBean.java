package com.brirotro.edu.beans;

/**
 * The bus's current position as the realtime database keeps it at
 * <firebaseRootKey>/<routeId>/current: latitude "lat" and longitude "log", in degrees.
 */
public class LocationFirebaseBean {
    public double lat;
    public double log;
}
