package com.ctc.apps.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.Button;

import com.ctc.apps.util.SmsPacketEncoder;
import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.SosDialogActivity;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CtcServiceTest {
    private static final String MOBILE = "13800138000";
    private DataInputStream sink;
    private MainActivity activity;

    /** 应用启动服务；终端回复地址 0x1e5c1a（含需转义的字节）与最小频度 3 秒 */
    private CtcService start() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(CtcService.SPP_UUID);
        sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        CtcService.config.minReportFrequency = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(CtcService.class, shadowOf(activity).getNextStartedService()).create();
        expect(cmd(CtcService.CMD_DEVICE_INFO));
        shadowOf(socket).getInputStreamFeeder().write(SmsPacketEncoder.escapeBytes(
                cmd(CtcService.CMD_DEVICE_INFO, 0x1e, 0x5c, 0x1a, 0, 3)));
        for (int i = 0; i < 500 && CtcService.config.minReportFrequency == 0; i++) Thread.sleep(10);
        return CtcService.instance;
    }

    private static byte[] cmd(int code, int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) data[i];
        return SmsPacketEncoder.buildChecksummedPacket(code, b);
    }

    private static byte[] sms(byte[] tpdu) {
        return SmsPacketEncoder.buildSmsPacket("", tpdu);
    }

    private void expect(byte[] packet) throws Exception {
        byte[] want = SmsPacketEncoder.escapeBytes(packet), got = new byte[want.length];
        sink.readFully(got);
        assertArrayEquals(want, got);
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
        expect(cmd(CtcService.CMD_TRACK_REPORT_PARAMS, 0x12, 0x34, 0x56, 0, 60));
        c.sendContinueLocationReport(true);
        expect(cmd(CtcService.CMD_CONTINUE_REPORT, 1));
        c.sendContinueReportParams(0x1e, 300);
        expect(cmd(CtcService.CMD_CONTINUE_REPORT_PARAMS, 0, 0, 0x1e, 1, 0x2c));
        c.sendPresetMessage(1, "救命");
        expect(cmd(CtcService.CMD_PRESET_MESSAGE, 1, 0xbe, 0xc8, 0xc3, 0xfc));
        c.sendSosContacts(new long[] { 13800138000L, 0 });
        expect(cmd(CtcService.CMD_SOS_CONTACTS, 3, 0x36, 0x8d, 0x65, 0x10, 0, 0, 0, 0, 0));
        c.sendSos(1);
        expect(cmd(CtcService.CMD_SOS, 1));
    }

    @Test
    public void protocolPutsPacketsOnSocket() throws Exception {
        CtcService.Protocol p = start().protocol;
        p.requestPosition(3);
        expect(cmd(CtcService.CMD_REQUEST_POSITION, 3));
        p.requestOthersLocation(MOBILE, 60);
        expect(sms(SmsPacketEncoder.buildAddressPacket(0, CtcService.ADDR_REQUEST, "60", MOBILE.getBytes())));
        p.cancelOthersLocation(MOBILE);
        expect(sms(SmsPacketEncoder.buildAddressPacket(1, CtcService.ADDR_REQUEST, "0", MOBILE.getBytes())));
        p.shareLocation(13800138000L, 2);
        expect(sms(SmsPacketEncoder.buildAddressPacket(2, CtcService.ADDR_SHARE, "2", MOBILE.getBytes())));
        p.sendLocationReportToMobile(2, 13800138000L, 116.5, 39.9, 1.5, 50, 90);
        expect(sms(SmsPacketEncoder.buildLocationPacket(3, 2, new long[] { 13800138000L }, CtcService.ENC_MOBILE,
                116.5, 39.9, 50, "1.5,90.0")));
        p.sendLocationReportToBeidou(2, 123456, 116.5, 39.9, 1.5, -5, 90);
        expect(sms(SmsPacketEncoder.buildLocationPacket(4, 2, new long[] { 123456 }, CtcService.ENC_BEIDOU,
                116.5, 39.9, -5, "1.5,90.0")));
    }

    @Test
    public void beidouCountDownReachesLocationPage() throws Exception {
        start();
        MyApplication.instance.beidouLocator.requestLocation();
        expect(cmd(CtcService.CMD_REQUEST_POSITION, CtcService.POSITION_BEIDOU));
        Button report = activity.findViewById(R.id.btn_report_location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(report.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(report.isEnabled());
    }

    @Test
    public void sosScreenSendsAlarmAndPlaysSosSound() throws Exception {
        start();
        String sound = "content://media/internal/audio/media/7";
        AppPreferences.getInstance(activity).put(activity.getString(R.string.key_sos_ringtone), sound);
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        activity.findViewById(R.id.btn_sos).performClick();
        Robolectric.buildActivity(SosDialogActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().findViewById(R.id.btn_confirm).performClick();
        expect(cmd(CtcService.CMD_SOS, 1));
        assertEquals(sound, player[0].getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }
}
