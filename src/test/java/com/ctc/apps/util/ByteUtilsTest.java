/*
 * Checks the byte helpers and packet builders against fixed byte arrays. Numbers are written most
 * significant byte first, the checksum is the XOR of the bytes, and each built packet ends with
 * that checksum. buildSmsPacket reads the shared CtcService.deviceInfo.localAddress, so
 * packetLayouts sets that field before calling it.
 */
package com.ctc.apps.util;

import static org.junit.Assert.*;

import com.ctc.apps.service.CtcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
    /**
     * Takes ints so that values above 0x7f can be written as unsigned literals; the cast keeps the
     * low 8 bits.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < r.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void numbersAreBigEndian() {
        assertArrayEquals(b(1, 2, 3), ByteUtils.toBytes(0x010203L, 3));
        // With a width of 2 only the low-order bytes survive, so 0x010203 gives 02 03.
        assertArrayEquals(b(2, 3), ByteUtils.toBytes(0x010203L, 2));
        // -2 is 0xff...fe in two's complement, so its low two bytes are ff fe.
        assertArrayEquals(b(0xff, 0xfe), ByteUtils.toBytes(-2L, 2));
        assertArrayEquals(b(0x3f, 0xf0, 0, 0, 0, 0, 0, 0), ByteUtils.toBytes(1.0));
        assertArrayEquals(b(0, 0, 0x0a), ByteUtils.toCommandBytes(0x0a, 3));
        assertArrayEquals(b(1, 2, 3), ByteUtils.concat(b(1), b(2, 3)));
    }

    @Test
    public void checksumIsXorAndEscapingStuffsBytes() {
        // 0x0f ^ 0xf0 = 0xff, then 0xff ^ 0x01 = 0xfe.
        assertEquals((byte) 0xfe, ByteUtils.checksum(b(0x0f, 0xf0, 0x01)));
        // 0x1e, 0x1a and 0x5c each become 0x5c plus another byte, while 0x41 passes through, so 4
        // bytes in give 7 bytes out.
        assertArrayEquals(b(0x5c, 0x45, 0x5c, 0x5a, 0x5c, 0x5c, 0x41),
                SmsPacketEncoder.escapeBytes(b(0x1e, 0x1a, 0x5c, 0x41)));
    }

    @Test
    public void packetLayouts() throws Exception {
        // The last byte is the XOR of every byte before it: 0xd1 ^ 0x0a ^ 0x01 ^ 0x1e = 0xc4.
        assertArrayEquals(b(0xd1, 0, 0, 0x0a, 0, 0, 1, 0x1e, 0xc4), SmsPacketEncoder.buildChecksummedPacket(0x0a, b(0x1e)));
        CtcService.deviceInfo.localAddress = 0x010203;
        // The address bytes 1 2 3 set above appear in the output, and the final 0x44 is again the
        // XOR of all earlier bytes.
        assertArrayEquals(b(0x41, 0, 0x0c, 1, 2, 3, 9, 0x44), SmsPacketEncoder.buildSmsPacket("A", b(9)));
        assertArrayEquals(b(0x0f, 0, 1, 0xc2, 2, 0, 0x56, 0, 0, 0, 0, 0, 0x3c, 1, 0x31),
                SmsPacketEncoder.buildAddressPacket(1, (byte) 2, "60", b(0x31)));
        assertArrayEquals(b(0x0f, 0, 1, 0xc7, 0, 0x16, 0xe3, 0x60, 0xff, 0xe1, 0x7b, 0x80, 0x80, 3, 1, 1, 0, 0, 0, 0, 5, 0),
                SmsPacketEncoder.buildLocationPacket(1, 0, new long[] { 5 }, 1, 1.5, -2.0, -3, ""));
    }
}
