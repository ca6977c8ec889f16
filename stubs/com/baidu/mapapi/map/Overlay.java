// Stand-in for the Baidu map SDK (no registry here serves it): a marker (one point, an icon) or a line; draws nothing.
package com.baidu.mapapi.map;

import java.util.List;

public class Overlay {
    public final List<LatLng> points;
    public final int icon;
    public final String title;

    public Overlay(List<LatLng> points, int icon, String title) {
        this.points = points;
        this.icon = icon;
        this.title = title;
    }
}
