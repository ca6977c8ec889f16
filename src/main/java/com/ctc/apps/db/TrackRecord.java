package com.ctc.apps.db;

import com.ctc.apps.model.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;

/** A stored track: its name, time and points in order. */
public class TrackRecord implements Serializable {
    public long id;
    public String name;
    public String time;
    public ArrayList<GeoPoint> points = new ArrayList<>();
}
