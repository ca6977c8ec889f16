package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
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
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** The phone's notification sounds: one, id 7 */
    public static class Media extends ContentProvider {
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (u.toString().contains("internal")) c.addRow(new Object[]{7, "叮咚", u, "a"});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<String> sent = new ArrayList<>();
    private SettingsActivity a;
    private AppPreferences prefs;

    /** The app starts, its service runs, the settings button opens the screen; commands to the terminal are recorded */
    @Before public void open() {
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CtcService s = Robolectric.buildService(CtcService.class, shadowOf(main).getNextStartedService()).create().get();
        s.commandSender = s.new CommandSender() {
            public void sendContinueLocate(boolean on) { sent.add("locate " + on); }
            public void sendTrackReport(boolean on) { sent.add("track " + on); }
            public void sendTrackReportParams(int c, int f) { sent.add("trackParams " + f); }
            public void sendContinueLocationReport(boolean on) { sent.add("report " + on); }
            public void sendContinueReportParams(int ad, int f) { sent.add("reportParams " + ad + " " + f); }
            public void sendPresetMessage(int i, String t) { sent.add(i + t); }
            public void sendSosContacts(long[] n) { sent.add(Arrays.toString(n)); }
        };
        CtcService.config.minReportFrequency = 5;
        main.findViewById(R.id.btn_settings).performClick();
        a = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        prefs = AppPreferences.getInstance(a);
    }

    private View v(int id) { return a.findViewById(id); }
    private String text(int id) { return ((TextView) v(id)).getText().toString(); }
    private boolean on(int id) { return ((ShSwitchView) v(id)).a(); }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    private void button(int which) { click(dialog().getButton(which)); }
    private String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Fills the open parameter dialog and confirms it */
    private void params(String address, String frequency) {
        ((EditText) dialog().findViewById(R.id.report_address)).setText(address);
        ((EditText) dialog().findViewById(R.id.report_frequency)).setText(frequency);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void soundVibrateAndProtocol() {
        click(v(R.id.switch_sound));
        assertTrue(prefs.getBoolean("msg_silence", false));
        assertEquals(View.GONE, v(R.id.ll_choose_ringtone).getVisibility());
        click(v(R.id.switch_vibrate));
        assertFalse(prefs.getBoolean("msg_vibrate", true));
        click(v(R.id.switch_use_2_5_protocol));
        assertTrue(prefs.getBoolean("isUse2_5Protocol", false));
    }

    @Test public void ringtone() {
        assertEquals("静音", text(R.id.tv_ringtone_send_sos));
        click(v(R.id.ll_ringtone_send_sos));
        ListView list = (ListView) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("content://media/internal/audio/media/7", prefs.getString("sos_ringtone", ""));
        assertEquals("叮咚", text(R.id.tv_ringtone_send_sos));
        assertEquals("静音", text(R.id.tv_ringtone_receive_sms));
    }

    @Test public void sosContent() {
        click(v(R.id.ll_soscontent));
        EditText content = dialog().findViewById(R.id.content);
        content.setText("SOS" + "求救".repeat(10));
        String cut = "SOS" + "求救".repeat(9);
        assertEquals(cut, content.getText().toString());
        assertEquals("最多40个字节", toast());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("1" + cut), sent);
        assertEquals(cut, text(R.id.tv_sos_content));
        assertEquals("39", text(R.id.tv_sos_content_length));
    }

    private EditText row(int i) {
        return (EditText) ((LinearLayout) v(R.id.layout_sos_contacts)).getChildAt(i).getTag();
    }

    @Test public void sosContacts() {
        click(v(R.id.edit));
        row(0).setText("13800138000");
        click(v(R.id.add_sos_contact));
        click(((View) row(1).getParent()).findViewById(R.id.btn_select_contacts));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("com.ctc.csmsv2bluetooth.intent.action.singlepick", pick.getAction());
        shadowOf(a).receiveResult(pick, 2, new Intent().putExtra("picked_contacts",
                new ArrayList<>(List.of(new ContactItem("1234567", "张三")))));
        assertEquals("1234567", row(1).getText().toString());
        click(v(R.id.add_sos_contact));
        click(((View) row(2).getParent()).findViewById(R.id.settings_delete_contact));
        assertEquals(2, ((LinearLayout) v(R.id.layout_sos_contacts)).getChildCount());
        click(v(R.id.edit));
        assertEquals("[13800138000, 1234567, 0]", sent.get(0));
        assertEquals(Set.of("13800138000", "1234567"), prefs.getStringSet("sos_contacts"));
        assertEquals("2", text(R.id.settings_sos_contacts_num));
        assertFalse(row(0).isEnabled());
    }

    @Test public void contactRules() {
        click(v(R.id.edit));
        row(0).setText("12345678");
        click(v(R.id.add_sos_contact));
        assertEquals("请先填写正确的手机号", toast());
        click(v(R.id.edit));
        assertEquals("请填写正确的手机号", toast());
        row(0).setText("13800138000");
        click(v(R.id.add_sos_contact));
        row(1).setText("13800138000");
        click(v(R.id.edit));
        assertEquals("该号码已经存在", toast());
        assertTrue(row(1).isEnabled());
        row(1).setText("1");
        click(v(R.id.add_sos_contact));
        row(2).setText("2");
        click(v(R.id.add_sos_contact));
        assertEquals("最多只能添加3个紧急联系人", toast());
        assertTrue(sent.isEmpty());
    }

    @Test public void reportModes() {
        click(v(R.id.cl_track_report));
        params("", "10");
        click(v(R.id.cl_continue_location_report));
        params("12345", "20");
        click(v(R.id.cl_continue_locate));
        params("", "30");
        assertEquals("频度：10秒", text(R.id.tv_track_report_param));
        assertEquals("地址：12345，频度：20秒", text(R.id.tv_continue_report_param));
        assertEquals("频度：30秒", text(R.id.tv_continue_locate_param));
        click(v(R.id.switch_continue_locate));
        click(v(R.id.switch_continue_locate));
        click(v(R.id.switch_continue_location_report));
        assertTrue(prefs.getBoolean("continue_location_report", false));
        assertEquals(List.of("trackParams 0", "reportParams 12345 20", "locate true", "locate false", "report true"), sent);
    }

    @Test public void oneModeAtATime() {
        click(v(R.id.switch_track_report));
        params("", "10");
        assertTrue(on(R.id.switch_track_report) && prefs.isTrackReportOn());
        click(v(R.id.cl_continue_locate));
        params("", "10");
        click(v(R.id.switch_continue_locate));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(on(R.id.switch_continue_locate));
        click(v(R.id.switch_continue_locate));
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(on(R.id.switch_track_report) || prefs.isTrackReportOn());
        assertTrue(on(R.id.switch_continue_locate) && prefs.isContinueLocateOn());
        assertEquals(List.of("trackParams 10", "track true", "track false", "locate true"), sent);
    }

    @Test public void frequencyAndAddressChecks() {
        click(v(R.id.switch_continue_location_report));
        params("12345", "4");
        assertEquals(a.getString(R.string.tip_frequency), toast());
        click(v(R.id.cl_continue_location_report));
        params("", "10");
        assertEquals("请输入报告地址", toast());
        assertTrue(sent.isEmpty());
        assertFalse(on(R.id.switch_continue_location_report));
    }

    @Test public void voiceBroadcast() {
        click(v(R.id.switch_voice_play));
        assertTrue(prefs.getBoolean("voice_broadcast", false));
        button(DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(on(R.id.switch_voice_play));
        PackageInfo p = new PackageInfo();
        p.packageName = "com.iflytek.speechcloud";
        shadowOf(a.getPackageManager()).installPackage(p);
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + p.packageName)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(on(R.id.switch_voice_play));
        shadowOf(a.getPackageManager()).removePackage(p.packageName);
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + p.packageName)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(on(R.id.switch_voice_play));
    }
}
