/*
 * Drives each training through the shared TrainBall bench, from its detail page to its result. A
 * test taps the detail tile and the start button, then feeds the ball plays, kicks, drops, stalls
 * or range changes. It then waits on both the main looper and real time until the result fragment
 * replaces the training. Most tests read the saved best back through the local database helpers
 * and poll the server list until the record is uploaded. Several then recreate the main screen to
 * check the record is not pushed again. The @After step waits out each result's delayed record
 * pop-up and saving thread so they do not carry into the next test.
 */
package cn.bravalin.insaits2.modules.home.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleFragment;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleResultFragment;
import cn.bravalin.insaits2.utils.SpUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.kick.fragment.TrainKickFragment;
import cn.bravalin.insaits2.modules.home.module.kick.fragment.TrainKickResultFragment;
import cn.bravalin.insaits2.modules.home.module.kick.helper.KickHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.fragment.TrainPullbackFragment;
import cn.bravalin.insaits2.modules.home.module.pullback.fragment.TrainPullbackResultFragment;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.fragment.TrainTiptapFragment;
import cn.bravalin.insaits2.modules.home.module.tiptap.fragment.TrainTiptapResultFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainResultFragment;

import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.helper.TiptapHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import cn.bravalin.wicore.ble.core.BLEService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ball.SensorBall;

/**
 * Runs under Robolectric, so the activities, dialogs and main looper are shadows that move only as
 * the bench idles them.
 */
@RunWith(RobolectricTestRunner.class)
/**
 * Each training from its detail page to its result, against the ball and API stand-ins.
 */
public class TrainingsTest {
    /**
     * JUnit builds this rule field anew for each test instance; the upload checks expect each
     * test's server list to hold exactly the one record that test produced.
     */
    @Rule
    public ApiServer server = new ApiServer(3600);
    private final TrainBall t = new TrainBall();

    @Before
    public void setUp() throws Exception {
        // Must run before any step: the tests read user_id from the login it stores and assume a
        // connected ball and a shown MainActivity.
        t.start();
    }

