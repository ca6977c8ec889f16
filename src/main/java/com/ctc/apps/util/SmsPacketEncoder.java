/*
 * Builds outgoing byte packets by chaining ByteUtils.concat calls, so each field is appended in a
 * fixed order and every step makes a new array. Text is encoded as GB2312, numbers are written
 * with ByteUtils.toBytes at fixed widths, and some builders end with a one-byte checksum taken
 * over all the bytes before it. buildSmsPacket is the only method that reads shared state, namely
 * CtcService.deviceInfo.localAddress. escapeBytes can be applied to any finished array and doubles
 * or replaces three byte values with two-byte sequences.
 */
package com.ctc.apps.util;

import com.ctc.apps.service.CtcService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 短信编码时会调用的公共方法和静态属性
 */
public class SmsPacketEncoder {
	public static final byte[] PREFIX_1 = new byte[] { (byte) 0xa4, (byte) 0xb0 };
	public static final byte[] PREFIX_2 = new byte[] { (byte) 0xa4, (byte) 0xb1 };
	public static final byte[] PREFIX_3 = new byte[] { (byte) 0xa4, (byte) 0xb2 };

	public static final byte[] PREFIX_4 = new byte[] { (byte) 0xa4, (byte) 0xa1 };
	public static final byte[] PREFIX_5 = new byte[] { (byte) 0xa4, (byte) 0xa5 };
	public static final byte[] PREFIX_6 = new byte[] { (byte) 0xa4, (byte) 0xa7 };
	public static final byte[] PREFIX_7 = new byte[] { (byte) 0xa4, (byte) 0xa8 };

