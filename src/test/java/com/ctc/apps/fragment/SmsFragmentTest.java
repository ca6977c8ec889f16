/*
 * Robolectric tests of SmsFragment inside MainActivity. setUp installs test contacts, stores three
 * messages, opens the SMS tab and keeps the fragment and its list. row renders one list row
 * through the adapter as a single comparable string. The tests cover row content, contact names
 * and the permission toast, opening a conversation, the SOS and safe buttons, reload broadcasts
 * and multi-select deletion.
 */
package com.ctc.apps.fragment;

import static com.ctc.apps.db.ConversationDaoTest.msg;
import static com.ctc.apps.util.ContactNameResolverTest.setUpContacts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.ctc.apps.util.DateUtils;
import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.*;
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SmsFragmentTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;
    SmsFragment sms;
    ListView list;
    /**
     * Taken once, so the expected row time can be formatted from the same value the message was
     * stored with.
     */
    long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        setUpContacts();
        // Conversation "13800138000"/2 gets two unread received messages; "400"/6 gets one read
        // draft.
        msg("13800138000", 2, "早", 1000, 1, 0);
        msg("13800138000", 2, "你好\n明天", now, 1, 0);
        msg("400", 6, "稿", 2000, 3, 1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // After the tab click the looper is idled so the page's pending work runs before the list
        // is read.
        main.findViewById(R.id.tab_sms).performClick();
        idle();
        sms = (SmsFragment) main.getSupportFragmentManager().findFragmentByTag("sms");
        list = sms.getView().findViewById(R.id.listview);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** name|time|body|badge text+visibility|icon */
    String row(int i) {
        View r = list.getAdapter().getView(i, null, list);
        // The badge is the second child of the view holding the message text.
        View badge = ((ViewGroup) r.findViewById(R.id.msg).getParent()).getChildAt(1);
        // E.g. "张三|<time>|你好 明天|20|<icon id>": badge text "2" directly followed by visibility 0,
        // VISIBLE.
        return text(r.findViewById(R.id.name)) + "|" + text(r.findViewById(R.id.receive_time)) + "|"
                + text(r.findViewById(R.id.msg)) + "|" + text(badge) + badge.getVisibility() + "|"
                + shadowOf(((ImageView) r.findViewById(R.id.iv_msg_type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowNewestMessageAndBadge() {
        // The line break in the body shows as a space, the contact name replaces the number, and
        // the type-2 address gets the cell icon.
        assertEquals("张三|" + DateUtils.formatTime(now) + "|你好 明天|20|" + R.drawable.icon_avatar_cell, row(0));
        // Drafts get the [草稿] prefix; with nothing unread the badge is empty and GONE, and type 6
        // gets the web icon.
        assertEquals("400|" + DateUtils.formatTime(2000) + "|[草稿]稿|" + View.GONE + "|" + R.drawable.icon_avatar_web, row(1));
    }

    @Test
    public void contactNamesAndDenialToast() {
        // A newer message from a second number, then a contacts change, so the page re-resolves
        // names; the new top row shows 李四.
        msg("0101234567", 2, "新", now + 1, 1, 0);
        app.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        idle();
        assertTrue(row(0).startsWith("李四|"));
        // -1 is PackageManager.PERMISSION_DENIED.
        sms.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        assertEquals("没有通讯录权限不能显示联系人姓名！", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // No observer is left on the contacts data after destroy.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Data.CONTENT_URI).isEmpty());
    }

    @Test
    public void tapOpensDetailAndMarksRead() {
        // The tap opens the conversation screen titled with the contact name; its first item is
        // the oldest message, "早".
        list.performItemClick(null, 0, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        ConversationDetailActivity d = Robolectric.buildActivity(ConversationDetailActivity.class, i).setup().get();
        assertEquals("张三", d.getTitle());
        assertTrue(((ListView) d.findViewById(R.id.listview)).getItemAtPosition(0).toString().endsWith("早"));
        // Pausing and resuming reloads the list; the conversation was marked read when opened, so
        // the badge is gone.
        controller.pause().resume();
        assertTrue(row(0).contains("|" + View.GONE + "|"));
    }

    @Test
    public void sosAndSafeButtonsOpenSosScreen() {
        // Preset content that the SOS screen shows under its title.
        AppPreferences.getInstance(app).put(app.getString(R.string.key_sosContent), "救命");
        sms.getView().findViewById(R.id.btn_safe).performClick();
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("type", -1));
        sms.getView().findViewById(R.id.btn_sos).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(1, i.getIntExtra("type", -1));
        SosDialogActivity s = Robolectric.buildActivity(SosDialogActivity.class, i).setup().get();
        // The type-1 title is "SOS报警", followed here by the preset content.
        assertEquals("SOS报警救命", text(s.findViewById(R.id.sos_title)) + text(s.findViewById(R.id.sos_content)));
        s.findViewById(R.id.btn_confirm).performClick();
        // No terminal is connected in this test, so confirm leaves the screen open.
        assertFalse(s.isFinishing()); // no terminal
        s.findViewById(R.id.btn_cancel).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void broadcastsReloadTheList() {
        // Two conversations exist; each broadcast follows a message from a new number, "502" then
        // "503", so the count goes to 3 and then 4.
        int n = 2;
        for (String action : new String[]{"com.ctc.csmsv2bluetooth.intent.action.receive_sms",
                "android.intent.action.csms.refresh_list"}) {
            msg("50" + n, 2, "新", now + n, 1, 0);
            app.sendBroadcast(new Intent(action));
            idle();
            assertEquals(++n, list.getAdapter().getCount());
        }
    }

    @Test
    public void multiSelectDeletes() {
        // Checking an item starts the action mode, counting one selection.
        list.setItemChecked(0, true);
        View count = sms.actionMode.getCustomView().findViewById(R.id.action_mode_count);
        assertEquals("1", text(count));
        Menu menu = sms.actionMode.getMenu();
        // Menu id 1 selects all, two rows; id 0 asks to delete, confirmed below.
        menu.performIdentifierAction(1, 0);
        assertEquals("2", text(count));
        menu.performIdentifierAction(0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        // With every conversation deleted the empty view shows.
        assertEquals(View.VISIBLE, sms.getView().findViewById(R.id.empty_view).getVisibility());
    }
}
