/*
 * Implements the map locator on a Baidu MapView by adding overlays to the map's overlay list and
 * removing them from it. Location markers are kept together with their record numbers, so that
 * replace can drop older markers of the same number. The measure line and the route line are
 * single overlays that are swapped on every change. Map taps add measuring points only while
 * measure mode is on, and each change to those points redraws the line and tells the state
 * listener. Lifecycle calls are forwarded to the MapView.
 */
package com.ctc.apps.map;

import android.text.TextUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LatLng;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.db.TrackRecord;
import com.ctc.apps.model.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** MapLocator on the Baidu map: markers and lines become the map's overlays. */
public class BaiduMapLocator implements MapLocator {
    private final MapView mapView;
    private final BaiduMap map;
    /** Location markers with the number of their record. */
    private final Map<Overlay, String> markers = new LinkedHashMap<>();
    /**
     * Points tapped in measure mode, in tap order; the measure line and the measured distance both
     * come from this list.
     */
    private final ArrayList<LatLng> measurePoints = new ArrayList<>();
    /**
     * The overlays currently drawn for the measure line and the navigation route; each one is
     * removed before its replacement is added.
     */
    private Overlay measureLine, routeLine;
    /**
     * Non-null exactly while a route is shown. isNavigating and isFollowing both test it.
     */
    private ArrayList<GeoPoint> route;
    private boolean measureMode;
    private OnMapLocateListener locateListener;
    private OnLocatorUpdateListener updateListener;
    private OnLocatorStateListener stateListener;

    public BaiduMapLocator(MapView mapView) {
        this.mapView = mapView;
        map = mapView.getMap();
        map.setOnMapLoadedCallback(() -> {
            if (locateListener != null) locateListener.onMapLoaded();
        });
        // A tap changes nothing unless measure mode is on.
        map.setOnMapClickListener(point -> {
            if (measureMode) {
                measurePoints.add(point);
                measureChanged();
            }
        });
    }

    /** Great-circle distance in metres (haversine, mean earth radius 6371 km). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula. Example: going from 39.0 to 40.0 latitude on one meridian gives a =
        // sin²(0.5°), so the result is 6371000 × π/180 ≈ 111195 m.
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * Every overlay is created and added through this method. Lines pass icon 0 and a null title.
     */
    private Overlay add(List<LatLng> points, int icon, String title) {
        Overlay o = new Overlay(points, icon, title);
        map.overlays.add(o);
        return o;
    }

    private Overlay line(List<GeoPoint> points) {
        ArrayList<LatLng> latLngs = new ArrayList<>();
        // GeoPoint stores longitude first, while LatLng takes latitude first.
        for (GeoPoint p : points) latLngs.add(new LatLng(p.latitude, p.longitude));
        return add(latLngs, 0, null);
    }

    private void measureChanged() {
        map.overlays.remove(measureLine);
        // A copy of the tapped points is passed, so the list given to the overlay does not change
        // with later taps.
        measureLine = add(new ArrayList<>(measurePoints), 0, null);
        if (stateListener != null) stateListener.onDistanceChanged();
    }

    @Override
    public void setOnMapLocateListener(OnMapLocateListener listener) {
        locateListener = listener;
    }

    @Override
    public void setOnLocatorUpdateListener(OnLocatorUpdateListener listener) {
        updateListener = listener;
    }

    @Override
    public void setOnLocatorStateListener(OnLocatorStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void moveTo(GeoPoint point, boolean animate) {
        map.setCenter(new LatLng(point.latitude, point.longitude));
    }

    @Override
    public void zoomTo(float level, boolean animate) {
        map.setZoom(level);
    }

    @Override
    public void setMapType(int type) {
        map.setMapType(type);
    }

    @Override
    public void addLocationMarker(LocationRecord record, int icon, boolean titled, boolean replace) {
        // The loop condition includes replace, so nothing is removed when replace is false.
        // Otherwise every marker with the same number is taken off both the map and the tracking
        // map.
        for (Iterator<Map.Entry<Overlay, String>> it = markers.entrySet().iterator(); replace && it.hasNext(); ) {
            Map.Entry<Overlay, String> e = it.next();
            if (TextUtils.equals(e.getValue(), record.number)) {
                map.overlays.remove(e.getKey());
                it.remove();
            }
        }
        // Falls back to the number when the name is null or empty.
        String title = TextUtils.isEmpty(record.name) ? record.number : record.name;
        // The marker is keyed by its overlay. LinkedHashMap keeps the markers in the order they
        // were added.
        markers.put(add(Collections.singletonList(new LatLng(record.latitude, record.longitude)), icon,
                titled ? title : null), record.number);
    }

    @Override
    public int getMarkerCount() {
        return markers.size();
    }

    @Override
    public void focusLocation(LocationRecord record) {
        map.setCenter(new LatLng(record.latitude, record.longitude));
    }

    @Override
    public void drawTrack(TrackRecord track) {
        // The track overlay is not remembered, so later route or measure changes leave it on the
        // map.
        line(track.points);
    }

    @Override
    public void showNaviRoute(ArrayList<GeoPoint> points) {
        // Clears any previous route first, so only one route line exists at a time.
        clearNaviRoute();
        route = points;
        routeLine = line(points);
        // The listener gets the distance from the map's current location data to the last point of
        // the route.
        if (updateListener != null) updateListener.onNaviRouteShown(getDistanceToDestination());
    }

    @Override
    public void clearNaviRoute() {
        map.overlays.remove(routeLine);
        routeLine = null;
        route = null;
    }

    @Override
    public boolean isNavigating() {
        return route != null;
    }

    @Override
    public boolean isFollowing() {
        // Following is the same as navigating, so every fix recentres the map while a route is
        // shown.
        return isNavigating();
    }

    @Override
    public double getDistanceToDestination() {
        MyLocationData me = map.getLocationData();
        // The destination is the last point of the shown route.
        GeoPoint dest = route.get(route.size() - 1);
        return distance(me.latitude, me.longitude, dest.latitude, dest.longitude);
    }

    @Override
    public void setMeasureMode(boolean on) {
        // Only controls whether taps are taken. Existing points and the line stay when measure
        // mode is turned off.
        measureMode = on;
    }

    @Override
    public boolean isMeasureMode() {
        return measureMode;
    }

    @Override
    public void undoMeasurePoint() {
        // Removes the last point if there is one. The line is redrawn and the listener is notified
        // even when the list was already empty.
        if (!measurePoints.isEmpty()) measurePoints.remove(measurePoints.size() - 1);
        measureChanged();
    }

    @Override
    public void clearMeasurePoints() {
        measurePoints.clear();
        measureChanged();
    }

    @Override
    public double getMeasuredDistance() {
        // Sums the legs between consecutive points. Example: three taps 100 m and then 50 m apart
        // give 150 m; fewer than two points give 0.
        double sum = 0;
        for (int i = 1; i < measurePoints.size(); i++) {
            LatLng a = measurePoints.get(i - 1), b = measurePoints.get(i);
            sum += distance(a.latitude, a.longitude, b.latitude, b.longitude);
        }
        return sum;
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }
}
