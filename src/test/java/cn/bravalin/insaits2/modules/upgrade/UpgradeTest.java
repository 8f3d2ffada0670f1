/*
 * Drives the sensor firmware upgrade under Robolectric from start to end. Each test writes a
 * versions.json and a firmware zip into the ApiServer rule's data directory. It then waits until
 * the app has stored the served min version in its version database, connects the simulated
 * SensorBall, and answers the dialogs that follow. run() advances the main looper in 10 ms steps
 * and creates any services the app asked for in between, so connection, download and update work
 * can move on. events collects callbacks and broadcasts in the order they arrive, and the tests
 * assert that order and the image the ball ends up with.
 */
package cn.bravalin.insaits2.modules.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.ble.helper.SensorConnectHelper;
import cn.bravalin.insaits2.modules.ble.presenter.SensorInfoPresenter;
import cn.bravalin.insaits2.modules.ble.ui.ISensorInfoView;
import cn.bravalin.insaits2.modules.upgrade.db.VersionDbHelper;
import cn.bravalin.insaits2.modules.upgrade.helper.UpdateHelper;
import cn.bravalin.insaits2.utils.FileUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.ConnectionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ball.SensorBall;

/**
 * The firmware check against the API stand-in's versions, the firmware download and the update
 * of the ball stand-in (firmware 1.4.2, hardware BL_A1_02) through the DFU library.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Put into both served version entries and used for the database lookup; a check with any
     * other hardware string finds no served entry.
     */
    private static final String HARDWARE = "BL_A1_02";

    /**
     * A new server is set up for each test; its dataDir is where serveVersions writes the files it
     * serves.
     */
    @Rule
    public ApiServer server = new ApiServer(3600);

    /**
     * Callbacks and the receiver append here while polling conditions read it; the copy-on-write
     * list lets reads and appends overlap without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private AppCompatActivity activity;
    private SensorBall ball;
    /**
     * The bytes served as the application image; after a full update, the ball's image must equal
     * this array.
     */
    private byte[] image;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SensorBall.setPhoneBluetooth(true);
        ball = new SensorBall("00:11:22:33:44:01", "Ball-01", true);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Creates the services requested while the activity was being set up, before any test step
        // runs.
        startServices();
        image = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run; serveVersions later overwrites the
        // first five.
        new Random(7).nextBytes(image);
    }

    /**
     * The stand-in serves a max and a min version for the ball's hardware, with a firmware zip of
     * the max version: the ball's image opens with its version.
     */
    private void serveVersions(String max, String min) throws Exception {
        File dir = new File(server.dataDir, "firmware");
        dir.mkdirs();
        // Needs a version string of at least five ASCII characters, otherwise arraycopy throws;
        // only the first five are copied. For example, "1.6.0" fills image[0..4].
        System.arraycopy(max.getBytes(StandardCharsets.US_ASCII), 0, image, 0, 5);
        Files.write(new File(dir, "ball.zip").toPath(), firmwareZip(image));
        // Template with two %s slots, filled with the version type and then the firmware version;
        // the hardware and app version are fixed.
        String entry = "{\"versionType\": \"%s\", \"hardwareVersion\": \"" + HARDWARE
                + "\", \"firmwareVersion\": \"%s\", \"appVersion\": \"1.4.2\", \"file\": \"ball.zip\"}";
        // serveVersions("1.5.0", "1.4.0") gives a two-element array, with max 1.5.0 and min 1.4.0,
        // both pointing at ball.zip.
        String json = "[" + String.format(entry, "max", max) + ", " + String.format(entry, "min", min) + "]";
        Files.write(new File(dir, "versions.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds in memory a zip holding a manifest that names ball.bin and ball.dat, a four-byte
     * ball.dat, and the given bytes as ball.bin.
     */
    private static byte[] firmwareZip(byte[] bin) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try writes the archive's central
        // directory, so toByteArray is only called after the block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            String manifest = "{\"manifest\": {\"application\": {\"bin_file\": \"ball.bin\", \"dat_file\": \"ball.dat\"}}}";
            String[] names = {"manifest.json", "ball.dat", "ball.bin"};
            byte[][] contents = {manifest.getBytes(StandardCharsets.UTF_8), new byte[]{0x12, 0x08, 0x38, 0x08}, bin};
            for (int i = 0; i < names.length; i++) {
                // Each putNextEntry also closes the previous entry, so no explicit closeEntry is
                // needed.
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Tests call this before checking or connecting, so the upgrade check runs against the served
     * versions and not against an empty table.
     */
    private void awaitStoredVersions() throws Exception {
        final VersionDbHelper db = new VersionDbHelper(app);
        ApiServer.await(() -> db.queryModelByType(UpdateHelper.TYPE_MIN, HARDWARE) != null);
    }

    /**
     * Runs the main looper, its clock going on with the time waited, and creates each service the
     * app starts, as a device does.
     */
    private void run(Callable<Boolean> done) throws Exception {
        // Wall-clock limit of 60 seconds; the failure message includes the events gathered so far.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            // Services requested during the previous step are created before the looper runs
            // again.
            startServices();
            // Moves the paused main looper's clock on by 10 ms and runs the tasks that fall due.
            // The real sleep then gives work on other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric records startService calls instead of creating the service. This loop pops each
     * recorded intent, loads the named class, and creates and starts it with flags 0 and start id
     * 1. Intents without an explicit component are skipped.
     */
    private void startServices() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(type.asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Waits until the newest dialog is an AlertDialog that is showing, and then returns it.
     */
    private AlertDialog awaitAlert() throws Exception {
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the standard message TextView of the dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds a connect helper whose callbacks record connection and upgrade results in events. It
     * also registers a receiver that logs the state extra of each upgrade broadcast, with 0 when
     * the extra is absent.
     */
    private SensorConnectHelper connectHelper() {
        SensorConnectHelper helper = new SensorConnectHelper(activity, false);
        helper.setSensorConnectHelperCallback(new SensorConnectHelper.SensorConnectHelperCallback() {
            public void onShowTrainWnd(int trainingType, int subType, int startTime) {
            }

            public void onResponseConnectResult(boolean isConnectOk, boolean isDisconnected) {
                events.add("connected " + isConnectOk);
            }

            public void onResponseUpgradeResult(boolean isSuccess) {
                events.add("upgraded " + isSuccess);
            }

            public void onRequestCalibration() {
            }

            public void onCalibrationValidation(int result) {
            }
        });
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                events.add("state " + intent.getIntExtra("cn.bravalin.insaits2.SENSOR.UPGRADE_STATE", 0));
            }
        }, new IntentFilter("cn.bravalin.insaits2.SENSOR.UPGRADE_START"), Context.RECEIVER_NOT_EXPORTED);
        return helper;
    }

    /**
     * Wraps the ball's BluetoothDevice in a DeviceEntity and asks the helper to connect it.
     */
    private void connect(SensorConnectHelper helper) {
        DeviceEntity entity = new DeviceEntity();
        entity.setBluetoothDevice(ball.getDevice());
        helper.connectDevice(entity);
    }

    @Test
    public void versionNumbersCompareByEachPart() {
        // 1.4.10 above 1.4.9 shows that parts are compared as numbers, not as text.
        assertTrue(UpdateHelper.resolveVersionStr("1.4.10") > UpdateHelper.resolveVersionStr("1.4.9"));
        assertTrue(UpdateHelper.resolveVersionStr("1.10.0") > UpdateHelper.resolveVersionStr("1.9.9"));
        assertTrue(UpdateHelper.resolveVersionStr("2") > UpdateHelper.resolveVersionStr("1.99.99"));
        // A missing part counts as zero, so "1.4" and "1.4.0" resolve to the same value.
        assertEquals(UpdateHelper.resolveVersionStr("1.4"), UpdateHelper.resolveVersionStr("1.4.0"), 0);
        // A string that is not a version, and null, both resolve to 0.
        assertEquals(0, UpdateHelper.resolveVersionStr("BL_A1"), 0);
        assertEquals(0, UpdateHelper.resolveVersionStr(null), 0);
    }

    /**
     * With max 1.5.0 and min 1.4.0 served, the expected results are: 3 for 1.4.2, which lies
     * between them; 0 at the max; 0 for an unknown hardware; and -1 when the hardware is null or
     * the firmware is empty.
     */
    @Test
    public void checkSortsFirmwareAgainstTheServersVersions() throws Exception {
        serveVersions("1.5.0", "1.4.0");
        UpgradeManager manager = new UpgradeManager(activity);
        awaitStoredVersions();
        assertEquals(3, manager.checkUpgrade("1.4.2", HARDWARE));
        assertEquals(0, manager.checkUpgrade("1.5.0", HARDWARE));
        assertEquals(0, manager.checkUpgrade("1.4.2", "BL_B7_01"));
        assertEquals(-1, manager.checkUpgrade("1.4.2", null));
        assertEquals(-1, manager.checkUpgrade("", HARDWARE));
    }

    @Test
    public void md5KeepsLeadingZeros() throws Exception {
        // The expected digest starts with two zeros, so a hex conversion that dropped leading
        // zeros would give a shorter string and fail.
        File file = new File(app.getCacheDir(), "md5.txt");
        Files.write(file.toPath(), "ball-129".getBytes(StandardCharsets.UTF_8));
        assertEquals("00c320a7f016ed9b3855c06619d689f8", FileUtils.getFileMD5(file));
    }

    @Test
    public void oldFirmwareIsForcedThroughDownloadAndUpdate() throws Exception {
        // The ball's 1.4.2 is below the served min of 1.5.0, so the update is forced.
        serveVersions("1.6.0", "1.5.0");
        SensorConnectHelper helper = connectHelper();
        awaitStoredVersions();
        connect(helper);

        AlertDialog dialog = awaitAlert();
        // The dialog shows the sensor-upgrade tip; its positive button starts the download and the
        // update.
        assertEquals(activity.getString(R.string.upgrade_sensor_tip), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        run(() -> events.contains("state 2"));
        // The order expected is: the connect result false, the broadcast state 1, the upgrade
        // success, and then state 2.
        assertEquals("[connected false, state 1, upgraded true, state 2]", events.toString());
        assertArrayEquals(image, ball.getFirmwareImage());
    }

    @Test
    public void downloadNotMatchingItsMd5IsRefused() throws Exception {
        serveVersions("1.6.0", "1.5.0");
        SensorConnectHelper helper = connectHelper();
        awaitStoredVersions();
        // The zip is rewritten after the versions were stored, so the file then downloaded differs
        // from the one first served.
        image[0]++;
        Files.write(new File(server.dataDir, "firmware/ball.zip").toPath(), firmwareZip(image));
        connect(helper);

        awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        run(() -> events.contains("upgraded false") && events.contains("state 2"));
        // The upgrade starts, as state 1 shows, but the download is refused before the ball gets
        // any image.
        assertTrue(events.contains("state 1") && !events.contains("upgraded true"));
        assertNull(ball.getFirmwareImage());
    }

    @Test
    public void firmwareNewerThanTheMaxAsksForTheNewApp() throws Exception {
        // The ball's 1.4.2 is above the served max of 1.4.0, so the app tip is shown instead of
        // the sensor tip.
        serveVersions("1.4.0", "1.3.0");
        SensorConnectHelper helper = connectHelper();
        awaitStoredVersions();
        connect(helper);

        assertEquals(activity.getString(R.string.upgrade_app_tip), message(awaitAlert()));
        // Only the connect result is recorded; no upgrade broadcast is sent.
        assertEquals("[connected false]", events.toString());
    }

    /**
     * The ball's 1.4.2 lies inside the served range, so the update is only offered. After it, the
     * ball reconnects and reports 1.5.0.
     */
    @Test
    public void ballInfoOffersTheOptionalUpdateAndShowsTheNewVersionAfterIt() throws Exception {
        serveVersions("1.5.0", "1.4.0");
        final List<Boolean> offers = new CopyOnWriteArrayList<>();
        SensorInfoPresenter presenter = new SensorInfoPresenter(activity, new ISensorInfoView() {
            public void onShowSensorName(String name) {
            }

            public void onShowSensorStatus(int sensorStatus) {
            }

            public void onShowVersion(String version) {
                events.add("version " + version);
            }

            public void onShowBattery(int battery) {
            }

            public void onShowUseTime(int lastChargingUseTime, int totalUseTime) {
            }

            public void onShowRequestUpgrade(boolean isUpgrade) {
                offers.add(isUpgrade);
            }

            public void onUpgradeResult(boolean isSuccess) {
                events.add("upgraded " + isSuccess);
            }

            public void onRefreshSensorState() {
            }
        });
        presenter.registerListener();
        awaitStoredVersions();
        // Registered on the shared BLEService instance to record service discovery and connection
        // failure.
        BLEService.getInstance().registerConnListener(new ConnectionListener() {
            public void onConnecting() {
            }

            public void onDisconnected() {
            }

            public void onServiceDiscovered() {
                events.add("discovered");
            }

            public void onConnectFail() {
                events.add("disconnected");
            }
        });
        // Connects through the BLE manager directly rather than through SensorConnectHelper, so no
        // upgrade dialog is involved.
        BLEService.getInstance().getBleManager().connect(ball.getDevice());
        run(() -> events.contains("discovered"));

        presenter.onGetSensorInfoAction();
        run(() -> !offers.isEmpty());
        assertEquals("[true]", offers.toString());
        // The optional update is offered through the view callback only, with no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        presenter.onClickUpgradeAction();
        // Waits for the update to succeed and for the connection to drop.
        run(() -> events.contains("upgraded true") && events.contains("disconnected"));
        BLEService.getInstance().getBleManager().connect(ball.getDevice());
        // Compares the positions of the events so that only a discovery after the upgrade counts,
        // not the first one.
        run(() -> events.lastIndexOf("discovered") > events.indexOf("upgraded true"));
        presenter.onGetSensorInfoAction();
        run(() -> events.stream().anyMatch(e -> e.startsWith("version 1.5.0")));
        // The second info request shows the new version without a second offer.
        assertEquals("[true]", offers.toString());
    }
}
