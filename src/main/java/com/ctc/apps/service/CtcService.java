package com.ctc.apps.service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ctc.apps.util.ByteUtils;
import com.ctc.apps.util.SmsPacketEncoder;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.enterprise.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 通过蓝牙 RFCOMM 与已配对的北斗终端通信。
 * <p>
 * 发给终端的命令：SmsPacketEncoder.buildChecksummedPacket(命令码, 用户数据)；
 * 由终端转发给其他终端或手机的：buildSmsPacket("", 位置包或地址包)。写出前都经 escapeBytes。
 * <p>
 * 连上后发送 CMD_DEVICE_INFO（无用户数据）。终端回复同样布局、同样转义的 13 字节：
 * d1 | 命令码 3 字节 | 00 00 01 | 本机北斗地址 3 字节 | 最小报告频度（秒）2 字节 | 校验码，数值高位在前。
 */
public class CtcService extends Service {
    private static final String TAG = "CtcService";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int NOTIFY_RECEIVED_LOCATION = 1;

    public static final int CMD_DEVICE_INFO = 0x01;
    public static final int CMD_REQUEST_POSITION = 0x02;
    public static final int CMD_CONTINUE_LOCATE = 0x03;
    public static final int CMD_TRACK_REPORT = 0x04;
    public static final int CMD_TRACK_REPORT_PARAMS = 0x05;
    public static final int CMD_CONTINUE_REPORT = 0x06;
    public static final int CMD_CONTINUE_REPORT_PARAMS = 0x07;
    public static final int CMD_PRESET_MESSAGE = 0x08;
    public static final int CMD_SOS_CONTACTS = 0x09;
    public static final int CMD_SOS = 0x0a;

    /** requestPosition 的北斗定位方式 */
    public static final int POSITION_BEIDOU = 1;
    /** 位置包的号码类型 */
    public static final int ENC_BEIDOU = 0, ENC_MOBILE = 1;
    /** 地址包的请求类型 */
    public static final byte ADDR_SHARE = 1, ADDR_REQUEST = 2;

    public static CtcService instance;
    public static final DeviceInfo deviceInfo = new DeviceInfo();
    public static final Config config = new Config();
    public static int pendingLocationCount;

    public Protocol protocol;
    public CommandSender commandSender;
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private int serialNumber;

    public static class DeviceInfo {
        public int localAddress;
    }

    public static class Config {
        public int minReportFrequency;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        protocol = new Protocol();
        commandSender = new CommandSender();
        new Thread(this::connect).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
        super.onDestroy();
    }

    private void connect() {
        try {
            // 第一个已配对设备即终端
            socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            command(CMD_DEVICE_INFO, new byte[0]);
            byte[] a = new byte[13];
            for (int i = 0; i < a.length; i++) {
                a[i] = (byte) readUnescaped(in);
            }
            deviceInfo.localAddress = number(a, 7, 3);
            config.minReportFrequency = number(a, 10, 2);
        } catch (Exception e) {
            // 没有蓝牙、没有配对终端或连接失败：保持未连接
            Log.e(TAG, "connect", e);
        }
    }

    /** escapeBytes 的逆过程，读一个字节 */
    private static int readUnescaped(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("closed");
        if (b != 0x5c) return b;
        b = in.read();
        return b == 0x45 ? 0x1e : b == 0x5a ? 0x1a : 0x5c;
    }

    private static int number(byte[] a, int from, int length) {
        int n = 0;
        for (int i = from; i < from + length; i++) {
            n = n << 8 | (a[i] & 0xff);
        }
        return n;
    }

