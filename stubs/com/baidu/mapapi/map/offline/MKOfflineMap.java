// Stand-in for the Baidu map SDK (no registry here serves it): the offline city packages are the
// sub-folders or files of <external storage>/BaiduMapSDK/vmp, one per city, numbered from 1 by name.
package com.baidu.mapapi.map.offline;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MKOfflineMap {
    /** State type of the listener: new offline packages imported, state = their count. */
    public static final int TYPE_NEW_OFFLINE = 6;
    private MKOfflineMapListener listener;
    private final ArrayList<MKOLUpdateElement> cities = new ArrayList<>();

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    /** Reads the folder again; returns the number of city packages found. */
    public int importOfflineData() {
        cities.clear();
        File[] files = new File(Environment.getExternalStorageDirectory(), "BaiduMapSDK/vmp").listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File f : files) {
            MKOLUpdateElement e = new MKOLUpdateElement();
            e.cityID = cities.size() + 1;
            e.cityName = f.getName();
            e.size = (int) size(f);
            cities.add(e);
        }
        if (listener != null) listener.onGetOfflineMapState(TYPE_NEW_OFFLINE, cities.size());
        return cities.size();
    }

    private static long size(File f) {
        File[] children = f.listFiles();
        if (children == null) return f.length();
        long sum = 0;
        for (File c : children) sum += size(c);
        return sum;
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return cities.isEmpty() ? null : cities;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        for (MKOLUpdateElement e : cities) {
            if (e.cityID == cityID) return e;
        }
        return null;
    }

    public void destroy() {
        listener = null;
        cities.clear();
    }
}
