/*
 * Holds app-wide state around the current position and the phone's own GPS. onCreate publishes the
 * instance, computes the dialog padding, creates the Beidou locator and tries to start GPS, which
 * only succeeds if location permission is already held. Each GPS fix goes through setLocation,
 * which stamps the time, stores the point and its mode name, and tells the single registered
 * listener. Until the first fix currentLocation is (0, 0), which isLocationValid reports as
 * invalid.
 */
package com.ctc.csmsv2bluetooth;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.baidu.mapapi.map.MyLocationData;
import com.ctc.apps.model.GeoPoint;
import com.ctc.apps.service.BeidouLocator;
import com.ctc.apps.util.DateUtils;
import com.ctc.csmsv2bluetooth.enterprise.R;

public class MyApplication extends Application {
    /**
     * Assigned in onCreate, so it is null before the application object has been created.
     */
    public static MyApplication instance;
    /** The dialogs' side padding in pixels. */
    public static int dialogPadding;
    /**
     * GeoPoint takes longitude first, then latitude, as onLocationChanged below shows.
     */
    public GeoPoint currentLocation = new GeoPoint(0, 0);
    public String locateModeName = "";
    public BeidouLocator beidouLocator;
    public final LocationClient locationClient = new LocationClient();
    /**
     * Only one listener is kept; a new call replaces the previous one and null stops
     * notifications.
     */
    private LocationListener locationListener;

    public interface LocationListener {
        void onLocationChanged(Object location);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 24 dp in pixels, truncated: a density of 2.0 gives 48, a density of 1.5 gives 36.
        dialogPadding = (int) (24 * getResources().getDisplayMetrics().density);
        beidouLocator = new BeidouLocator(this);
        locationClient.start();
    }

    public MyLocationData getMyLocationData() {
        return new MyLocationData(currentLocation.latitude, currentLocation.longitude);
    }

    /** Valid once a fix has put the position off (0, 0). */
    public boolean isLocationValid() {
        // A fix exactly at latitude 0 and longitude 0 would also read as invalid.
        return currentLocation.latitude != 0 || currentLocation.longitude != 0;
    }

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    /** A fix from the phone or the terminal, stamped now; the listener is told of it. */
    public void setLocation(GeoPoint p, String modeName) {
        // The passed point is changed in place and then becomes currentLocation itself, so the
        // caller shares the same object.
        p.time = DateUtils.now();
        currentLocation = p;
        locateModeName = modeName;
        if (locationListener != null) locationListener.onLocationChanged(p);
    }

    public boolean isLocationClientStarted() {
        return locationClient.started;
    }

    /** The phone's own GPS fixes from LocationManager. */
    public class LocationClient implements android.location.LocationListener {
        /**
         * Guards against registering twice; it is set only after updates were actually requested.
         */
        boolean started;

        private LocationManager manager() {
            return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        /** Starts GPS updates when ACCESS_FINE_LOCATION is held (call again once it is granted). */
        public void start() {
            if (!started && ContextCompat.checkSelfPermission(MyApplication.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // GPS provider, at most one update per 1000 ms, no minimum distance, callbacks on
                // the main thread.
                manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
                started = true;
            }
        }

        /** Asks for one more fix. */
        public void requestLocation() {
            // The single fix arrives through the same onLocationChanged as the periodic ones.
            manager().requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
        }

        @Override
        public void onLocationChanged(Location location) {
            GeoPoint p = new GeoPoint(location.getLongitude(), location.getLatitude());
            p.speed = location.getSpeed();
            p.altitude = location.getAltitude();
            // The bearing in degrees is used as the direction.
            p.direction = location.getBearing();
            setLocation(p, getString(R.string.location_mode_gps));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
