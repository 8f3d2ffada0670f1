package cn.bravalin.insaits2.modules.history.helper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calendar data of the current user across the four training tables: the days that have training
 * between two times, and the records of one day. Each query runs on its own thread and answers on
 * it.
 */
public class CalendarHelper {
    protected CalendarHelperCallback mCalendarHelperCallback;
    protected JuggleResultDbHelper mJuggleResultDbHelper = new JuggleResultDbHelper(BaseApp.getInstance());
    protected KickDbHelper mKickDbHelper = new KickDbHelper(BaseApp.getInstance());
    protected TiptapDbHelper mTiptapDbHelper = new TiptapDbHelper(BaseApp.getInstance());
    protected PullbackDbHelper mPullbackDbHelper = new PullbackDbHelper(BaseApp.getInstance());

    public void setCalendarHelperCallback(CalendarHelperCallback calendarHelperCallback) {
        mCalendarHelperCallback = calendarHelperCallback;
    }

    /**
     * Start of the day (midnight, device time zone) of each day with training from the day of
     * startTime to the day of endTime, both days whole.
     */
    public void getFlagList(final long startTime, final long endTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = SpUtils.getInstance().getString("user_id", "");
                long start = TimeUtil.getToDayStart(startTime);
                long end = getDayEnd(endTime);
                List<Long> days = new ArrayList<>();
                List<Long> all = new ArrayList<>();
                all.addAll(mJuggleResultDbHelper.queryBetweenTime(userId, start, end));
                all.addAll(mKickDbHelper.queryBetweenTime(userId, start, end));
                all.addAll(mTiptapDbHelper.queryBetweenTime(userId, start, end));
                all.addAll(mPullbackDbHelper.queryBetweenTime(userId, start, end));
                for (Long day : all) {
                    if (!days.contains(day)) {
                        days.add(day);
                    }
                }
                if (mCalendarHelperCallback != null) {
                    mCalendarHelperCallback.onResponseFlags(days);
                }
            }
        }).start();
    }

    /**
     * The records of the whole day that holds time, juggles first, then kicks, tip-taps and pull
     * backs.
     */
    public void getRecordListByTime(final long time) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = SpUtils.getInstance().getString("user_id", "");
                long start = TimeUtil.getToDayStart(time);
                long end = getDayEnd(time);
                List<HistoryEntity> records = new ArrayList<>();
                records.addAll(mJuggleResultDbHelper.queryListBetweenTime(userId, start, end));
                records.addAll(mKickDbHelper.queryListBetweenTime(userId, start, end));
                records.addAll(mTiptapDbHelper.queryListBetweenTime(userId, start, end));
                records.addAll(mPullbackDbHelper.queryListBetweenTime(userId, start, end));
                if (mCalendarHelperCallback != null) {
                    mCalendarHelperCallback.onResponseHistoryList(records);
                }
            }
        }).start();
    }

    /**
     * The last millisecond of the day that holds time; the queries' BETWEEN includes it.
     */
    protected static long getDayEnd(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(TimeUtil.getToDayStart(time));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis() - 1;
    }

    public interface CalendarHelperCallback {
        void onResponseFlags(List<Long> times);

        void onResponseHistoryList(List<HistoryEntity> historyEntities);
    }
}
