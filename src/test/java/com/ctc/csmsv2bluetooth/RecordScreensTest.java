/*
 * Opens the record list screens and the contact picker on stored data, taps a row, and checks what
 * each screen hands back when it finishes. A last test checks the dialog builder's keep-open mode.
 * The tap helper fixes the expected row count, taps the given position and requires the screen to
 * close.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.widget.ListView;

import com.ctc.apps.contact.ContactItem;
import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.db.TrackRecord;
import com.ctc.apps.util.ContactNameResolverTest;
import com.ctc.apps.view.AlertDialogBuilder;
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {
    /**
     * The application context is shared by the DAO, the raw database handle and the activities.
     */
    private Context app = RuntimeEnvironment.getApplication();

    /** 点击第 position 行，返回页面的结果 */
    private ShadowActivity tap(Class<? extends Activity> c, Intent i, int rows, int position) {
        // setClass fills in the component, so callers only need to supply extras.
        Activity a = Robolectric.buildActivity(c, i.setClass(app, c)).setup().get();
        ListView list = a.findViewById(R.id.list);
        assertEquals(rows, list.getCount());
        // A null view is enough, because the list's click listener receives the position.
        list.performItemClick(null, position, 0);
        assertTrue(a.isFinishing());
        return shadowOf(a);
    }

    @Test public void recordListReturnsTappedRecord() {
        ConversationDao dao = new ConversationDao(app);
        // Three records are stored, two of type 3 and one of type 4. The mark list shows only the
        // two of type 3, and the received list filtered by locationType 4 shows one.
        for (int type : new int[] {3, 4, 3})
            dao.insertLocation(new LocationRecord("412345", "点" + type, type, "t", 116, 39, "", "t"));
        ShadowActivity s = tap(MarkRecordActivity.class, new Intent(), 2, 1);
        // The mark list returns result code 0 on a tap.
        assertEquals(0, s.getResultCode());
        assertEquals("点3", ((LocationRecord) s.getResultIntent().getSerializableExtra("location")).name);
        s = tap(ReceivedLocationRecordActivity.class, new Intent().putExtra("locationType", 4), 1, 0);
        assertEquals(4, ((LocationRecord) s.getResultIntent().getSerializableExtra("location")).type);
    }

    @Test public void trackListReturnsTappedTrack() {
        // The DAO is constructed and discarded before the raw insert into the tracks table of
        // csms.db.
        new ConversationDao(app);
        app.openOrCreateDatabase("csms.db", 0, null).execSQL(
                "INSERT INTO tracks (name, time, points) VALUES ('轨迹', 't', '116,39;116.1,39.1')");
        ShadowActivity s = tap(TrackRecordActivity.class, new Intent(), 1, 0);
        assertEquals(4, s.getResultCode());
        assertEquals(2, ((TrackRecord) s.getResultIntent().getSerializableExtra("track")).points.size());
    }

    @Test public void pickerReturnsMobileContact() {
        ContactNameResolverTest.setUpContacts();
        // contacts_type 2 lists one row, the mobile contact but not the landline, and the stored
        // "+86 138-0013-8000" comes back as 13800138000.
        ShadowActivity s = tap(ContactPickerActivity.class, new Intent().putExtra("contacts_type", 2), 1, 0);
        assertEquals(2, s.getResultCode());
        ArrayList<ContactItem> picked = (ArrayList<ContactItem>) s.getResultIntent().getSerializableExtra("picked_contacts");
        assertEquals("13800138000", picked.get(0).number);
    }

    @Test public void keepOpenDialogClosesOnlyByListener() {
        Activity a = Robolectric.buildActivity(MarkRecordActivity.class).setup().get();
        int[] clicks = {0};
        // With true, a button click leaves the dialog open; here only the negative listener closes
        // it, by calling cancel.
        AlertDialogBuilder b = new AlertDialogBuilder(a, true);
        // The one-element array lets the lambda change the counter.
        b.setPositiveButtonRes(R.string.confirm, (d, w) -> clicks[0]++);
        b.setNegativeButtonRes(R.string.cancel, (d, w) -> d.cancel());
        android.support.v7.app.AlertDialog d = b.show();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(clicks[0] == 1 && d.isShowing());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(d.isShowing());
    }
}
