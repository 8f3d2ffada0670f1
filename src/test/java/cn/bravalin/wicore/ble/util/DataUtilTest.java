/*
 * Checks DataUtil's byte helpers: times written as six little-endian bytes and read back from an
 * offset, and command frames built as command byte, payload length, payload.
 */
package cn.bravalin.wicore.ble.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataUtilTest {

    @Test
    public void timeRoundTripsLittleEndianInSixBytes() {
        // The value fits in 48 bits, so six bytes hold it, with byte 0 the lowest and byte 5
        // holding bits 40 to 47.
        long time = 1781234567890L;
        byte[] bytes = DataUtil.timeMills2Bytes(time);
        assertEquals(6, bytes.length);
        assertEquals((byte) time, bytes[0]);
        assertEquals((byte) (time >> 40), bytes[5]);
        // read back from inside a frame, as the training helpers do
        byte[] frame = DataUtil.copyBytesToBytes(bytes, new byte[20], 14);
        // Offset 14 in a 20-byte frame places the time in its last six bytes.
        assertEquals(time, DataUtil.resolveTimeMills(frame, 14));
        // every byte above 0x7F must come back unsigned
        assertEquals(0xFFFFFFFFFFFFL, DataUtil.resolveTimeMills(DataUtil.timeMills2Bytes(0xFFFFFFFFFFFFL), 0));
    }

    @Test
    public void commandFrameIsCommandLengthPayload() {
        // 300 is 0x012C, so shortToByte is expected to give 0x2C, 0x01, copied into {1, 0, 0} at
        // offset 1.
        byte[] payload = DataUtil.copyBytesToBytes(DataUtil.shortToByte((short) 300), new byte[]{1, 0, 0}, 1);
        assertArrayEquals(new byte[]{1, 0x2C, 0x01}, payload);
        // makeCommand puts command 4 and the payload length 3 before the payload.
        assertArrayEquals(new byte[]{4, 3, 1, 0x2C, 0x01}, DataUtil.makeCommand((byte) 4, payload));
    }
}
