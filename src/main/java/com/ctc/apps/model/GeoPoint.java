package com.ctc.apps.model;

import java.io.Serializable;

/** A fix or a point of a track or route. */
public class GeoPoint implements Serializable {
    public double latitude, longitude, speed, altitude, direction;
    public String time = "";

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
