package cn.bravalin.wicore.ble.util;

/**
 * Byte helpers for the ball's frames. Multi-byte numbers are little-endian, as every reader of
 * the ball's data decodes them.
 */
public class DataUtil {

    /** Bytes a time in milliseconds takes in a frame. */
    public static final int TIME_BYTES = 6;

    /**
     * 命令帧：命令字、载荷长度、载荷
     */
    public static byte[] makeCommand(byte command, byte[] data) {
        // data must not be null; the frame is the payload plus two header bytes.
        byte[] frame = new byte[data.length + 2];
        frame[0] = command;
        // One byte: payloads over 255 bytes wrap, e.g. a length of 300 goes out as 44.
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }

    public static byte[] shortToByte(short value) {
        // Low byte first, e.g. 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Copies src into dest from index start and returns dest.
     */
    public static byte[] copyBytesToBytes(byte[] src, byte[] dest, int start) {
        // dest needs room for all of src from start, or arraycopy throws.
        System.arraycopy(src, 0, dest, start, src.length);
        return dest;
    }

    public static byte[] timeMills2Bytes(long timeMills) {
        byte[] bytes = new byte[TIME_BYTES];
        for (int i = 0; i < TIME_BYTES; i++) {
            // Low byte first; bits above the 48th are dropped.
            bytes[i] = (byte) (timeMills >> (8 * i));
        }
        return bytes;
    }

    public static long resolveTimeMills(byte[] data, int beginIndex) {
        long timeMills = 0;
        for (int i = 0; i < TIME_BYTES; i++) {
            // & 0xFF stops sign extension, e.g. byte 0xF0 adds 240, not -16.
            timeMills |= (data[beginIndex + i] & 0xFFL) << (8 * i);
        }
        return timeMills;
    }
}