    /**
     * A result's saving thread shows its record pop-up 1.5 s after the save: waited for, on the
     * result screen or after it, so that the pop-up does not land in a later test.
     */
    @After
    public void awaitRecordPopUp() throws Exception {
        // Only a result screen has a save in flight, so the record pop-up, the dialog holding a
        // confirm button, is awaited only there.
        if (t.content() instanceof BaseTrainResultFragment) {
            t.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.tv_confirm_btn) != null));
        }
        // Then every live thread's stack is scanned until no frame is inside
        // saveAndCheckingPrefect, so the saving thread has finished even when the test ended on
        // another screen.
        t.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("saveAndCheckingPrefect")));
        // A last 100 ms on both clocks lets the looper run whatever the finished save posted.
        t.run(100);
    }

    @Test
    public void juggle30sEndsOnItsResultSavedPushedWithNewRecordAndRetry() throws Exception {
        // The id start() stored from the login; every local row below is keyed to it.
        String userId = SpUtils.getInstance().getString("user_id", "");
        JuggleResultDbHelper db = new JuggleResultDbHelper(BaseApp.getInstance());
        // the same count by another user, and by this user in another mode, is not this best
        for (String[] other : new String[][]{{"someone-else", "HALF"}, {userId, "MINUTE"}}) {
            JuggleEntity same = new JuggleEntity(JuggleEntity.JuggleType.valueOf(other[1]));
            same.id = other[0] + other[1];
            same.userId = other[0];
            // Both rows hold 17, the count this training will reach, so the HALF best query below
            // would return the wrong row if it ignored the user or the mode.
            same.setTimes(17);
            db.insert(same, true);
        }
        // This user's own HALF best is 10, below the coming 17, so the training's result is a new
        // record and the record pop-up is shown.
        JuggleEntity old = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        old.id = "old";
        old.userId = userId;
        old.setTimes(10);
        db.insert(old, true);

        t.click(R.id.layout_train_juggle);
        t.click(R.id.img_start_btn);
        assertTrue(t.content() instanceof TrainJuggleFragment);
        t.waitFor(() -> t.activity.findViewById(R.id.juggleview_content).getVisibility() == View.VISIBLE);
        // 12 touches, one drop, then 5 more: total 17, longest streak 12 and one drop, as asserted
        // below.
        t.ball.play(12);
        t.ball.drop();
        t.ball.play(5);
        // No end is slid here, so the result comes when the 30 s run out.
        t.waitFor(() -> t.content() instanceof TrainJuggleResultFragment);

        JuggleEntity result = ((TrainJuggleResultFragment) t.content()).getJuggleEntity();
        assertEquals(17, result.getTimes());
        assertEquals(12, result.getConsecutiveTimes());
        assertEquals(1, result.getDrops());
        // power is 0.45 of the 1.7 calories, to one decimal
        assertEquals(0.8f, result.getPower(), 0.001f);
        // limited time fills no streak or drops, so the result does not show them
        View limited = t.activity.findViewById(R.id.layout_juggle_data_limit_times);
        assertEquals(View.GONE, limited.findViewById(R.id.layout_juggle_result_drops).getVisibility());
        // The pop-up is shown only after the save, so waiting for it also waits for the row read
        // next.
        t.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        JuggleEntity saved = db.queryMaxJuggle(userId, "HALF");
        assertEquals(17, saved.getTimes());
        // the time and frequency the ball counted: it ran to time-up, 17 touches in 30 s
        assertEquals(30, saved.getDurationTime());
        assertEquals(0.5f, saved.getFrequency(), 0.01f);
        // The upload is polled apart from the local save; the juggling list must end with exactly
        // this one result.
        t.waitFor(() -> t.serverList("juggling", "jugglings").size() == 1);

        // The pop-up is closed before retry, and retry must bring back the juggle training
        // fragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_btn).performClick();
        t.click(R.id.btn_train_result_retry);
        assertTrue(t.content() instanceof TrainJuggleFragment);
    }

    @Test
    public void juggleStartedWithNoBallConnectsWithoutSkipAndCountsLiveToItsResult() throws Exception {
        // With no ball connected, the start button has to route through the connect screen.
        BLEService.getInstance().getBleManager().disconnect();
        t.waitFor(() -> !BLEService.getInstance().getBleManager().isConnected());
        // Advertising lets the scan find the ball, and connectOnScreen waits for a list of exactly
        // one entry.
        t.ball.advertise(-40);
        t.click(R.id.layout_train_juggle);
        t.click(R.id.img_start_btn);
        BleConnectActivity screen = t.connectOnScreen();
        // Opened for a training, the connect screen must not offer to skip connecting.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_connect_skip).getVisibility());
        t.waitFor(() -> t.content() instanceof TrainJuggleFragment);
        t.waitFor(() -> t.activity.findViewById(R.id.juggleview_content).getVisibility() == View.VISIBLE);
        t.ball.play(9);
        // The on-screen count is read before time-up, so it has to come from live counts and not
        // the final record.
        t.waitFor(() -> t.text(R.id.tv_juggle_count).equals("9"));
        // the count is live: the 30 s are still running
        assertTrue(t.text(R.id.tv_juggle_countdown_time).compareTo("00:30.00") < 0);
        t.waitFor(() -> t.content() instanceof TrainJuggleResultFragment);
        t.waitFor(() -> t.serverList("juggling", "jugglings").size() == 1);
        // After the upload, recreating the main screen must leave the pushed record as it was.
        t.recreateKeepsPushed("juggling", "jugglings");
    }

    @Test
    public void juggleEndWhoseStopFailsIsEndedByTimeUp() throws Exception {
        endWhoseStopFailsIsEndedByTimeUp(R.id.layout_train_juggle, R.id.juggleview_content, R.id.lockseekbtn_juggle_finish);
    }

    @Test
    public void pullbackEndWhoseStopFailsIsEndedByTimeUp() throws Exception {
        endWhoseStopFailsIsEndedByTimeUp(R.id.layout_train_pullback, R.id.trainView_content, R.id.lockseekbtn_train_finish);
    }

    /**
     * Shared by juggle and pullback, each passing its detail tile, content view and end lock; the
     * test passes once an alert dialog is showing after the failed stop.
     */
    private void endWhoseStopFailsIsEndedByTimeUp(int training, int content, int lock) throws Exception {
        t.click(training);
        t.click(R.id.img_start_btn);
        t.waitFor(() -> t.activity.findViewById(content).getVisibility() == View.VISIBLE);
        t.ball.play(5);
        // the link stalls as the user ends: no answer, the stop fails, and time-up ends it
        t.ball.stall(true);
        t.slideToEnd(lock);
        t.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The stall is lifted after the dialog so the ball answers again while the teardown waits
        // for the save.
        t.ball.stall(false);
    }

    @Test
    public void kickShowsTheBallsSpeedAndPowerSavedAndPushedOnce() throws Exception {
        String userId = SpUtils.getInstance().getString("user_id", "");
        KickDbHelper db = new KickDbHelper(BaseApp.getInstance());
        // another user's kick as fast is not this user's best
        KickEntity other = new KickEntity();
        other.setId("other");
        other.userId = "someone-else";
        other.setSpeed(88.5f);
        // This row ties the coming kick's speed, so queryMaxKick for this user must still return
        // the new kick and not this row.
        db.insert(other, true);
        t.click(R.id.layout_train_kick);
        t.click(R.id.img_start_btn);
        assertTrue(t.content() instanceof TrainKickFragment);
        // The kick is sent only once the ball's state reads 4, the same state the recovery test
        // waits for after a start.
        t.waitFor(() -> t.ball.getState() == 4);
        // Speed and horizontal angle are read back unchanged from the first and last arguments;
        // force and star are values the app derives.
        t.ball.kick(88.5f, 33.5f, 7.2f, 30f, -20f);
        t.waitFor(() -> t.content() instanceof TrainKickResultFragment);

        KickEntity kick = ((TrainKickResultFragment) t.content()).getKickEntity();
        assertEquals(88.5f, kick.getSpeed(), 0.01f);
        assertEquals(15.1f, kick.getForce(), 0.001f);
        assertEquals(-20f, kick.getHorizontalAngle(), 0.01f);
        assertEquals(2, kick.getStar());
        // Polled because the save runs off the main thread; the best must be this very kick,
        // matched by id.
        t.waitFor(() -> kick.getId().equals(db.queryMaxKick(userId).getId()));
        t.waitFor(() -> t.serverList("shooting", "shootings").size() == 1);
        t.recreateKeepsPushed("shooting", "shootings");
    }

    @Test
    public void kickRecoveredWhileTheBallWaitsHasItsStartTime() throws Exception {
        // an earlier start left the ball waiting for its kick, and the app opens it again
        KickHelper earlier = new KickHelper();
        earlier.sendStartKick();
        // Unregistering drops the helper's listener while the ball is left waiting for its kick.
        earlier.onUnRegisterListener();
        t.waitFor(() -> t.ball.getState() == 4);
        // redirectTo starts a new MainActivity; the test builds it from that started intent and
        // replaces the bench's activity with it.
        MainActivity.redirectTo(t.activity, 1, 0, 0);
        t.activity = Robolectric.buildActivity(MainActivity.class, shadowOf(t.activity).getNextStartedActivity()).setup().get();
        // Three seconds on both clocks for the reopened kick screen to pick up the waiting ball
        // before the kick is sent.
        t.run(3000);
        t.ball.kick(60f, 20f, 5f, 10f, 0f);
        t.waitFor(() -> t.content() instanceof TrainKickResultFragment);
        // A create time above zero shows the recovered kick got a start time instead of keeping
        // the default 0.
        assertTrue(((TrainKickResultFragment) t.content()).getKickEntity().getCreateTime() > 0);
    }

    @Test
    public void pullback60sEndsByTheLockButtonOnTheBallsCount() throws Exception {
        t.click(R.id.layout_train_pullback);
        // The 60 s choice sits in a private top view of BaseTrainFragment, reached by reflection,
        // so renaming that field breaks this test.
        Field topView = BaseTrainFragment.class.getDeclaredField("mTrainPullbackTopView");
        topView.setAccessible(true);
        ((View) topView.get(t.content())).findViewById(R.id.layout_btn_train_60s).performClick();
        t.click(R.id.img_start_btn);
        assertTrue(t.content() instanceof TrainPullbackFragment);
        t.waitFor(() -> t.activity.findViewById(R.id.trainView_content).getVisibility() == View.VISIBLE);
        // a frame cut short on the air is passed over, and the app goes on
        Throwable[] crash = new Throwable[1];
        // Any thread's uncaught exception is stored here, so a crash on a worker thread from the
        // cut frame fails the assertNull below instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        t.ball.cutFrame();
        t.ball.play(21);
        t.waitFor(() -> t.text(R.id.tv_train_count).equals("21"));
        assertNull(crash[0]);
        // Reset so the handler does not catch exceptions in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The countdown is compared as a string: a value such as 00:59.95 sorts below 01:00.00,
        // which shows the clock is running.
        assertTrue(t.text(R.id.tv_train_countdown_time).compareTo("01:00.00") < 0);

        t.slideToEnd(R.id.lockseekbtn_train_finish);
        // the drag reached the lock: the training is stopped by the user, not by time-up
        Field userStop = TrainPullbackFragment.class.getDeclaredField("isUserStop");
        userStop.setAccessible(true);
        // Read by reflection while the training fragment is still the content, before the result
        // replaces it.
        assertTrue(userStop.getBoolean(t.content()));
        t.waitFor(() -> t.content() instanceof TrainPullbackResultFragment);

        String userId = SpUtils.getInstance().getString("user_id", "");
        // A 60 s pullback is stored under MINUTE, and its count must be the ball's 21.
        t.waitFor(() -> new PullbackDbHelper(BaseApp.getInstance()).queryMaxPullback(userId, "MINUTE").getTimes() == 21);
        t.waitFor(() -> t.serverList("pullback", "pullbackList").size() == 1);
        t.recreateKeepsPushed("pullback", "pullbackList");
    }

    @Test
    public void pullback30sEndedWithTheBallAwayGivesTheBallsFinalCountThroughTheConnectScreen() throws Exception {
        t.click(R.id.layout_train_pullback);
        t.click(R.id.img_start_btn);
        t.waitFor(() -> t.activity.findViewById(R.id.trainView_content).getVisibility() == View.VISIBLE);
        t.ball.play(11);
        t.waitFor(() -> t.text(R.id.tv_train_count).equals("11"));
        t.ball.goOutOfRange();
        // 11 were counted live, then 6 more while away; the expected 17 is the ball's final count,
        // reachable only after the reconnect.
        t.ball.play(6);
        // time is up with the ball away; the ball ends the training by itself
        t.reconnectThroughTheDialog();
        t.waitFor(() -> t.content() instanceof TrainPullbackResultFragment);
        t.waitFor(() -> t.text(R.id.tv_result_juggle_count).equals("17"));
        String userId = SpUtils.getInstance().getString("user_id", "");
        // Without the 60 s choice the pullback runs as HALF, the mode its best is stored under.
        t.waitFor(() -> new PullbackDbHelper(BaseApp.getInstance()).queryMaxPullback(userId, "HALF").getTimes() == 17);
    }

    @Test
    public void tiptapWithTheBallDroppedGoesToTheConnectScreenAndBackToItsResult() throws Exception {
        t.click(R.id.layout_train_tiptap);
        t.click(R.id.img_start_btn);
        assertTrue(t.content() instanceof TrainTiptapFragment);
        t.waitFor(() -> t.activity.findViewById(R.id.trainView_content).getVisibility() == View.VISIBLE);
        t.ball.play(9);
        t.ball.goOutOfRange();
        // 9 before and 4 while away give the 13 stored below.
        t.ball.play(4);
        // Time is up with the ball away: the connect screen is offered.
        t.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.run(100);
        // Unlike reconnectThroughTheDialog, this test checks the started intent, connects through
        // the BLE manager and hands RESULT_OK back itself, bypassing the connect screen's list.
        Intent connect = shadowOf(t.activity).getNextStartedActivityForResult().intent;
        assertEquals(BleConnectActivity.class.getName(), connect.getComponent().getClassName());

        t.ball.comeBackInRange();
        t.connect();
        shadowOf(t.activity).receiveResult(connect, Activity.RESULT_OK, null);
        t.waitFor(() -> t.content() instanceof TrainTiptapResultFragment);
        String userId = SpUtils.getInstance().getString("user_id", "");
        t.waitFor(() -> new TiptapDbHelper(BaseApp.getInstance()).queryMaxTiptap(userId, "HALF").getTimes() == 13);
        t.waitFor(() -> t.serverList("tiptap", "tipTapList").size() == 1);
        t.recreateKeepsPushed("tiptap", "tipTapList");
    }

    @Test
    public void tiptapBestIsTheUsersOwnRowWhenAnotherUserTiesIt() throws Exception {
        String userId = SpUtils.getInstance().getString("user_id", "");
        TiptapDbHelper db = new TiptapDbHelper(BaseApp.getInstance());
        // The other user's row of 20 is inserted first, so a query ordering by count alone could
        // return it.
        for (String user : new String[]{"another-user", userId}) {
            TiptapEntity row = new TiptapEntity(TiptapEntity.TiptapType.HALF);
            row.id = user + "-row";
            row.userId = user;
            row.setTimes(20);
            db.insert(row, true);
        }
        assertEquals(userId, db.queryMaxTiptap(userId, "HALF").userId);
    }

    @Test
    public void tiptapSessionStartedAgainTakesAPlainReadAsACount() throws Exception {
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        TiptapHelper helper = new TiptapHelper(0);
        helper.setTiptapHelperCallback(new TiptapHelper.TiptapHelperCallback() {
            public void onStartResult(boolean isSuccess, int remainTime) {
            }

            public void onResponseResult(boolean isSuccess, TiptapEntity tiptapEntity) {
                answers.add("result");
            }

            public void onStopResult(boolean isSuccess) {
            }

            public void onResponseCount(int times) {
                answers.add("count");
            }
        });
        // Starts a session and waits until the ball reports training.
        helper.sendStartTrain(true);
        t.waitFor(() -> t.ball.getState() == SensorBall.STATE_TRAINING);
        // The finish read is answered with the final record, reported through onResponseResult.
        helper.sendGetFinishRecordData();
        t.waitFor(() -> answers.size() == 1);
        // a new session on the same helper: its first plain read is a count, not the final record
        helper.sendStartTrain(true);
        helper.sendGetRecordData();
        t.waitFor(() -> answers.size() == 2);
        // The order shows the second session's first plain read was taken as a count.
        assertEquals(Arrays.asList("result", "count"), answers);
        // Unregistered so this helper does not answer the ball in later tests.
        helper.onUnRegisterListener();
    }

    @Test
    public void tiptapEndThatFailsIsSentAgainWhenTheTimeRunsOut() throws Exception {
        t.click(R.id.layout_train_tiptap);
        t.click(R.id.img_start_btn);
        t.waitFor(() -> t.activity.findViewById(R.id.trainView_content).getVisibility() == View.VISIBLE);
        t.ball.play(7);
        t.waitFor(() -> t.text(R.id.tv_train_count).equals("7"));
        t.slideToEnd(R.id.lockseekbtn_train_finish);
        // the ball is away before the end goes out, so no record answers it within its 3 s
        t.ball.goOutOfRange();
        t.waitFor(() -> !BLEService.getInstance().getBleManager().isConnected());
        // 600 ms of looper time, then 3.5 s of real time, running past the 3 s the end waits for
        // its record.
        t.run(600);
        Thread.sleep(3500);
        // Two plays while away: the stored 9 is the 7 shown at the end plus these 2, so the ball's
        // later count is what gets saved.
        t.ball.play(2);
        // time is up with the ball still away: the connect screen is offered
        t.reconnectThroughTheDialog();
        t.waitFor(() -> t.content() instanceof TrainTiptapResultFragment);
        String userId = SpUtils.getInstance().getString("user_id", "");
        t.waitFor(() -> new TiptapDbHelper(BaseApp.getInstance()).queryMaxTiptap(userId, "HALF").getTimes() == 9);
    }
}
