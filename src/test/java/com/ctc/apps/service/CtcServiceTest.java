/*
 * Robolectric tests of CtcService over a shadowed Bluetooth RFCOMM socket. start pairs a fake
 * device, opens MainActivity, builds the service from the intent the activity started, checks the
 * device-info request written on connect and feeds the terminal's answer. expect compares the next
 * bytes written to the socket with an escaped packet and requires nothing more pending. feed
 * writes an escaped frame with its end marker and waits until the service has work on the main
 * looper. Tests cover connection data, command and protocol encodings, Beidou fixes, messages,
 * reports, SOS, call answers, stopping a call and the SOS screen.
 */
package com.ctc.apps.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.baidu.mapapi.map.*;
import com.ctc.apps.fragment.LocationFragment;
import com.ctc.apps.util.SmsPacketEncoder;
import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.*;
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CtcServiceTest {
    private static final String MOBILE = "13800138000";
    /**
     * Reads what the service writes to the terminal.
     */
    private DataInputStream sink;
    /**
     * Bytes written here reach the service as data from the terminal.
     */
    private OutputStream feeder;
    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> main;

    /** 应用启动服务；终端回复地址 0x1e5c1a（含需转义的字节）与最小频度 3 秒 */
    private CtcService start() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(CtcService.SPP_UUID);
        sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        // Statics survive between tests, so frequency, pending count and calling state are reset
        // first.
        CtcService.config.minReportFrequency = 0;
        CtcService.pendingLocationCount = 0;
        LocationFragment.callingOthers = false;
        open();
        // The service is built from the intent MainActivity started, the same path as in the app.
        Robolectric.buildService(CtcService.class, shadowOf(activity).getNextStartedService()).create();
        // On connect the service first asks for device info, with no data bytes.
        expect(cmd(CtcService.CMD_DEVICE_INFO));
        feeder = shadowOf(socket).getInputStreamFeeder();
        // Data: three-byte local address 0x1e5c1a, then a two-byte frequency of 0 and 3, i.e. 3
        // seconds, as the first test asserts.
        feed(cmd(CtcService.CMD_DEVICE_INFO, 0x1e, 0x5c, 0x1a, 0, 3));
        return CtcService.instance;
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** 终端发来一帧，等服务在主线程处理完 */
    private void feed(byte[] packet) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Pending work is run first, so the idle check below only sees what this frame causes.
        main.idle();
        feeder.write(SmsPacketEncoder.escapeBytes(packet));
        feeder.write(CtcService.FRAME_END);
        // Up to 500 waits of 10 ms, five seconds in all, for the reading thread to post the frame
        // to the main looper.
        for (int i = 0; i < 500 && main.isIdle(); i++) Thread.sleep(10);
        main.idle();
    }

    /** 北斗号 sender 的终端发来的消息：文本或位置包 */
    private void fromTerminal(int sender, String text, byte[] tpdu) throws Exception {
        // The packet is built while localAddress holds sender, which then appears as the sending
        // terminal; the own address is restored afterwards.
        int own = CtcService.deviceInfo.localAddress;
        CtcService.deviceInfo.localAddress = sender;
        byte[] sms = sms(text, tpdu);
        CtcService.deviceInfo.localAddress = own;
        feed(SmsPacketEncoder.buildChecksummedPacket(CtcService.CMD_RECEIVE_MESSAGE, sms));
    }

    private static byte[] location(int mode, double lat) throws Exception {
        // Longitude 116.5, altitude -5, extra text "1.5,90"; the tests use mode 1 for an answer to
        // a Beidou request, 2 for a report and 0 for SOS.
        return SmsPacketEncoder.buildLocationPacket(0, mode, new long[] { 1 }, CtcService.ENC_BEIDOU, 116.5, lat, -5, "1.5,90");
    }

    /** 地图上最后一个标记的图标与纬度 */
    private String lastMarker() {
        java.util.List<Overlay> o = ((MapView) activity.findViewById(R.id.bmapsView)).getMap().overlays;
        // Icon id and first point's latitude of the newest overlay, e.g. "<icon>@39.5".
        return o.get(o.size() - 1).icon + "@" + o.get(o.size() - 1).points.get(0).latitude;
    }

    /** 记录列表页面的各行 */
    private String rows(Class<? extends Activity> screen, int type) {
        // Every screen gets the extra; screens that do not read it ignore it.
        ListView list = Robolectric.buildActivity(screen, new Intent(activity, screen).putExtra("locationType", type))
                .setup().get().findViewById(R.id.list);
        String s = "";
        // Each row is followed by "|", so a single row gives "row|".
        for (int i = 0; i < list.getCount(); i++) s += list.getItemAtPosition(i) + "|";
        return s;
    }

    private AlertDialog click(int id) {
        activity.findViewById(id).performClick();
        // The latest dialog, which is whatever the click opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 按频度 60 调位 412345 */
    private void call() throws Exception {
        AlertDialog d = click(R.id.btn_call_others_location);
        ((EditText) d.findViewById(R.id.contact_address)).setText("412345");
        ((EditText) d.findViewById(R.id.frequence)).setText("60");
        ok();
        // The call goes out as an SMS packet holding an address packet of kind 0, ADDR_REQUEST,
        // frequency text "60" and the number's bytes.
        expect(sms("", SmsPacketEncoder.buildAddressPacket(0, CtcService.ADDR_REQUEST, "60", "412345".getBytes())));
    }

    /** 声音设置为 uri，返回将要播放它的播放器 */
    private ShadowMediaPlayer[] sound(int key, String uri) {
        AppPreferences.getInstance(activity).put(activity.getString(key), uri);
        // Every source gets empty media info so the player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The array lets the lambda store the shadow of the next created player for the test to
        // read.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        return player;
    }

    private static byte[] cmd(int code, int... data) {
        byte[] b = new byte[data.length];
        // Each int is cut to its low byte, so 0xbe stays the byte 0xbe.
        for (int i = 0; i < b.length; i++) b[i] = (byte) data[i];
        return SmsPacketEncoder.buildChecksummedPacket(code, b);
    }

    private static byte[] sms(String text, byte[] tpdu) {
        return SmsPacketEncoder.buildSmsPacket(text, tpdu);
    }

    private void expect(byte[] packet) throws Exception {
        // The service escapes bytes on the wire, so the expected packet is escaped the same way;
        // readFully blocks until that many bytes arrive.
        byte[] want = SmsPacketEncoder.escapeBytes(packet), got = new byte[want.length];
        sink.readFully(got);
        assertArrayEquals(want, got);
        // Nothing beyond the packet may have been written.
        assertEquals(0, sink.available());
    }

    @Test
    public void answerOnConnectFillsNumberAndInterval() throws Exception {
        start();
        assertTrue(CtcService.checkConnection(false));
        assertEquals(0x1e5c1a, CtcService.deviceInfo.localAddress);
        assertEquals(3, CtcService.config.minReportFrequency);
    }

    @Test
    public void noPairedTerminalShowsTip() {
        Robolectric.buildService(CtcService.class).create();
        // No bonded device, so checkConnection(true) fails and shows the not-connected toast.
        assertFalse(CtcService.checkConnection(true));
        assertEquals(MyApplication.instance.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandSenderPutsPacketsOnSocket() throws Exception {
        CtcService.CommandSender c = start().commandSender;
        c.sendContinueLocate(true);
        expect(cmd(CtcService.CMD_CONTINUE_LOCATE, 1));
        c.sendTrackReport(false);
        expect(cmd(CtcService.CMD_TRACK_REPORT, 0));
        c.sendTrackReportParams(0x123456, 60);
        // 0x123456 as three bytes, then 60 as two bytes 0 and 60.
        expect(cmd(CtcService.CMD_TRACK_REPORT_PARAMS, 0x12, 0x34, 0x56, 0, 60));
        c.sendContinueLocationReport(true);
        expect(cmd(CtcService.CMD_CONTINUE_REPORT, 1));
        c.sendContinueReportParams(0x1e, 300);
        // 0x1e padded to three bytes 0, 0, 0x1e; 300 is 0x012c, sent as 1 and 0x2c.
        expect(cmd(CtcService.CMD_CONTINUE_REPORT_PARAMS, 0, 0, 0x1e, 1, 0x2c));
        c.sendPresetMessage(1, "救命");
        // Slot 1, followed by the encoded bytes of the text.
        expect(cmd(CtcService.CMD_PRESET_MESSAGE, 1, 0xbe, 0xc8, 0xc3, 0xfc));
        c.sendSosContacts(new long[] { 13800138000L, 0 });
        // Each number takes five big-endian bytes: 13800138000 is 0x03368d6510, giving 3, 0x36,
        // 0x8d, 0x65, 0x10, and 0 gives five zeros.
        expect(cmd(CtcService.CMD_SOS_CONTACTS, 3, 0x36, 0x8d, 0x65, 0x10, 0, 0, 0, 0, 0));
        c.sendSos(1);
        expect(cmd(CtcService.CMD_SOS, 1));
    }

    @Test
    public void protocolPutsPacketsOnSocket() throws Exception {
        CtcService.Protocol p = start().protocol;
        p.requestPosition(3);
        // Mode 3 as a single data byte.
        expect(cmd(CtcService.CMD_REQUEST_POSITION, 3));
        p.requestOthersLocation(MOBILE, 60);
        // A location request to a phone is an SMS with an address packet of kind 0, ADDR_REQUEST
        // and the frequency as text.
        expect(sms("", SmsPacketEncoder.buildAddressPacket(0, CtcService.ADDR_REQUEST, "60", MOBILE.getBytes())));
        p.shareLocation(13800138000L, 2);
        // Sharing uses kind 1, ADDR_SHARE and the hours as text.
        expect(sms("", SmsPacketEncoder.buildAddressPacket(1, CtcService.ADDR_SHARE, "2", MOBILE.getBytes())));
        p.sendLocationReportToMobile(2, 13800138000L, 116.5, 39.9, 1.5, 50, 90);
        // Arguments run type, number, longitude, latitude, speed, altitude, direction; speed and
        // direction become the text "1.5,90.0", and the packet uses kind 2 with mobile encoding.
        expect(sms("", SmsPacketEncoder.buildLocationPacket(2, 2, new long[] { 13800138000L }, CtcService.ENC_MOBILE,
                116.5, 39.9, 50, "1.5,90.0")));
        p.sendLocationReportToBeidou(2, 123456, 116.5, 39.9, 1.5, -5, 90);
        // The Beidou form uses kind 3, Beidou encoding and the negative altitude as given.
        expect(sms("", SmsPacketEncoder.buildLocationPacket(3, 2, new long[] { 123456 }, CtcService.ENC_BEIDOU,
                116.5, 39.9, -5, "1.5,90.0")));
    }

    @Test
    public void beidouAnswerShownAsBeidouFix() throws Exception {
        start();
        ListView modes = click(R.id.btn_my_locatoin).getListView();
        // Item 1 is the Beidou mode, sent as POSITION_BEIDOU.
        modes.performItemClick(null, 1, 1);
        ok();
        expect(cmd(CtcService.CMD_REQUEST_POSITION, CtcService.POSITION_BEIDOU));
        // The answer comes back under the same command code as the request, carrying a mode-1
        // location packet.
        feed(SmsPacketEncoder.buildChecksummedPacket(CtcService.CMD_REQUEST_POSITION, location(1, 39.5)));
        assertEquals("定位方式：北斗定位", ((TextView) activity.findViewById(R.id.locate_mode)).getText().toString());
        assertEquals("经度：116°30'00.00\"\n纬度：39°30'00.00\"", ((TextView) activity.findViewById(R.id.lngAndLat)).getText().toString());
        // Altitude is shown with one decimal: -5 becomes -5.0米.
        assertEquals("高程：-5.0米", ((TextView) activity.findViewById(R.id.altitude)).getText().toString());
    }

    @Test
    public void messageListedWithBadgeSoundAndVibration() throws Exception {
        start();
        ShadowMediaPlayer[] player = sound(R.string.key_smsRingtoneOfReceiving, "content://media/internal/audio/media/3");
        // A null TPDU makes a plain text message.
        fromTerminal(412345, "你好", null);
        click(R.id.tab_sms);
        ListView list = activity.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        TextView badge = (TextView) ((ViewGroup) row.findViewById(R.id.msg).getParent()).getChildAt(1);
        // No contact matches, so the name is the raw number; the badge counts one unread.
        assertEquals("412345你好1", ((TextView) row.findViewById(R.id.name)).getText() + "" + ((TextView) row.findViewById(R.id.msg)).getText() + badge.getText());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void reportPendingWithRecordAndNotification() throws Exception {
        start();
        // A mode-2 packet not asked for is a report: it gets the report icon, a type-2 record
        // whose remark "1.5,90" forms the fourth row line, and a notification.
        fromTerminal(412345, "", location(2, 39.5));
        assertEquals(R.drawable.icon_gcoding + "@39.5", lastMarker());
        assertTrue(rows(ReceivedLocationRecordActivity.class, 2).matches("412345\n.*\n经度：116.500000 纬度：39.500000\n1.5,90\\|"));
        ShadowNotificationManager n = shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE));
        // The notification's intent reopens MainActivity, which draws the pending report again.
        Intent open = shadowOf(n.getNotification(CtcService.NOTIFY_RECEIVED_LOCATION).contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.icon_gcoding + "@39.5", lastMarker());
        // The sum is 0 only if the pending count is zero and no notification is left.
        assertEquals(0, CtcService.pendingLocationCount + n.size());
    }

    @Test
    public void sosAlarmShownAndRecorded() throws Exception {
        start();
        // A mode-0 packet is an SOS: SOS icon, a type-4 record and nothing pending.
        fromTerminal(412345, "", location(0, 39.5));
        assertEquals(R.drawable.icon_sos + "@39.5", lastMarker());
        assertTrue(rows(ReceivedLocationRecordActivity.class, 4).matches("412345\n[^|]*\\|"));
        assertEquals(0, CtcService.pendingLocationCount);
    }

    @Test
    public void callAnswersMakeHistoryAndOneTrack() throws Exception {
        start();
        call();
        // Both answers to the call are stored as history records (type 1) and joined into one
        // two-point track; none is pending.
        fromTerminal(412345, "", location(2, 39.5));
        fromTerminal(412345, "", location(2, 39.6));
        assertTrue(rows(HistoryCallLocationRecordActivity.class, 1).matches("(412345\n[^|]*\\|){2}"));
        assertTrue(rows(TrackRecordActivity.class, 0).matches("412345\n.*  2个点\\|"));
        assertEquals(0, CtcService.pendingLocationCount);
    }

    @Test
    public void stopCallDiffersFromOneTimeCall() throws Exception {
        start();
        call();
        main.pause().stop().destroy(); // 返回键离开，再从桌面打开
        open();
        // The call outlives the recreated screen, so this click stops it: the label returns to 调位
        // and a cancel packet goes out.
        click(R.id.btn_call_others_location);
        assertEquals("调位", ((Button) activity.findViewById(R.id.btn_call_others_location)).getText());
        byte[] stop = SmsPacketEncoder.buildAddressPacket(1, CtcService.ADDR_CANCEL, "0", "412345".getBytes());
        // The cancel packet differs from a zero-frequency request, so expect can tell them apart.
        assertFalse(java.util.Arrays.equals(stop, SmsPacketEncoder.buildAddressPacket(1, CtcService.ADDR_REQUEST, "0", "412345".getBytes())));
        expect(sms("", stop));
        fromTerminal(412345, "", location(2, 39.5));
        // Once the call is stopped, a report from the same terminal counts as pending, unlike the
        // answers during a call.
        assertEquals(1, CtcService.pendingLocationCount);
    }

    @Test
    public void sosScreenSendsAlarmAndPlaysSosSound() throws Exception {
        start();
        String uri = "content://media/internal/audio/media/7";
        ShadowMediaPlayer[] player = sound(R.string.key_sos_ringtone, uri);
        // The SOS button on the SMS page opens the SOS screen with type 1; its confirm sends
        // CMD_SOS 1 and plays the ringtone set above.
        activity.findViewById(R.id.btn_sos).performClick();
        Robolectric.buildActivity(SosDialogActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().findViewById(R.id.btn_confirm).performClick();
        expect(cmd(CtcService.CMD_SOS, 1));
        assertEquals(uri, player[0].getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }
}
