/*
 * Background service that owns the Bluetooth link to the terminal. onCreate starts a thread that
 * connects to the first bonded device, asks for device info, then reads escaped frames in a loop
 * and posts each one to the main thread. received() splits each frame by command code into one of
 * three cases: device info, the terminal's own fix, or a forwarded message that holds either text
 * or a location packet. Results are stored through ConversationDao and announced by broadcast,
 * sound, vibration, speech or notification. Outgoing packets go through Protocol (packets the
 * terminal passes on) or CommandSender (commands to the terminal), and both end in send().
 */
package com.ctc.apps.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.db.ConversationDao.LocationRecord;
import com.ctc.apps.db.TrackRecord;
import com.ctc.apps.model.GeoPoint;
import com.ctc.apps.util.ByteUtils;
import com.ctc.apps.util.DateUtils;
import com.ctc.apps.util.NotificationSoundHelper;
import com.ctc.apps.util.SmsPacketEncoder;
import com.ctc.apps.util.SpeechServiceChecker;
import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.enterprise.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * 通过蓝牙 RFCOMM 与已配对的北斗终端通信。
 * <p>
 * 发给终端的命令：SmsPacketEncoder.buildChecksummedPacket(命令码, 用户数据)；
 * 由终端转发给其他终端或手机的：buildSmsPacket("", 位置包或地址包)。写出前都经 escapeBytes。
 * <p>
 * 连上后发送 CMD_DEVICE_INFO（无用户数据）。终端发来的每一帧都是同样布局、同样转义的命令包，以一个
 * FRAME_END（0x1e，转义后不会出现在帧内）结束，在主线程按命令码处理，数值高位在前：
 * <ul>
 * <li>CMD_DEVICE_INFO 回复，共 13 字节：d1 | 命令码 3 字节 | 00 00 01 | 本机北斗地址 3 字节 |
 * 最小报告频度（秒）2 字节 | 校验码。</li>
 * <li>CMD_REQUEST_POSITION：终端自身的定位结果，用户数据为 buildLocationPacket 的布局，文本为 "速度,方向"。
 * 上次 requestPosition 的方式为 POSITION_BEIDOU 时记为北斗定位，否则为 GPS 定位。</li>
 * <li>CMD_RECEIVE_MESSAGE：其他终端发来的消息，用户数据为 buildSmsPacket 的布局：GB2312 文本 |
 * 长度（tpdu 长度 + 11）2 字节 | 发送方北斗地址 3 字节 | tpdu | 校验码。没有 tpdu 时是一条短信，
 * 存为未读的收到消息；tpdu 为 buildLocationPacket 的布局时是一个位置：方式字节为 0xc7（mode 0）的是
 * SOS 报警（记录类型 4），应答本机调位的号码的是调位记录（类型 1，按频度调位的应答连成一条轨迹），
 * 其余是位置报告（类型 2，计入 pendingLocationCount 并发通知）。</li>
 * </ul>
 */
public class CtcService extends Service {
    private static final String TAG = "CtcService";
    /**
     * Standard Serial Port Profile UUID used for the RFCOMM socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Fixed notification id: each received-location notification replaces the previous one, and
     * clearReceivedNotification cancels it.
     */
    public static final int NOTIFY_RECEIVED_LOCATION = 1;

    /**
     * Command codes, compared against the three bytes that follow a frame's first byte.
     */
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
    public static final int CMD_RECEIVE_MESSAGE = 0x0b;
    /** 终端发来的每帧的结束标记 */
    public static final int FRAME_END = 0x1e;

    /** requestPosition 的北斗定位方式 */
    public static final int POSITION_BEIDOU = 1;
    /** 位置包的号码类型 */
    public static final int ENC_BEIDOU = 0, ENC_MOBILE = 1;
    /** 地址包的请求类型 */
    public static final byte ADDR_SHARE = 1, ADDR_REQUEST = 2, ADDR_CANCEL = 3;
    /** 北斗号发来的消息的地址类型（会话列表显示北斗头像） */
    public static final int ADDRESS_BEIDOU = 1;
    private static final String CHANNEL_RECEIVED_LOCATION = "received_location";

