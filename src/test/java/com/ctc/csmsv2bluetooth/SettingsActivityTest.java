/*
 * Drives SettingsActivity through its switches, dialogs and list rows, then checks the values in
 * AppPreferences, the visible text and the commands it sends. open() runs before each test: it
 * installs a fake media store and puts a recording CommandSender into a freshly built CtcService.
 * Calls to the overridden sender methods are stored in sent as short strings. The click helper
 * idles the main looper after each tap, so every assertion sees the posted work already done.
 */
package com.ctc.csmsv2bluetooth;

import static com.ctc.csmsv2bluetooth.enterprise.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.ctc.apps.contact.ContactItem;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.view.ShSwitchView;
import com.ctc.common.util.AppPreferences;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** The phone's notification sounds */
    public static class Media extends ContentProvider {
        /**
         * Rows use the caller's projection, and only URIs containing "internal" get a row (id 7,
         * titled 叮咚). Each query therefore has to ask for four columns.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if ((u + "").contains("internal")) c.addRow(new Object[]{7, "叮咚", u, "a"});
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Holds the commands recorded by the fake sender, in the order they were sent; tests compare
     * its toString.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Kept so that a test can pause and resume the activity.
     */
    private ActivityController<SettingsActivity> c;
    private SettingsActivity a;
    private AppPreferences prefs;

    @Before public void open() {
        Robolectric.setupContentProvider(Media.class, "media");
        CtcService s = Robolectric.buildService(CtcService.class).create().get();
        // An inner CommandSender, built on the service instance, replaces the real one. Each
        // override only records its arguments, so sendContinueReportParams(12345, 20) records
        // "report 12345 20".
        s.commandSender = s.new CommandSender() {
            public void sendContinueLocate(boolean on) { r("locate " + on); }
            public void sendTrackReport(boolean on) { r("track " + on); }
            public void sendTrackReportParams(int c, int f) { r("track " + f); }
            public void sendContinueLocationReport(boolean on) { r("report " + on); }
            public void sendContinueReportParams(int d, int f) { r("report " + d + " " + f); }
            public void sendPresetMessage(int i, String t) { r(i + t); }
            public void sendSosContacts(long[] n) { r(Arrays.toString(n)); }
        };
        // Set before the activity starts; reportParams relies on this minimum of 5 to reject a
        // frequency of 4.
        CtcService.config.minReportFrequency = 5;
        c = Robolectric.buildActivity(SettingsActivity.class).setup();
        a = c.get();
        prefs = AppPreferences.getInstance(a);
    }

    private void r(String command) { sent.add(command); }
    private View v(int id) { return a.findViewById(id); }
    private String text(int id) { return "" + ((TextView) v(id)).getText(); }
    private boolean on(int id) { return ((ShSwitchView) v(id)).isOn(); }
    private String toast() { return ShadowToast.getTextOfLatestToast(); }
    private AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    private void ok() { click(dialog().getButton(AlertDialog.BUTTON_POSITIVE)); }
    private ViewGroup rows() { return (ViewGroup) v(layout_sos_contacts); }
    /**
     * Each SOS contact row keeps its EditText as the row view's tag.
     */
    private EditText row(int i) { return (EditText) rows().getChildAt(i).getTag(); }

    private void tap(int id) { click(v(id)); }
    private void click(View view) {
        view.performClick();
        // One second of idle time lets delayed posts and toasts run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Fills the address and frequency fields of the params dialog that is showing, then confirms
     * it.
     */
    private void params(String address, String frequency) {
        ((EditText) dialog().findViewById(report_address)).setText(address);
        ((EditText) dialog().findViewById(report_frequency)).setText(frequency);
        ok();
    }

    @Test public void soundVibrateAndProtocol() {
        tap(switch_sound);
        // Turning the sound switch on stores msg_silence as true and hides the ringtone chooser.
        assertTrue(prefs.getBoolean("msg_silence", false));
        assertEquals(View.GONE, v(ll_choose_ringtone).getVisibility());
        tap(switch_vibrate);
        // Vibrate defaults to on, so one tap stores false.
        assertFalse(prefs.getBoolean("msg_vibrate", true));
        tap(switch_use_2_5_protocol);
        assertTrue(prefs.getBoolean("isUse2_5Protocol", false));
    }

    @Test public void ringtone() {
        // Gives MediaPlayer a media description for any source, so that a preview of the picked
        // sound can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
        tap(ll_ringtone_send_sos);
        ListView list = (ListView) ((ViewGroup) dialog().findViewById(custom)).getChildAt(0);
        // The list holds two entries, and position 1 is the provider's row, saved as its content
        // URI ending in id 7.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        ok();
        assertEquals("content://media/internal/audio/media/7", prefs.getString("sos_ringtone", ""));
        assertEquals("叮咚", text(tv_ringtone_send_sos));
    }

    /** Also the byte counting: GB2312, at most 40 */
    @Test public void sosContent() {
        tap(ll_soscontent);
        EditText t = dialog().findViewById(content);
        // One ASCII letter takes one byte and one Chinese character two, so this text is 3 + 40 =
        // 43 bytes. The field drops characters until the text fits, leaving 3 + 36 = 39 bytes, and
        // shows a toast.
        t.setText("SOS" + "求救".repeat(10));
        String cut = "SOS" + "求救".repeat(9);
        assertEquals(cut, "" + t.getText());
        assertEquals("最多40个字节", toast());
        ok();
        // Confirming sends the text as preset message 1.
        assertEquals("[1" + cut + "]", "" + sent);
        assertEquals(cut, text(tv_sos_content));
        assertEquals("39", text(tv_sos_content_length));
    }

    /** Also the contact validation */
    @Test public void sosContacts() {
        // The first tap on edit opens the rows for editing, and 12345678 is refused as a mobile
        // number before a new row is added.
        tap(edit);
        row(0).setText("12345678");
        tap(add_sos_contact);
        assertEquals("请先填写正确的手机号", toast());
        row(0).setText("13800138000");
        tap(add_sos_contact);
        click(rows().getChildAt(1).findViewById(btn_select_contacts));
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Result code 2 with a picked contact fills row 1 with a number that row 0 already holds,
        // so the next tap on edit is refused with a duplicate toast.
        shadowOf(a).receiveResult(pick, 2, new Intent().putExtra("picked_contacts",
                new ArrayList<>(List.of(new ContactItem("13800138000", "张三")))));
        tap(edit);
        assertEquals("该号码已经存在", toast());
        // 1234567 is accepted and a third row is added, but a fourth is refused at the limit of 3.
        row(1).setText("1234567");
        tap(add_sos_contact);
        row(2).setText("1");
        tap(add_sos_contact);
        assertEquals("最多只能添加3个紧急联系人", toast());
        // Deleting row 2 leaves two rows. Saving then sends one array of three numbers, with 0 in
        // the third slot, and stores the two numbers as a set.
        click(rows().getChildAt(2).findViewById(settings_delete_contact));
        assertEquals(2, rows().getChildCount());
        tap(edit);
        assertEquals("[[13800138000, 1234567, 0]]", "" + sent);
        assertEquals(Set.of("13800138000", "1234567"), prefs.getStringSet("sos_contacts"));
        assertEquals("2", text(settings_sos_contacts_num));
    }

    /** Also the address and frequency checks */
    @Test public void reportParams() {
        // The empty address is refused. The switch tap then opens a dialog with the same fields,
        // where a frequency of 4 is below the minimum of 5. Refused attempts send nothing, so sent
        // holds only the accepted commands, in order.
        tap(cl_continue_location_report);
        params("", "20");
        assertEquals("请输入报告地址", toast());
        tap(switch_continue_location_report);
        params("12345", "4");
        assertEquals("频度不能小于终端允许的最小频度", toast());
        tap(cl_continue_location_report);
        params("12345", "20");
        // The track dialog accepts an empty address, and its summary reads 10 seconds.
        tap(cl_track_report);
        params("", "10");
        assertEquals("地址：12345，频度：20秒", text(tv_continue_report_param));
        assertEquals("频度：10秒", text(tv_track_report_param));
        // With parameters saved, the switch turns on directly and sends "report true".
        tap(switch_continue_location_report);
        assertTrue(prefs.getBoolean("continue_location_report", false));
        assertEquals("[report 12345 20, track 0, report true]", "" + sent);
    }

    @Test public void oneModeAtATime() {
        // Track report is switched on through its params dialog, which records "track 10" and then
        // "track true".
        tap(switch_track_report);
        params("", "10");
        assertTrue(on(switch_track_report) && prefs.isTrackReportOn());
        tap(cl_continue_locate);
        params("", "10");
        // Turning on continuous locating while track report is on asks for confirmation.
        // Confirming turns track report off first and then turns locating on, matching the
        // recorded order, so only one mode is on at a time.
        tap(switch_continue_locate);
        ok();
        assertFalse(on(switch_track_report) || prefs.isTrackReportOn());
        assertTrue(on(switch_continue_locate) && prefs.isContinueLocateOn());
        tap(cl_continue_locate);
        // Cancelling the locate params dialog leaves the switch on and sends nothing.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(on(switch_continue_locate));
        assertEquals("[track 10, track true, track false, locate true]", "" + sent);
    }

    private void broadcast(String action) {
        // The intent data names the speech package, as the system's package broadcasts do; idling
        // lets the receiver run.
        a.sendBroadcast(new Intent(action, Uri.parse("package:com.iflytek.speechcloud")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void voiceBroadcast() {
        // The preference is stored at once, but the speech package is not installed, so a dialog
        // offers to install it.
        tap(switch_voice_play);
        assertTrue(prefs.getBoolean("voice_broadcast", false));
        ok();
        // Confirming starts an install intent with the APK archive MIME type and turns the switch
        // back off.
        assertTrue(shadowOf(a).getNextStartedActivity().getType().endsWith("package-archive"));
        assertFalse(on(switch_voice_play));
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addPackage("com.iflytek.speechcloud");
        // A package-added broadcast turns the switch on without another tap.
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertTrue(on(switch_voice_play));
        pm.removePackage("com.iflytek.speechcloud");
        // A package removed without a broadcast is only noticed when the activity resumes.
        c.pause().resume();
        assertFalse(on(switch_voice_play));
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        // The removal broadcast also clears the stored preference.
        assertFalse(on(switch_voice_play) || prefs.getBoolean("voice_broadcast", true));
    }
}
