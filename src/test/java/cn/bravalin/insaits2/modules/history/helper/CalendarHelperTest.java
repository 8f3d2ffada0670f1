/*
 * Writes four records for user "b1", placed one each side of both the start and the end of a
 * single day, and checks the calendar helper's two queries through its callback. The record list
 * for any time inside the day must hold exactly the two records within it. The flag query over a
 * range that starts and ends mid-day must return each touched day's start once. Each request waits
 * on a fresh one-count latch that the shared callback releases.
 */
package cn.bravalin.insaits2.modules.history.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.utils.SpUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarHelperTest {

    private List<Long> mFlags;
    private List<HistoryEntity> mRecords;
    /**
     * Replaced before each request; the callback, made once, counts down whichever latch is
     * current.
     */
    private CountDownLatch mLatch;

    /**
     * A day runs from its first to its last millisecond, whatever time within it (or within the
     * first and last shown days) the calendar passes.
     */
    @Test
    public void dayBoundsKeepEachRecordOnItsOwnDay() throws Exception {
        SpUtils.getInstance().putString("user_id", "b1");
        // LocalDate.toDate gives local midnight, so day and nextDay are the first milliseconds of
        // two days in a row.
        long day = new LocalDate(2024, 3, 12).toDate().getTime();
        long nextDay = new LocalDate(2024, 3, 13).toDate().getTime();

        JuggleEntity juggle = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        juggle.id = "bj";
        juggle.userId = "b1";
        // The juggle at the day's first millisecond and the kick at its last fall on the day; the
        // tip-tap at the next day's first millisecond and the pull-back one millisecond before the
        // day fall outside it.
        juggle.createTime = day;
        new JuggleResultDbHelper(BaseApp.getInstance()).insert(juggle, true);
        KickEntity kick = new KickEntity();
        kick.id = "bk";
        kick.userId = "b1";
        kick.createTime = nextDay - 1;
        new KickDbHelper(BaseApp.getInstance()).insert(kick, true);
        TiptapEntity tiptap = new TiptapEntity(TiptapEntity.TiptapType.HALF);
        tiptap.id = "bt";
        tiptap.userId = "b1";
        tiptap.createTime = nextDay;
        new TiptapDbHelper(BaseApp.getInstance()).insert(tiptap, true);
        PullbackEntity pullback = new PullbackEntity(PullbackEntity.PullbackType.HALF);
        pullback.id = "bp";
        pullback.userId = "b1";
        pullback.createTime = day - 1;
        new PullbackDbHelper(BaseApp.getInstance()).insert(pullback, true);

        CalendarHelper helper = new CalendarHelper();
        helper.setCalendarHelperCallback(new CalendarHelper.CalendarHelperCallback() {
            @Override
            public void onResponseFlags(List<Long> times) {
                mFlags = times;
                mLatch.countDown();
            }

            @Override
            public void onResponseHistoryList(List<HistoryEntity> historyEntities) {
                mRecords = historyEntities;
                mLatch.countDown();
            }
        });

        mLatch = new CountDownLatch(1);
        // 15 * 3600000 ms is 15:00, a time inside the day rather than its start, so the helper
        // must find the day's bounds itself.
        helper.getRecordListByTime(day + 15 * 3600000L);
        assertTrue(mLatch.await(5, TimeUnit.SECONDS));
        assertEquals(2, mRecords.size());
        // The test expects the juggle at the day's start before the kick at its end.
        assertEquals("bj", mRecords.get(0).uuid);
        assertEquals("bk", mRecords.get(1).uuid);

        // From 15:00 on the first day to 09:00 on the next: both whole days count, once each.
        mLatch = new CountDownLatch(1);
        helper.getFlagList(day + 15 * 3600000L, nextDay + 9 * 3600000L);
        assertTrue(mLatch.await(5, TimeUnit.SECONDS));
        // Three records lie in the range, since the pull-back falls before it, but the juggle and
        // the kick share a day and give a single flag, and the tip-tap flags nextDay.
        assertEquals(2, mFlags.size());
        assertEquals(new HashSet<>(Arrays.asList(day, nextDay)), new HashSet<>(mFlags));
    }
}
