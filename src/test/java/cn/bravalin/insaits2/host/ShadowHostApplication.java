package cn.bravalin.insaits2.host;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side of Robolectric, named in robolectric.properties: Robolectric leaves the application's
 * nativeLibraryDir null, where a device always has one, and SoLoader (Fresco.initialize in
 * BaseApp.onCreate) reads it. Before the application's own onCreate goes on, it gets a folder.
 * A device grants the manifest's INTERNET permission at install, which the Facebook SDK checks;
 * Robolectric grants none, so the host does.
 * A device draws a frame when the display asks for it; Robolectric's Choreographer, unpaused, moves
 * the clock on by a frame for each request, so a view's 10 ms timer would run whole seconds within
 * one step of the looper. Paused, a frame comes with each step of the clock, so the host moves the
 * clock a frame at a time (runMainLooper).
 */
@Implements(Application.class)
public class ShadowHostApplication extends ShadowApplication {

    @RealObject
    private Application mApplication;

    /**
     * Runs in place of Application.onCreate, that is where the app calls super.onCreate(), so all
     * of this is set before the app's own code after that call.
     */
    @Implementation
    protected void onCreate() {
        grantPermissions(Manifest.permission.INTERNET);
        // Paused before any view asks for a frame, so no early request has already moved the
        // clock.
        ShadowChoreographer.setPaused(true);
        ApplicationInfo info = mApplication.getApplicationInfo();
        // Only a missing folder is replaced; a value already set is kept.
        if (info.nativeLibraryDir == null) {
            File libDir = new File(info.dataDir, "lib");
            libDir.mkdirs();
            info.nativeLibraryDir = libDir.getAbsolutePath();
        }
    }

    /** Runs the main looper on by time, a frame at a time, as a device's clock goes. */
    public static void runMainLooper(Duration time) {
        // Steps are the time divided by the frame delay, rounded up: with a 10 ms delay, 3 s is
        // 300 steps.
        for (Duration run = Duration.ZERO; run.compareTo(time) < 0; run = run.plus(ShadowChoreographer.getFrameDelay())) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }
}
