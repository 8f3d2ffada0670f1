/*
 * Seeds the training tables with records on two days of the current Monday-first week and attaches
 * the calendar fragment to a bare Robolectric activity. It then checks what the fragment shows
 * once its background loading settles. The signed-in user is "c1", so the kick by "c2" on a third
 * day must leave that day unflagged and its list empty. One test follows the week row from its
 * flags to the day list, a pick of the empty day and the switch to the month grid. The other opens
 * a listed record and checks the detail screen that this starts.
 */
package cn.bravalin.insaits2.modules.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.bravalin.collapsecalendar.widget.DayView;
import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.kick.fragment.TrainKickResultFragment;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The calendar with training on two days of this week (a juggle and a kick today, a pull back on
 * another day) and another user's training on a third day.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {
    private AppCompatActivity mActivity;
    private View mRoot;
    private LocalDate mToday = LocalDate.now();
    /**
     * Stays inside today's Monday-first week: on a Monday (day 1) it is Tuesday, on any other day
     * the day before, so a Thursday gives Wednesday.
     */
    private LocalDate mOtherDay = mToday.getDayOfWeek() == 1 ? mToday.plusDays(1) : mToday.minusDays(1);
    /**
     * Also kept in the same week and apart from both today and the other day: Monday gives
     * Wednesday, Tuesday gives Thursday, and from Wednesday on it is two days back, so Sunday
     * gives Friday.
     */
    private LocalDate mEmptyDay = mToday.getDayOfWeek() <= 2 ? mToday.plusDays(2) : mToday.minusDays(2);

    @Before
    public void setUp() {
        // Records count for the calendar only under this stored user id, which is why the "c2"
        // kick below must not flag its day.
        SpUtils.getInstance().putString("user_id", "c1");
        JuggleEntity juggle = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        juggle.id = "cj";
        juggle.userId = "c1";
        // The juggle at 07:00 and the kick at 21:00 share today, and the test expects them listed
        // in that order.
        juggle.createTime = at(mToday, 7);
        juggle.setTimes(35);
        new JuggleResultDbHelper(BaseApp.getInstance()).insert(juggle, true);
        KickEntity kick = new KickEntity();
        kick.id = "ck";
        kick.userId = "c1";
        kick.createTime = at(mToday, 21);
        kick.setSpeed(85);
        new KickDbHelper(BaseApp.getInstance()).insert(kick, true);
        PullbackEntity pullback = new PullbackEntity(PullbackEntity.PullbackType.HALF);
        pullback.id = "cp";
        pullback.userId = "c1";
        pullback.createTime = at(mOtherDay, 12);
        new PullbackDbHelper(BaseApp.getInstance()).insert(pullback, true);
        KickEntity otherUser = new KickEntity();
        otherUser.id = "co";
        otherUser.userId = "c2";
        otherUser.createTime = at(mEmptyDay, 12);
        new KickDbHelper(BaseApp.getInstance()).insert(otherUser, true);

        // commitNow attaches the fragment synchronously, so getView below already returns its
        // inflated root.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CalendarFragment fragment = CalendarFragment.newInstance();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        mRoot = fragment.getView();
    }

    /**
     * Local midnight of the day plus whole hours, in epoch milliseconds; hour 7 gives 07:00 in the
     * default time zone.
     */
    private static long at(LocalDate day, int hour) {
        return day.toDateTimeAtStartOfDay().plusHours(hour).getMillis();
    }

    /**
     * Each of up to 500 rounds advances the paused main looper by 20 ms so posted results reach
     * the views, checks the condition, then sleeps 10 ms of real time for background work; after
     * the last round it fails.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The shown days, Monday first, row by row. */
    private List<DayView> days() {
        // In week mode this holds one row of seven cells, so index i is Monday plus i days; in
        // month mode the list runs on across several rows.
        ViewGroup weeks = (ViewGroup) mRoot.findViewById(R.id.layout_calendar_weeks);
        List<DayView> days = new ArrayList<>();
        for (int i = 0; i < weeks.getChildCount(); i++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(i);
            for (int j = 0; j < week.getChildCount(); j++) {
                days.add((DayView) week.getChildAt(j));
            }
        }
        return days;
    }

    /**
     * A training day is marked through the custom state_flagging drawable state rather than a
     * separate view, so the cell's current state set is scanned for it.
     */
    private static boolean flagged(DayView day) {
        for (int state : day.getDrawableState()) {
            if (state == R.attr.state_flagging) {
                return true;
            }
        }
        return false;
    }

    private ListView list() {
        return (ListView) mRoot.findViewById(android.R.id.list);
    }

    @Test
    public void flagsTrainingDaysListsTheDayOrShowsEmptyState() throws Exception {
        // withDayOfWeek(1) moves back to this week's Monday, or stays on today if it is Monday.
        LocalDate monday = mToday.withDayOfWeek(1);
        // Joda numbers Monday as 1, so today's cell sits at day-of-week minus one; the list opens
        // on today, whose two records are the juggle and the kick.
        waitFor(() -> flagged(days().get(mToday.getDayOfWeek() - 1)) && list().getAdapter().getCount() == 2);
        List<DayView> week = days();
        assertEquals(7, week.size());
        for (int i = 0; i < 7; i++) {
            LocalDate date = monday.plusDays(i);
            // The date string names the failing cell; only today and the other day may carry the
            // flag.
            assertEquals(date.toString(), date.equals(mToday) || date.equals(mOtherDay), flagged(week.get(i)));
        }
        assertEquals("Juggle 30s", ((HistoryEntity) list().getAdapter().getItem(0)).trainName);
        assertEquals("Kick", ((HistoryEntity) list().getAdapter().getItem(1)).trainName);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, mRoot.findViewById(R.id.layout_train_record_empty).getVisibility());

        // Picking the day that holds only the other user's record must replace the list with the
        // empty layout.
        week.get(mEmptyDay.getDayOfWeek() - 1).performClick();
        waitFor(() -> mRoot.findViewById(R.id.layout_train_record_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
        // The picked day shows its marker under the number.
        assertFalse(days().get(mEmptyDay.getDayOfWeek() - 1).getCompoundDrawables()[3].getBounds().isEmpty());

        // The week opens to the whole month, still flagging today.
        mRoot.findViewById(R.id.img_calendar_toggle).performClick();
        // At least four rows of seven once the grid shows a whole month.
        assertTrue(days().size() >= 28);
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.calendar_select_bg).getVisibility());
        // The grid starts on the Monday of the week holding the first of the picked day's month,
        // so today's index is its distance from that Monday: with the first on a Wednesday the
        // grid starts two days earlier, and the 10th sits at index 11.
        LocalDate first = mEmptyDay.withDayOfMonth(1).withDayOfWeek(1);
        assertTrue(flagged(days().get(Days.daysBetween(first, mToday).getDays())));
    }

    @Test
    public void recordOpensThatResultInDetail() throws Exception {
        waitFor(() -> list().getAdapter().getCount() == 2);
        // Position 1 is the second record, the 21:00 kick.
        list().performItemClick(null, 1, 1);

        // Robolectric records the started intent instead of launching it, so the target activity
        // is built from it by hand below.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        TrainKickResultFragment fragment = (TrainKickResultFragment) result.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.getArguments().getBoolean("is_show_detail"));
        // The detail screen must carry the exact record clicked, "ck", not just any kick.
        assertEquals("ck", ((KickEntity) fragment.getArguments().getParcelable("kick_entity")).getId());
    }
}
