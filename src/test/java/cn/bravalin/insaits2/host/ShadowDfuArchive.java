package cn.bravalin.insaits2.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Host side of Robolectric, named in robolectric.properties: the DFU library reads a firmware
 * zip's entry names relative to the working directory and drops its leading "/", which holds on a
 * device, where every app runs in "/", and not on the host. Entries are read as on a device.
 */
@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowDfuArchive {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        // Resolving against "/" folds "." and "..", then the leading "/" is dropped: "a/../b.bin"
        // becomes "/b.bin", then "b.bin"; "../x" becomes "x".
        return new File("/", filename).getCanonicalPath().substring(1);
    }
}
