package cn.bravalin.insaits2.host;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

/**
 * Host side of Robolectric, named in robolectric.properties: Robolectric leaves the application's
 * nativeLibraryDir null, where a device always has one, and SoLoader (Fresco.initialize in
 * BaseApp.onCreate) reads it. Before the application's own onCreate goes on, it gets a folder.
 * A device grants the manifest's INTERNET permission at install, which the Facebook SDK checks;
 * Robolectric grants none, so the host does.
 */
@Implements(Application.class)
public class ShadowHostApplication extends ShadowApplication {

    @RealObject
    private Application mApplication;

    @Implementation
    protected void onCreate() {
        grantPermissions(Manifest.permission.INTERNET);
        ApplicationInfo info = mApplication.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            File libDir = new File(info.dataDir, "lib");
            libDir.mkdirs();
            info.nativeLibraryDir = libDir.getAbsolutePath();
        }
    }
}
