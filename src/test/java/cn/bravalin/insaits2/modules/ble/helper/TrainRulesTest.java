/*
 * Robolectric tests of the rules behind a training result. They check the star grade for juggling,
 * kicking and pulling back at their thresholds, and that the best juggle is read only from the
 * same user's results in the same mode. A last test checks that RecordRecoveredHelper offers a
 * record sent by the ball only when its time matches the saved start time, and saves an accepted
 * record under that start's mode.
 */
package cn.bravalin.insaits2.modules.ble.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.host.ShadowHostApplication;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity.JuggleType;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules a training's result rests on: its stars, the best value it is held against, and which
 * record held by the ball is offered back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainRulesTest {

    /**
     * The id joins type, times and user, e.g. HALF-21-me, so each row inserted in
     * bestValueIsTheUsersOwnInTheSameMode gets its own id.
     */
    private static JuggleEntity juggle(JuggleType type, int times, String userId) {
        JuggleEntity entity = new JuggleEntity(type);
        entity.id = type + "-" + times + "-" + userId;
        entity.userId = userId;
        entity.setTimes(times);
        return entity;
    }

    @Test
    public void starsFollowEachModesThresholds() {
        // Values on each side of a threshold: HALF moves from 1 to 2 stars between 29 and 30,
        // MINUTE gives 1 at 79 and 3 at 150, and FREE gives 0 at 79.
        assertEquals(1, juggle(JuggleType.HALF, 29, "u").getGradeLevel());
        assertEquals(2, juggle(JuggleType.HALF, 30, "u").getGradeLevel());
        assertEquals(1, juggle(JuggleType.MINUTE, 79, "u").getGradeLevel());
        assertEquals(3, juggle(JuggleType.MINUTE, 150, "u").getGradeLevel());
        assertEquals(0, juggle(JuggleType.FREE, 79, "u").getGradeLevel());
        KickEntity kick = new KickEntity();
        kick.setSpeed(79.9f);
        assertEquals(1, kick.getStar());
        kick.setSpeed(100);
        assertEquals(3, kick.getStar());
        PullbackEntity pullback = new PullbackEntity(PullbackEntity.PullbackType.MINUTE);
        pullback.setTimes(40);
        assertEquals(1, pullback.getStar());
    }

    @Test
    public void bestValueIsTheUsersOwnInTheSameMode() {
        JuggleResultDbHelper db = new JuggleResultDbHelper(BaseApp.getInstance());
        db.insert(juggle(JuggleType.HALF, 21, "me"), true);
        db.insert(juggle(JuggleType.HALF, 34, "me"), true);
        db.insert(juggle(JuggleType.MINUTE, 77, "me"), true);
        // The 90 belongs to another user and must not count as "me"'s best HALF.
        db.insert(juggle(JuggleType.HALF, 90, "other"), true);
        assertEquals(34, db.queryMaxJuggle("me", "HALF").getTimes());
        assertEquals(77, db.queryMaxJuggle("me", "MINUTE").getTimes());
        // FREE has no rows, yet the query still returns a result, with 0 times.
        assertEquals(0, db.queryMaxJuggle("me", "FREE").getTimes());
    }

    @Test
    public void aRecordTheBallHoldsIsOfferedOnlyForTheUnfinishedStartAndSavedInItsMode() throws Exception {
        // Results the helper recovers are saved under this user id.
        SpUtils.getInstance().putString("user_id", "me");
        Robolectric.setupService(BLEService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordRecoveredHelper helper = new RecordRecoveredHelper(activity);
        long start = 1500000000000L;
        // The saved start time and MINUTE mode are what a recovered record is matched against and
        // saved in.
        SpUtils.getInstance().putLong("record_recover_time", start);
        SpUtils.getInstance().putInt("record_recover_type_index", JuggleType.MINUTE.getJuggleTypeIndex());
        // A 20-byte frame with 66 in byte 1, the count expected later, and the record's time at
        // offset 14.
        byte[] frame = new byte[20];
        frame[0] = 1;
        frame[1] = 66;
        DataUtil.copyBytesToBytes(DataUtil.timeMills2Bytes(start + 1), frame, 14);

        // The time is 1 ms after the saved start, so no dialog may be offered.
        helper.processReadData(Const.UUID_CHARA_R_TRAIN_DATA, frame, true);
        ShadowHostApplication.runMainLooper(Duration.ofMillis(100));
        assertNull(ShadowDialog.getLatestDialog());

        // Now the time equals the saved start, so the offer dialog appears.
        DataUtil.copyBytesToBytes(DataUtil.timeMills2Bytes(start), frame, 14);
        helper.processReadData(Const.UUID_CHARA_R_TRAIN_DATA, frame, true);
        ShadowHostApplication.runMainLooper(Duration.ofMillis(100));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JuggleResultDbHelper db = new JuggleResultDbHelper(BaseApp.getInstance());
        // Saving runs asynchronously after the click: this waits up to 300 rounds of 100 ms of
        // looper time plus a 10 ms sleep for the MINUTE best to become 66.
        for (int i = 0; i < 300 && db.queryMaxJuggle("me", "MINUTE").getTimes() != 66; i++) {
            ShadowHostApplication.runMainLooper(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(66, db.queryMaxJuggle("me", "MINUTE").getTimes());
        // Unregisters the helper's listener so it does not outlive the test.
        helper.unRegisterListener();
    }
}
