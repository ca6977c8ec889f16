// Stand-in for the Baidu map SDK (no registry here serves it): keeps what it is given; draws nothing.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /**
     * Only the plain tap exists here, while the Baidu SDK's listener also has onMapPoiClick for
     * taps on points of interest, which nothing in this stub calls.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public final List<Overlay> overlays = new ArrayList<>();
    private MyLocationData locationData;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng center;
    private float zoom;
    private OnMapClickListener clickListener;
    private OnMapLoadedCallback loadedCallback;

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setCenter(LatLng point) {
        center = point;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setZoom(float level) {
        zoom = level;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    /** A tap on the map at this point. */
    public void performClick(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }

    void loaded() {
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }
}