	/**
	 * 编码短信：短信内容 + 长度 + 本机地址 + tpdu，最后追加校验码
	 * 
	 * @return 编码后的短信包
	 */
	public static byte[] buildSmsPacket(String msg, byte[] tpdu) {
		// Stays 0 when tpdu is null, so the size field then encodes only the fixed 11.
		int tpduLength = 0;
		// 编码短信
		byte[] smsData = new byte[0];
		try {
			// If GB2312 is not supported, smsData stays empty and the packet carries no text
			// bytes.
			smsData = msg.getBytes("gb2312");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		byte[] result = ByteUtils.concat(new byte[0], smsData);
		if (tpdu != null) {
			tpduLength = tpdu.length;
		}
		// A two-byte size equal to the tpdu length plus 11; a 20-byte tpdu gives 31.
		byte[] size = ByteUtils.toBytes(tpduLength + 11, 2);
		// The local address always takes three bytes here, whatever its numeric value.
		byte[] localAddress = ByteUtils.toBytes(CtcService.deviceInfo.localAddress, 3);
		result = ByteUtils.concat(result, size);
		result = ByteUtils.concat(result, localAddress);
		if (tpdu != null) {
			result = ByteUtils.concat(result, tpdu);
		}
		// The checksum covers the text, size, address and tpdu, in that order.
		return appendChecksum(result);
	}

	/**
	 * 追加一个字节的校验码
	 */
	public static byte[] appendChecksum(byte[] data) {
		// copyOf adds one zero byte at the end, and the next line overwrites it; the input array
		// is left unchanged.
		byte[] sms = Arrays.copyOf(data, data.length + 1);
		//数组下标是从0开始的
		sms[data.length] = ByteUtils.checksum(data);
		return sms;
	}

	public static byte[] buildChecksummedPacket(int cmd, byte[] userData) {
		byte[] packet = ByteUtils.concat(new byte[] { (byte) 0xd1 },
				ByteUtils.toCommandBytes(cmd, 3));
		// A constant three-byte field placed between the command and the user data.
		byte[] packetLen = new byte[] { 0x00, 0x00, 0x01 };
		packet = ByteUtils.concat(packet, packetLen);
		packet = ByteUtils.concat(packet, userData);
		// 附加校验码
		packet = ByteUtils.concat(packet, new byte[] { ByteUtils.checksum(packet) });
		return packet;
	}

	/**
	 * 编码地址数据包：0x0f + 流水号 + 0xc2 device 0x00 0x56 + 6字节数值 + 内容长度 + 内容
	 */
	public static byte[] buildAddressPacket(int serialNumber, byte device, String duration, byte[] address) {
		byte[] data = new byte[] { (byte) 0x0f };
		// 消息流水
		data = ByteUtils.concat(data, ByteUtils.toBytes(serialNumber, 2));
		data = ByteUtils.concat(data, new byte[] { (byte) 0xc2, device, 0x00, 86 });
		// The duration string must parse as a long; null or non-numeric text throws
		// NumberFormatException.
		data = ByteUtils.concat(data, ByteUtils.toBytes(Long.parseLong(duration), 6));
		// 有效内容长度
		data = ByteUtils.concat(data, new byte[] { (byte) address.length });
		// 有效内容
		data = ByteUtils.concat(data, address);
		return data;
	}

	/**
	 * 编码经纬度
	 * 
	 * @throws Exception
	 *             编号个数超过3个时
	 */
	public static byte[] buildLocationPacket(int serialNumber, int mode,
			long[] locIds,  int encType,double lon, double lat,
			int height, String comment) throws Exception {
		// Three or fewer ids are accepted, and an empty array is also allowed.
		if (locIds.length > 3) {
			throw new Exception("最大长度为3");
		}
		byte[] data = new byte[] { 0x0f };
		data = ByteUtils.concat(data, ByteUtils.toBytes(serialNumber, 2));
		// Mode 0 selects 0xc7, and every other mode selects 0xc6.
		data = ByteUtils.concat(data, new byte[] { (byte) (mode == 0 ? 0xc7 : 0xc6) });
		// Degrees are scaled by one million and truncated toward zero; 116.3975 becomes 116397500
		// in four bytes.
		data = ByteUtils.concat(data, ByteUtils.toBytes((int) (lon * 1000000), 4));
		data = ByteUtils.concat(data, ByteUtils.toBytes((int) (lat * 1000000), 4));
		// 最高位为符号位
		byte[] heightBytes = ByteUtils.toBytes(Math.abs(height), 2);
		if (height < 0) {
			heightBytes[0] |= 0x80;
		} else {
			heightBytes[0] &= 0x7f;
		}
		data = ByteUtils.concat(data, heightBytes);
		// 区域个数
		data = ByteUtils.concat(data, new byte[] { (byte) locIds.length });
		for (long locId : locIds) {
			// 区域编号
			data = ByteUtils.concat(data, new byte[] { (byte) encType });
			data = ByteUtils.concat(data, ByteUtils.toBytes(locId, 5));
		}
		// 文本信息
		byte[] chars = new byte[0];
		try {
			chars = comment.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The text length is a single byte placed just before the text bytes.
		data = ByteUtils.concat(data, new byte[] { (byte) chars.length });
		data = ByteUtils.concat(data, chars);
		return data;
	}
	
	/**
	 * 编码当前日期时间及相关数据
	 */
	public static byte[] buildTimestampPacket(int rssi, double lat, double lng,
			int speed, int interval, int baseStations) {
		byte[] data = new byte[0];
		data = ByteUtils.concat(data, new byte[] { (byte) rssi });
		Calendar calendar = DateUtils.getCalendar();
		// 日期
		data = ByteUtils.concat(data, new byte[] { (byte) (calendar.get(Calendar.YEAR) - 2000) });
		data = ByteUtils.concat(data, new byte[] { (byte) (calendar.get(Calendar.MONTH) + 1) });
		data = ByteUtils.concat(data, new byte[] { (byte) calendar.get(Calendar.DAY_OF_MONTH) });
		// 时间
		data = ByteUtils.concat(data, new byte[] { (byte) calendar.get(Calendar.HOUR_OF_DAY) });
		data = ByteUtils.concat(data, new byte[] { (byte) calendar.get(Calendar.MINUTE) });
		data = ByteUtils.concat(data, new byte[] { (byte) calendar.get(Calendar.SECOND) });
		data = ByteUtils.concat(data, ByteUtils.toBytes(lat));
		data = ByteUtils.concat(data, ByteUtils.toBytes(lng));
		data = ByteUtils.concat(data, ByteUtils.toBytes(speed, 2));
		// 最高位为符号位
		byte[] bytes = ByteUtils.toBytes(Math.abs(interval), 2);
		if (interval < 0) {
			bytes[0] |= 0x80;
		} else {
			bytes[0] &= 0x7f;
		}
		data = ByteUtils.concat(data, bytes);
		bytes = ByteUtils.toBytes(baseStations, 2);
		data = ByteUtils.concat(data, bytes);
		return data;
	}

	/**
	 * 使用数据位填充方式编码
	 */
	public static byte[] escapeBytes(byte[] data) {
		// Null input gives null, and an empty array gives an empty array.
		if (data == null)
			return null;
		List<Byte> buffer = new ArrayList<Byte>();
		int i;
		// Each special byte becomes 0x5c plus a second byte, and every other byte is copied
		// unchanged; {0x1e, 0x41, 0x5c} becomes {0x5c, 0x45, 0x41, 0x5c, 0x5c}.
		for (i = 0; i < data.length; i++) {
			if (data[i] == 0x1e) {
				buffer.add((byte) 0x5c);
				buffer.add((byte) 0x45);
			} else if (data[i] == 0x1a) {
				buffer.add((byte) 0x5c);
				buffer.add((byte) 0x5a);
			} else if (data[i] == 0x5c) {
				buffer.add((byte) 0x5c);
				buffer.add((byte) 0x5c);
			} else {
				buffer.add(data[i]);
			}
		}
		// Unboxes the buffered bytes into an array whose length is the input length plus one for
		// each escaped byte.
		byte[] rs = new byte[buffer.size()];
		for (i = 0; i < rs.length; i++) {
			rs[i] = buffer.get(i);
		}
		return rs;
	}
}
