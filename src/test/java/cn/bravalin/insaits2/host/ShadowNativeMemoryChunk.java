package cn.bravalin.insaits2.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Host side of Robolectric, named in robolectric.properties: Fresco's image pipeline keeps
 * downloaded images in native memory through libimagepipeline.so, which its AAR ships for a
 * device's ABIs and not for the host. The host does that library's memory work (allocate, free,
 * copy, read) on the JVM's own native memory, so network images load as on a device.
 */
@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    /**
     * Reached through the theUnsafe field because Unsafe.getUnsafe rejects callers outside the
     * boot class path.
     */
    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            // If this fails the class can't be used: later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The device loads libimagepipeline.so here; the host has it in this class. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        // The memory is off the Java heap, uninitialized, and stays allocated until nativeFree is
        // called with this address.
        return UNSAFE.allocateMemory(size);
    }

    @Implementation
    protected static void nativeFree(long address) {
        UNSAFE.freeMemory(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        // The array base offset plus offset addresses array[offset]; nothing checks bounds, so
        // offset + count must fit both the array and the chunk.
        UNSAFE.copyMemory(null, address, array, Unsafe.ARRAY_BYTE_BASE_OFFSET + offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        UNSAFE.copyMemory(array, Unsafe.ARRAY_BYTE_BASE_OFFSET + offset, null, address, count);
    }

    @Implementation
    protected static void nativeMemcpy(long destination, long source, int count) {
        // Unsafe takes the source first, the reverse of memcpy's (destination, source).
        UNSAFE.copyMemory(source, destination, count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        return UNSAFE.getByte(address);
    }
}