    public static boolean checkConnection(boolean showTip) {
        boolean connected = instance != null && instance.socket != null && instance.socket.isConnected();
        if (!connected && showTip) {
            Toast.makeText(MyApplication.instance, R.string.device_not_connected, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static void clearReceivedNotification() {
        ((NotificationManager) MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFY_RECEIVED_LOCATION);
    }

    private void send(byte[] packet) {
        try {
            if (out != null) out.write(SmsPacketEncoder.escapeBytes(packet));
        } catch (IOException e) {
            Log.e(TAG, "send", e);
        }
    }

    private void command(int cmd, byte[] data) {
        send(SmsPacketEncoder.buildChecksummedPacket(cmd, data));
    }

    private void passOn(byte[] tpdu) {
        send(SmsPacketEncoder.buildSmsPacket("", tpdu));
    }

    private static byte[] gb2312(String text) {
        return text.getBytes(Charset.forName("GB2312"));
    }

    public class Protocol {
        public void requestPosition(int mode) {
            command(CMD_REQUEST_POSITION, new byte[] { (byte) mode });
        }

        public void requestOthersLocation(String number, int frequency) {
            passOn(SmsPacketEncoder.buildAddressPacket(serialNumber++, ADDR_REQUEST, String.valueOf(frequency), number.getBytes()));
        }

        /** 频度为 0 的定位请求 */
        public void cancelOthersLocation(String number) {
            requestOthersLocation(number, 0);
        }

        public void shareLocation(long mobile, int hours) {
            passOn(SmsPacketEncoder.buildAddressPacket(serialNumber++, ADDR_SHARE, String.valueOf(hours),
                    String.valueOf(mobile).getBytes()));
        }

        public void sendLocationReportToMobile(int type, long mobile, double lng, double lat, double speed,
                double altitude, double direction) {
            report(type, mobile, ENC_MOBILE, lng, lat, speed, altitude, direction);
        }

        public void sendLocationReportToBeidou(int type, int number, double lng, double lat, double speed,
                double altitude, double direction) {
            report(type, number, ENC_BEIDOU, lng, lat, speed, altitude, direction);
        }

        /** 位置包的文本为 "速度,方向" */
        private void report(int type, long number, int enc, double lng, double lat, double speed,
                double altitude, double direction) {
            try {
                passOn(SmsPacketEncoder.buildLocationPacket(serialNumber++, type, new long[] { number }, enc,
                        lng, lat, (int) altitude, speed + "," + direction));
            } catch (Exception e) {
                Log.e(TAG, "report", e);
            }
        }
    }

    /** 用户数据：开关为 1/0 一字节；地址 3 字节；频度（秒）2 字节；手机号 5 字节 */
    public class CommandSender {
        public void sendContinueLocate(boolean on) {
            command(CMD_CONTINUE_LOCATE, new byte[] { (byte) (on ? 1 : 0) });
        }

        public void sendTrackReport(boolean on) {
            command(CMD_TRACK_REPORT, new byte[] { (byte) (on ? 1 : 0) });
        }

        public void sendTrackReportParams(int centerId, int frequency) {
            command(CMD_TRACK_REPORT_PARAMS, ByteUtils.concat(ByteUtils.toBytes(centerId, 3), ByteUtils.toBytes(frequency, 2)));
        }

        public void sendContinueLocationReport(boolean on) {
            command(CMD_CONTINUE_REPORT, new byte[] { (byte) (on ? 1 : 0) });
        }

        public void sendContinueReportParams(int address, int frequency) {
            command(CMD_CONTINUE_REPORT_PARAMS, ByteUtils.concat(ByteUtils.toBytes(address, 3), ByteUtils.toBytes(frequency, 2)));
        }

        /** 序号 1 字节 + GB2312 文本 */
        public void sendPresetMessage(int index, String text) {
            command(CMD_PRESET_MESSAGE, ByteUtils.concat(new byte[] { (byte) index }, gb2312(text)));
        }

        public void sendSosContacts(long[] numbers) {
            byte[] data = new byte[0];
            for (long n : numbers) {
                data = ByteUtils.concat(data, ByteUtils.toBytes(n, 5));
            }
            command(CMD_SOS_CONTACTS, data);
        }

        /** type 1 报警，0 报平安 */
        public void sendSos(int type) {
            command(CMD_SOS, new byte[] { (byte) type });
        }
    }
}
