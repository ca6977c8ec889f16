/*
 * Builds big-endian byte arrays from numbers, joins arrays and computes an XOR check byte, for
 * assembling binary frames.
 */
package com.ctc.apps.util;

import java.util.Arrays;

/**
 * 字节数组工具：多字节数值一律高位在前（big-endian）
 */
public class ByteUtils {

    public static byte[] concat(byte[] a, byte[] b) {
        // The copy of a is padded with zeros up to the joint length, and b's bytes then fill that
        // tail.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** value 的低 length 个字节，高位在前 */
    public static byte[] toBytes(long value, int length) {
        byte[] r = new byte[length];
        // Writes from the last index back, so toBytes(0x1234, 3) gives 00 12 34, and any higher
        // bytes are dropped.
        for (int i = length - 1; i >= 0; i--) {
            r[i] = (byte) value;
            value >>= 8;
        }
        return r;
    }

    /** 8 字节 IEEE 754 双精度，高位在前 */
    public static byte[] toBytes(double value) {
        return toBytes(Double.doubleToLongBits(value), 8);
    }

    /** 命令码，同 toBytes(cmd, length) */
    public static byte[] toCommandBytes(int cmd, int length) {
        return toBytes(cmd, length);
    }

    /** 校验码：所有字节的异或（XOR） */
    public static byte checksum(byte[] data) {
        // An empty array yields 0.
        byte sum = 0;
        for (byte b : data) {
            sum ^= b;
        }
        return sum;
    }
}
