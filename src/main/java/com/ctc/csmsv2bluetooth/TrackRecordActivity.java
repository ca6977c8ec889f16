/*
 * Lists stored tracks and returns the tapped one to the caller with result code 4 and extra
 * "track".
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;

import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.db.TrackRecord;

import java.util.ArrayList;

/** 轨迹列表，点击一条返回给地图页画出（结果码 4，extra "track"） */
public class TrackRecordActivity extends ListScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<TrackRecord> tracks = new ConversationDao(this).queryTracks();
        ArrayList<String> rows = new ArrayList<>();
        for (TrackRecord t : tracks) {
            // Name, then time and point count, e.g. "412345\n<time>  2个点" for a track of two
            // points.
            rows.add(t.name + "\n" + t.time + "  " + t.points.size() + "个点");
        }
        // Positions match the tracks list, which the rows were built from in order.
        showList(rows, (parent, view, position, id) -> finishWith(4, "track", tracks.get(position)));
    }
}