    /**
     * Set in onCreate and cleared in onDestroy. The static helpers and BeidouLocator reach the
     * service through it.
     */
    public static CtcService instance;
    /**
     * Filled from the device-info reply; localAddress and minReportFrequency stay 0 until that
     * reply arrives.
     */
    public static final DeviceInfo deviceInfo = new DeviceInfo();
    public static final Config config = new Config();
    public static int pendingLocationCount;

    public Protocol protocol;
    public CommandSender commandSender;
    /**
     * These fields are volatile because the connect thread writes them while the main thread reads
     * them in send, checkConnection and onDestroy.
     */
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    /**
     * Sequence number taken and incremented once for each passed-on packet.
     */
    private int serialNumber;
    /**
     * Mode of the last requestPosition call. It is read when the terminal's own fix arrives, to
     * choose the Beidou or GPS label.
     */
    private int positionMode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech speech;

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
        // Connecting and reading block, so they run off the main thread.
        new Thread(this::connect).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (speech != null) speech.shutdown();
        try {
            // Closing the socket makes the blocked read on the connect thread throw, which ends
            // that thread through its catch.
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
            // First command after connecting; its reply fills deviceInfo and config.
            command(CMD_DEVICE_INFO, new byte[0]);
            while (true) {
                byte[] frame = readFrame(in);
                // Each pass creates a new frame array, so every posted lambda handles its own
                // frame. Database and broadcast work then runs on the main thread, outside the
                // read loop.
                handler.post(() -> received(frame));
            }
        } catch (Exception e) {
            // 没有蓝牙、没有配对终端、连接失败或已断开：保持未连接
            Log.e(TAG, "connect", e);
        }
    }

    /** 读到 FRAME_END 为止的一帧，并做 escapeBytes 的逆过程 */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Reads up to FRAME_END. End of stream throws, which stops the connect loop.
        for (int b = in.read(); b != FRAME_END; b = in.read()) {
            if (b < 0) throw new IOException("closed");
            if (b == 0x5c) {
                b = in.read();
                // A 0x5c followed by 0x45 gives 0x1e, and followed by 0x5a gives 0x1a. With any
                // other following byte, that byte is consumed and the result is 0x5c.
                b = b == 0x45 ? 0x1e : b == 0x5a ? 0x1a : 0x5c;
            }
            frame.write(b);
        }
        return frame.toByteArray();
    }

    private void received(byte[] frame) {
        // User data starts after the first byte, the three command bytes and three more header
        // bytes, and stops before the final checksum. Example: a 13-byte device-info reply leaves
        // 5 bytes, a 3-byte address followed by a 2-byte frequency.
        byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 1);
        switch (number(frame, 1, 3)) {
            case CMD_DEVICE_INFO:
                deviceInfo.localAddress = number(data, 0, 3);
                // Minimum report frequency in seconds, which BeidouLocator uses as the start of
                // its countdown.
                config.minReportFrequency = number(data, 3, 2);
                break;
            case CMD_REQUEST_POSITION:
                GeoPoint p = location(data);
                // The packet text is "speed,direction", the same format report() writes.
                String[] speedDirection = text(data).split(",");
                p.speed = Double.parseDouble(speedDirection[0]);
                p.direction = Double.parseDouble(speedDirection[1]);
                // The label comes from the mode of the most recent requestPosition call, not from
                // anything in the reply.
                MyApplication.instance.setLocation(p, getString(positionMode == POSITION_BEIDOU
                        ? R.string.location_mode_bd : R.string.location_mode_gps));
                break;
            case CMD_RECEIVE_MESSAGE:
                // 文本长度未知，由长度字段反推：文本长度 + 长度字段 = 数据长度 + 5
                int t = 0;
                while (number(data, t, 2) + t != data.length + 5) t++;
                // Example for the search above: 4 text bytes and no tpdu make 10 data bytes with a
                // length field of 11, and at t=4 the sum 11+4 equals 10+5. The 3 sender bytes
                // after the length field are kept as a decimal string.
                String sender = String.valueOf(number(data, t + 2, 3));
                // The tpdu runs from after the sender to before the checksum. In the example the
                // range is empty, so the frame carries a text message.
                byte[] tpdu = Arrays.copyOfRange(data, t + 5, data.length - 1);
                if (tpdu.length == 0) {
                    receivedMessage(sender, new String(data, 0, t, Charset.forName("GB2312")));
                } else {
                    receivedLocation(sender, tpdu);
                }
                break;
        }
    }

    private void receivedMessage(String sender, String body) {
        // Stored as type 1 (received) under the Beidou address type; the table default makes it
        // unread.
        new ConversationDao(this).insertMessage(sender, ADDRESS_BEIDOU, body, System.currentTimeMillis(), 1);
        sendBroadcast(new Intent("com.ctc.csmsv2bluetooth.intent.action.receive_sms"));
        NotificationSoundHelper.playNotificationSound(this, R.string.key_smsRingtoneOfReceiving);
        AppPreferences preferences = AppPreferences.getInstance(this);
        // Vibrates only when silence is off and vibration is on. Silence defaults to off and
        // vibration to on.
        if (!preferences.getBoolean(getString(R.string.key_msg_silence), false)
                && preferences.getBoolean(getString(R.string.key_msg_vibrate), true)) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
        if (preferences.getBoolean(getString(R.string.key_voice_broadcast), false) && SpeechServiceChecker.isInstalled()) {
            // The speech engine is built on first use and speaks this message from its init
            // callback. Later messages queue behind any speech already in progress.
            if (speech == null) {
                speech = new TextToSpeech(this, status -> speech.speak(body, TextToSpeech.QUEUE_ADD, null),
                        SpeechServiceChecker.PACKAGE);
            } else {
                speech.speak(body, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    private void receivedLocation(String sender, byte[] tpdu) {
        ConversationDao dao = new ConversationDao(this);
        // Position and text come from the location packet carried as the tpdu. The record starts
        // as a type 2 report with an empty name, and the current time fills both time fields.
        GeoPoint p = location(tpdu);
        String now = DateUtils.now();
        LocationRecord record = new LocationRecord(sender, "", 2, now, p.longitude, p.latitude, text(tpdu), now);
        String action = "receive_others_location", extra = "location_info";
        // A mode byte of 0xc7 marks an SOS alarm, which becomes record type 4 and is sent with the
        // SOS action and extra key.
        if ((tpdu[3] & 0xff) == 0xc7) {
            record.type = 4;
            action = "receive_sos_location";
            extra = "location_info_sos";
        } else if (protocol.calls.containsKey(sender)) {
            record.type = 1;
            TrackRecord track = protocol.calls.get(sender);
            if (track == null) {
                // 单次调位已应答
                protocol.calls.remove(sender);
            } else {
                track.points.add(p);
                dao.saveTrack(track);
            }
        } else {
            // Anything else is an unrequested report, so it is counted and shown as a
            // notification.
            pendingLocationCount++;
            notifyReceivedLocation(sender);
        }
        // Every case is stored and then broadcast, with the record as a Serializable extra.
        dao.insertLocation(record);
        sendBroadcast(new Intent(action).putExtra(extra, record));
    }

    private void notifyReceivedLocation(String sender) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an id that already exists adds no second channel, so this
            // can run before each notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_RECEIVED_LOCATION,
                    getString(R.string.title_received_records), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tapping the notification opens MainActivity, and auto-cancel removes the notification
        // after the tap.
        manager.notify(NOTIFY_RECEIVED_LOCATION, new NotificationCompat.Builder(this, CHANNEL_RECEIVED_LOCATION)
                .setSmallIcon(R.drawable.icon_gcoding)
                .setContentTitle(getString(R.string.title_received_records))
                .setContentText(sender)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .setAutoCancel(true)
                .build());
    }

    /** buildLocationPacket 的逆过程：经纬度和高程 */
    private static GeoPoint location(byte[] p) {
        // Longitude, then latitude, each a 4-byte big-endian value in millionths of a degree:
        // 116500000 gives 116.5.
        GeoPoint g = new GeoPoint(number(p, 4, 4) / 1e6, number(p, 8, 4) / 1e6);
        int height = number(p, 12, 2);
        // The top bit is the sign over a 15-bit magnitude: 0x8010 gives -16 and 0x0010 gives 16.
        g.altitude = (height & 0x8000) == 0 ? height : -(height & 0x7fff);
        return g;
    }

    /** 位置包的文本：编号之后的长度 1 字节 + GB2312 文本 */
    private static String text(byte[] p) {
        // Byte 14 counts the 6-byte entries that follow it, and the text length byte comes right
        // after them. Example: one entry puts the length at byte 21 and the text from byte 22.
        int at = 15 + 6 * p[14];
        return new String(p, at + 1, p[at] & 0xff, Charset.forName("GB2312"));
    }

    private static int number(byte[] a, int from, int length) {
        int n = 0;
        for (int i = from; i < from + length; i++) {
            // Reads unsigned bytes big-endian: 0x01 0x2c gives 300.
            n = n << 8 | (a[i] & 0xff);
        }
        return n;
    }

    public static boolean checkConnection(boolean showTip) {
        // False while the service is absent, before a socket exists, or when the socket never
        // connected.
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
            // Writes nothing until the output stream is set, and only logs write errors, so
            // callers get no sign of failure.
            if (out != null) out.write(SmsPacketEncoder.escapeBytes(packet));
        } catch (IOException e) {
            Log.e(TAG, "send", e);
        }
    }

    private void command(int cmd, byte[] data) {
        // Commands go to the terminal itself as checksummed packets.
        send(SmsPacketEncoder.buildChecksummedPacket(cmd, data));
    }

    private void passOn(byte[] tpdu) {
        // The empty address makes the terminal forward the wrapped packet. The sending ringtone
        // plays even when nothing was written.
        send(SmsPacketEncoder.buildSmsPacket("", tpdu));
        NotificationSoundHelper.playNotificationSound(this, R.string.key_smsRingtoneOfSending);
    }

    private static byte[] gb2312(String text) {
        return text.getBytes(Charset.forName("GB2312"));
    }

    public class Protocol {
        /** 正在调位的号码；按频度调位的带上它的轨迹，单次调位的为 null */
        final HashMap<String, TrackRecord> calls = new HashMap<>();

        public void requestPosition(int mode) {
            // Remembered so the reply can be labelled; the mode is also the single user-data byte.
            positionMode = mode;
            command(CMD_REQUEST_POSITION, new byte[] { (byte) mode });
        }

        public void requestOthersLocation(String number, int frequency) {
            TrackRecord track = null;
            // A positive frequency starts a periodic call with a new track named after the number.
            // Otherwise null marks a single call.
            if (frequency > 0) {
                track = new TrackRecord();
                track.name = number;
                track.time = DateUtils.now();
            }
            // Replaces any earlier call to the same number.
            calls.put(number, track);
            // The frequency is sent as decimal text and the number as its bytes in the platform
            // default charset. Each packet takes the next serial number.
            passOn(SmsPacketEncoder.buildAddressPacket(serialNumber++, ADDR_REQUEST, String.valueOf(frequency), number.getBytes()));
        }

        /** 停止调位：请求类型为 ADDR_CANCEL 的地址包 */
        public void cancelOthersLocation(String number) {
            // The call is removed before sending, so replies that still arrive from that number
            // are stored as ordinary reports.
            calls.remove(number);
            passOn(SmsPacketEncoder.buildAddressPacket(serialNumber++, ADDR_CANCEL, "0", number.getBytes()));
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
                // Altitude is truncated to an int and one number is sent. Any exception from
                // building the packet is only logged.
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
            // The switch is one byte: 1 for on and 0 for off.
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
            // The index is cast to a byte, which keeps its low 8 bits; the GB2312 text follows it.
            command(CMD_PRESET_MESSAGE, ByteUtils.concat(new byte[] { (byte) index }, gb2312(text)));
        }

        public void sendSosContacts(long[] numbers) {
            // Each number adds 5 bytes. An empty array sends the command with no user data.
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
