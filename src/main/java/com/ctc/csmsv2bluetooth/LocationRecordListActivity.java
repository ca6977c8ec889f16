/*
 * Shows the stored location records of one type, chosen by the subclass through getLocationType,
 * and hands the tapped record back to the caller. onCreate loads every record of that type, turns
 * each into a multi-line row and passes the rows to showList. The click handler returns result
 * code 0 with the record under extra "location".
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.text.TextUtils;

import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.util.ContactNameResolver;

import java.util.ArrayList;
import java.util.Locale;

/** 某一类位置记录的列表，点击一条返回给地图页显示（结果码 0，extra "location"） */
public abstract class LocationRecordListActivity extends ListScreenActivity {
    /**
     * The record type passed to queryLocations; the subclasses shown return 3 for marks, and 2 or
     * 4 for received reports and SOS.
     */
    protected abstract int getLocationType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A count of 0 returns every record of the type, as the DAO test checks with four records.
        final ArrayList<LocationRecord> records = new ConversationDao(this).queryLocations(getLocationType(), 0);
        ContactNameResolver resolver = ContactNameResolver.getInstance(this);
        ArrayList<String> rows = new ArrayList<>();
        for (LocationRecord r : records) {
            // An empty stored name falls back to the contact name for the number, and the remark
            // becomes a fourth line only when non-empty, e.g. "412345\n<time>\n经度：116.500000
            // 纬度：39.500000\n1.5,90".
            rows.add(String.format(Locale.getDefault(), "%s\n%s\n经度：%.6f 纬度：%.6f%s",
                    TextUtils.isEmpty(r.name) ? resolver.getName(r.number) : r.name, r.time,
                    r.longitude, r.latitude, TextUtils.isEmpty(r.remark) ? "" : "\n" + r.remark));
        }
        // The rows were built in the same order as records, so the list position indexes the
        // matching record.
        showList(rows, (parent, view, position, id) -> finishWith(0, "location", records.get(position)));
    }
}
