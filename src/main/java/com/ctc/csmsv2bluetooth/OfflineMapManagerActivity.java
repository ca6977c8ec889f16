/*
 * Lists the offline map city packages known to the Baidu offline map, with name, city id and size;
 * the rows take no clicks. The offline map object lives as long as the screen and is destroyed in
 * onDestroy.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;

import java.util.ArrayList;
import java.util.Locale;

/** 列出已有的离线地图城市包 */
public class OfflineMapManagerActivity extends ListScreenActivity {
    private MKOfflineMap offlineMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offlineMap = new MKOfflineMap();
        offlineMap.init((type, state) -> { });
        offlineMap.importOfflineData();
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<MKOLUpdateElement> elements = offlineMap.getAllUpdateInfo();
        // A null result leaves the list empty.
        if (elements != null) {
            for (MKOLUpdateElement e : elements) {
                // Size in bytes shown in megabytes with one decimal: 15728640 bytes gives "15.0M".
                rows.add(String.format(Locale.getDefault(), "%s（%d）  %.1fM", e.cityName, e.cityID, e.size / 1048576.0));
            }
        }
        showList(rows, null);
    }

    @Override
    protected void onDestroy() {
        offlineMap.destroy();
        super.onDestroy();
    }
}
