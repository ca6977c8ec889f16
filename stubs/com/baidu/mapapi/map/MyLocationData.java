// Stand-in for the Baidu map SDK (no registry here serves it): my location as the map shows it.
package com.baidu.mapapi.map;

public class MyLocationData {
    public final double latitude, longitude;

    public MyLocationData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
