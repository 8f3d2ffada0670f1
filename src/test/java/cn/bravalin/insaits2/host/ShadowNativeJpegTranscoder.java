package cn.bravalin.insaits2.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side of Robolectric, named in robolectric.properties: Fresco's JPEG transcoder loads
 * libnative-imagetranscoder.so as its class loads, and its AAR ships that library for a device's
 * ABIs only. The pipeline makes a transcoder for every JPEG but only calls the library to resize
 * or rotate one, which the app never asks for, so on the host the class loads without it.
 */
@Implements(className = "com.facebook.imagepipeline.nativecode.NativeJpegTranscoder", isInAndroidSdk = false)
public class ShadowNativeJpegTranscoder {

    /**
     * Replaces the class's static block, so its library load never runs; the rest of the class
     * loads as usual.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }
}
