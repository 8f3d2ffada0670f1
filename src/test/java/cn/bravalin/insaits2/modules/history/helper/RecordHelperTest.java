/*
 * Stores four juggles and two kicks, then asks the record helper for the last five results, the
 * star counts and the best value of two training types at once. Juggle is type 0 with the "HALF"
 * mode tag, and kick is type 1 with no tag. The helper answers through one callback, which files
 * each answer in a map keyed by its kind and type; a six-count latch holds the test until every
 * answer has come. The values are chosen so that counting a MINUTE result or another user's result
 * would change the best.
 */
package cn.bravalin.insaits2.modules.history.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.utils.SpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordHelperTest {

    /**
     * Keys such as "five0" or "best1" join the answer kind to the train type; the mode tag is not
     * part of the key.
     */
    private final Map<String, Object> mAnswers = new HashMap<>();
    private CountDownLatch mLatch;

    /**
     * Every juggle is stamped with the current time, so records inserted one after another may
     * share a millisecond.
     */
    private void juggle(String id, String user, JuggleEntity.JuggleType type, int times) {
        JuggleEntity entity = new JuggleEntity(type);
        entity.id = id;
        entity.userId = user;
        entity.createTime = System.currentTimeMillis();
        entity.setTimes(times);
        new JuggleResultDbHelper(BaseApp.getInstance()).insert(entity, true);
    }

    /**
     * Kicks always belong to "r1", the signed-in user.
     */
    private void kick(String id, float speed) {
        KickEntity entity = new KickEntity();
        entity.id = id;
        entity.userId = "r1";
        entity.createTime = System.currentTimeMillis();
        entity.setSpeed(speed);
        new KickDbHelper(BaseApp.getInstance()).insert(entity, true);
    }

    /**
     * Each type answers from its own table, a mode only from its own results, and only the
     * signed-in user's results count.
     */
    @Test
    public void answersPerTypeAndMode() throws Exception {
        SpUtils.getInstance().putString("user_id", "r1");
        juggle("rj1", "r1", JuggleEntity.JuggleType.HALF, 20);
        juggle("rj2", "r1", JuggleEntity.JuggleType.HALF, 35);
        juggle("rj3", "r1", JuggleEntity.JuggleType.MINUTE, 160);
        // This other user's 70 and the MINUTE 160 above would both beat 35, so best0 being 35
        // shows that both are left out.
        juggle("rj4", "r2", JuggleEntity.JuggleType.HALF, 70);
        kick("rk1", 85);
        kick("rk2", 105);

        RecordHelper helper = new RecordHelper();
        helper.setTrendHelperCallback(new RecordHelper.TrendHelperCallback() {
            @Override
            public void onResponseLastFive(List<TrainEntity> trainEntities, int trainType, String trainModelTag) {
                answer("five" + trainType, trainEntities);
            }

            @Override
            public void onResponseStarsNumber(int[] stars, int trainType, String trainModelTag) {
                answer("stars" + trainType, stars);
            }

            @Override
            public void onResponseBestPerformance(int bestValue, int type, String model) {
                answer("best" + type, bestValue);
            }
        });
        // Six answers: three requests for each of the two types.
        mLatch = new CountDownLatch(6);
        helper.getLastFiveValues(0, "HALF");
        helper.getStarsNumber(0, "HALF");
        helper.getBestPerformance(0, "HALF");
        helper.getLastFiveValues(1, null);
        helper.getStarsNumber(1, null);
        helper.getBestPerformance(1, null);
        assertTrue(mLatch.await(5, TimeUnit.SECONDS));

        List<?> juggles = (List<?>) mAnswers.get("five0");
        // Only rj1 and rj2 remain after the user and mode filters, and the test expects 35 before
        // 20.
        assertEquals(2, juggles.size());
        assertEquals(35, ((JuggleEntity) juggles.get(0)).getTimes());
        assertEquals(20, ((JuggleEntity) juggles.get(1)).getTimes());
        // Star counts per level for the two remaining juggles, 20 and 35.
        assertArrayEquals(new int[]{1, 1, 0}, (int[]) mAnswers.get("stars0"));
        assertEquals(35, mAnswers.get("best0"));

        List<?> kicks = (List<?>) mAnswers.get("five1");
        assertEquals(2, kicks.size());
        assertTrue(kicks.get(0) instanceof KickEntity);
        assertArrayEquals(new int[]{0, 1, 1}, (int[]) mAnswers.get("stars1"));
        // The faster of the two kicks, 85 and 105.
        assertEquals(105, mAnswers.get("best1"));
    }

    /**
     * Synchronized because the callbacks may arrive on other threads and the map is a plain
     * HashMap; the put comes before the countdown, so once the latch opens the test thread sees
     * every answer.
     */
    private synchronized void answer(String key, Object value) {
        mAnswers.put(key, value);
        mLatch.countDown();
    }
}
