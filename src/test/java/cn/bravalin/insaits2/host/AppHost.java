package cn.bravalin.insaits2.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for a start (see README): Robolectric creates BaseApp from the manifest, this
 * creates the services the app starts, launches the manifest's launcher activity, runs the main
 * looper and follows each activity that the app starts, saving a PNG of every screen it reaches
 * under target/screens/. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Caps the walk so screens that keep starting each other still end; with 8, files run from 01
     * to 08.
     */
    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File("target/screens");
        // A folder that already exists is fine; if it can't be made, save fails when it opens the
        // file.
        out.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The walk ends when a screen starts no activity (intent is null) or after MAX_SCREENS
        // screens.
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            // Services started before this screen, by the application or the previous screen, are
            // created first so the activity finds them running.
            createStartedServices(app);
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            runLooper();
            // A second pass picks up services the activity started while being set up, and the
            // looper runs again so their posted work lands before the picture.
            createStartedServices(app);
            runLooper();
            // For example "03-MainActivity.png"; %02d keeps the files in order up to 99.
            save(activity, new File(out, String.format("%02d-%s.png", screen, type.getSimpleName())));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** What a device does for startService: the service is created and handed its intent. */
    private static void createStartedServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                continue; // no service of this app's answers it
            }
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            // Each built service is a new instance, so 1 is its first start id; flags are 0 as for
            // a plain startService.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private static void runLooper() {
        // Three seconds of clock, stepped a frame at a time so timers and animations advance as on
        // a device.
        ShadowHostApplication.runMainLooper(Duration.ofSeconds(3));
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor view to the full display size; measure must come before
        // layout, which uses the measured sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        // Same size as the layout, so the whole screen is drawn.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + file);
    }
}
