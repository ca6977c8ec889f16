package com.ctc.apps.map;

import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.db.TrackRecord;
import com.ctc.apps.model.GeoPoint;

import java.util.ArrayList;

/** What the location page does on its map: markers, camera, lines, distance measuring. Distances in metres. */
public interface MapLocator extends MapLocateHost {
    interface OnLocatorUpdateListener {
        void onNaviRouteShown(double distanceToDest);
    }

    interface OnLocatorStateListener {
        /** The measured distance changed. */
        void onDistanceChanged();
    }

    void setOnLocatorUpdateListener(OnLocatorUpdateListener listener);

    void setOnLocatorStateListener(OnLocatorStateListener listener);

    void moveTo(GeoPoint point, boolean animate);

    void zoomTo(float level, boolean animate);

    void setMapType(int type);

    /** titled: the marker shows the record's name (or number); replace: an earlier marker of the same number goes. */
    void addLocationMarker(LocationRecord record, int icon, boolean titled, boolean replace);

    int getMarkerCount();

    void focusLocation(LocationRecord record);

    void drawTrack(TrackRecord track);

    void showNaviRoute(ArrayList<GeoPoint> points);

    void clearNaviRoute();

    boolean isNavigating();

    /** While navigating, every fix recentres the map. */
    boolean isFollowing();

    /** From the current fix to the route's last point. */
    double getDistanceToDestination();

    void setMeasureMode(boolean on);

    boolean isMeasureMode();

    void undoMeasurePoint();

    void clearMeasurePoints();

    double getMeasuredDistance();

    void onPause();

    void onResume();

    void onDestroy();
}
