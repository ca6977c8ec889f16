package com.ctc.apps.map;

/** A map that tells when it has loaded. */
public interface MapLocateHost {
    interface OnMapLocateListener {
        void onMapLoaded();
    }

    void setOnMapLocateListener(OnMapLocateListener listener);
}
