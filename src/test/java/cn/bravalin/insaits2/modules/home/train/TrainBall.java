package cn.bravalin.insaits2.modules.home.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelper;
import cn.bravalin.insaits2.view.LockSeekButton;
import cn.bravalin.insaits2.view.guide.GuidePref;
import cn.bravalin.wicore.ble.core.BLEService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ball.SensorBall;

/**
 * The trainings' test bench: a user signed up at the API stand-in, the BLE service the host
 * creates, a ball stand-in connected, and the main screen. Time runs on both clocks: the main
 * looper's (countdowns, timers) and the real one (the ball's radio, the app's worker threads).
 */
class TrainBall {
    final SensorBall ball = new SensorBall("00:11:22:33:44:08", "Ball-08", true);
    MainActivity activity;
    ActivityController<MainActivity> controller;
    private String authorization;

    /**
     * Signs in before anything else, so the main screen opens with a logged-in user. authorization
     * is still null on this first call; it is set from the login's token for the later list reads.
     */
    void start() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", "train@example.com");
        body.addProperty("password", "secret1");
        body.addProperty("nickname", "Trainer");
        body.addProperty("clientId", ApiBaseUrl.getClientId());
        JsonObject login = ApiServer.http("POST", "oauth/email", body.toString(), authorization).getAsJsonObject();
        UserInfoHelper.resolveLoginInfo(login, 2);
        authorization = "bearer " + login.get("accessToken").getAsString();

        SensorBall.setPhoneBluetooth(true);
        // connect() goes through BLEService.getInstance(), so the service has to be set up before
        // it.
        Robolectric.setupService(BLEService.class);
        connect();
        // The ball is connected before the main screen is built, so the screen starts with a
        // connected ball.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(100);
    }

    void connect() throws Exception {
        BLEService.getInstance().getBleManager().connect(ball.getDevice());
        waitFor(() -> BLEService.getInstance().getBleManager().isConnected());
    }

    /**
     * Opens the connect screen the training asked for, taps the one ball it lists, and hands its
     * result back to the training once it closes.
     */
    BleConnectActivity connectOnScreen() throws Exception {
        // The training must already have started the connect screen for a result. Its intent is
        // kept so that receiveResult below answers that same request.
        Intent connect = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the connect guide counts as seen, so the screen scans at once
        GuidePref.setNeedShowGuide(activity, "connect_ble");
        BleConnectActivity screen = Robolectric.buildActivity(BleConnectActivity.class, connect).setup().get();
        // The list may not exist at first. It is used only once it shows exactly one entry, the
        // ball.
        waitFor(() -> screen.findViewById(android.R.id.list) != null
                && ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
        ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getView(0, null, null)
                .findViewById(R.id.layout_item).performClick();
        waitFor(screen::isFinishing);
        // The two activities are built separately, so the screen's result reaches the training
        // only by being handed over here.
        shadowOf(activity).receiveResult(connect, shadowOf(screen).getResultCode(), null);
        return screen;
    }

    /**
     * Takes the training's offer of the connect screen, and connects the ball, back in range, on
     * that screen.
     */
    void reconnectThroughTheDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        ball.comeBackInRange();
        ball.advertise(-40);
        assertEquals(Activity.RESULT_OK, shadowOf(connectOnScreen()).getResultCode());
    }

    Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        run(50);
    }

    /** Drags the training's end lock all the way to the right. */
    void slideToEnd(int lockId) {
        LockSeekButton lock = (LockSeekButton) activity.findViewById(lockId);
        // Gives the thumb a 400 px width, so the drag from x 0 to x 390 covers nearly all of it.
        lock.getChildAt(0).layout(0, 0, 400, 50);
        long now = SystemClock.uptimeMillis();
        lock.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        lock.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 390, 10, 0));
    }

    String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets both clocks move on by about millis of looper time. */
    void run(long millis) {
        // Steps are 50 ms each, and millis is rounded up to a whole step: run(100) makes 2 steps,
        // run(120) makes 3. The 5 ms real sleep per step gives the ball's radio and the worker
        // threads time to act.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /** Runs the looper, 50 ms a step, until the condition holds (at most 20 s of real time). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns without idling the
        // looper. The test fails once 20 s of real time have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /**
     * Recreates the main screen from its saved state, as after a configuration change, and checks
     * that the result on show is not saved and pushed again: its record stays as it was pushed.
     */
    void recreateKeepsPushed(String path, String key) throws Exception {
        // The first record, as it was pushed before the screen is recreated.
        JsonElement pushed = serverList(path, key).get(0);
        Bundle state = new Bundle();
        // The same teardown a configuration change runs, so onSaveInstanceState fills state.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        // 5 s of looper time gives any second save and push the chance to happen before the list
        // is read again.
        run(5000);
        assertEquals(pushed, serverList(path, key).get(0));
    }

    JsonArray serverList(String path, String key) throws Exception {
        // pageSize=1000 returns every record in one page.
        return ApiServer.http("GET", path + "?pageSize=1000", null, authorization).getAsJsonObject().getAsJsonArray(key);
    }


    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so run and waitFor need not declare it.
            throw new RuntimeException(e);
        }
    }
}
