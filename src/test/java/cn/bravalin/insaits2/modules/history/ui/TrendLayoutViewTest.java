/*
 * Seeds six 30 s juggles for user "t1", plus a MINUTE juggle and another user's juggle that must
 * stay out, and two kicks, then attaches the record fragment and inspects its trend pages. The
 * pages are found among the view pager's children and read through their package-visible fields.
 * The tests check the juggle chart's five bars, its best value and its star counts, and the kick
 * page's empty state with fewer than five results. They also check that tapping a bar opens that
 * result in the detail screen, and that taps on an empty chart or on a single-mode title do
 * nothing.
 */
package cn.bravalin.insaits2.modules.history.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.history.RecordFragment;
import cn.bravalin.insaits2.modules.history.ResultActivity;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleResultFragment;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.utils.SpUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The trend pages, with six 30 s juggles (and results of other modes and users) and two kicks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendLayoutViewTest {
    private AppCompatActivity mActivity;
    private View mRoot;

    @Before
    public void setUp() throws Exception {
        SpUtils.getInstance().putString("user_id", "t1");
        // With 10 also present, six values leave one of them out of the five bars.
        int[] times = {10, 20, 35, 40, 50, 65};
        for (int i = 0; i < times.length; i++) {
            juggle("tj" + i, "t1", JuggleEntity.JuggleType.HALF, times[i]);
        }
        // The MINUTE 90 and "t2"'s 80 both exceed 65, so a best of 65 shows that both are
        // excluded.
        juggle("tm", "t1", JuggleEntity.JuggleType.MINUTE, 90);
        juggle("to", "t2", JuggleEntity.JuggleType.HALF, 80);
        for (int i = 0; i < 2; i++) {
            KickEntity kick = new KickEntity();
            kick.id = "tk" + i;
            kick.userId = "t1";
            // No createTime is set on the kicks; only their count and speed matter here.
            kick.setSpeed(85);
            new KickDbHelper(BaseApp.getInstance()).insert(kick, true);
        }

        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecordFragment fragment = RecordFragment.newInstance();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        mRoot = fragment.getView();
    }

    private static void juggle(String id, String user, JuggleEntity.JuggleType type, int times) {
        JuggleEntity entity = new JuggleEntity(type);
        entity.id = id;
        entity.userId = user;
        entity.createTime = System.currentTimeMillis();
        entity.setTimes(times);
        new JuggleResultDbHelper(BaseApp.getInstance()).insert(entity, true);
    }

    /**
     * Idles 20 ms first so the pager has laid out its pages; the juggle page is the one whose
     * first mode name starts with "Juggle", and the kick page the one with no modes at all.
     */
    private TrendLayoutView page(boolean juggle) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ViewPager pager = (ViewPager) mRoot.findViewById(R.id.viewPager_trend_content);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TrendLayoutView page = (TrendLayoutView) pager.getChildAt(i);
            if (juggle ? page.mTrainModels != null && page.mTrainModels[0].startsWith("Juggle") : page.mTrainModels == null) {
                return page;
            }
        }
        throw new AssertionError("no such page");
    }

    /**
     * A down and an up at the same point 50 ms apart, dispatched straight to the view rather than
     * routed through the window.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Looks the id up from the fragment root, which returns the first matching view beneath it.
     */
    private String text(int id) {
        return ((TextView) mRoot.findViewById(id)).getText().toString();
    }

    /**
     * Up to 500 rounds of 20 ms of looper time and 10 ms of real sleep, then a failure.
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

    @Test
    public void pagesShowBestFiveBestAndStarsOrEmptyState() throws Exception {
        final TrendLayoutView juggle = page(true);
        // Waits for both the bars and the star counts, which come through separate callbacks.
        waitFor(() -> juggle.mTrendCurveBarView.mValues != null && "3".equals(text(R.id.tv_trend_two_star_value)));
        // The bars hold 65, 50, 40, 35 and 20: the 10 is dropped, and neither excluded juggle
        // appears.
        assertArrayEquals(new int[]{65, 50, 40, 35, 20}, juggle.mTrendCurveBarView.mValues);
        assertEquals(View.VISIBLE, juggle.mTrendCurveBarView.getVisibility());
        assertEquals(View.GONE, juggle.mEmptyDataView.getVisibility());
        assertEquals("65", juggle.mBestPerformanceValueTv.getText().toString());
        assertEquals("1", text(R.id.tv_trend_one_star_value));
        assertEquals("1", text(R.id.tv_trend_three_star_value));

        // Two kicks are under five: the kick page shows its empty state, with the kick stars.
        mRoot.findViewById(R.id.radioButton_kick_tab).performClick();
        // The kick page is the one without modes; the star labels now show kick counts.
        final TrendLayoutView kick = page(false);
        // Both kicks ran at 85, so the best reads "85" and the two-star count is 2, leaving the
        // one-star count at 0.
        waitFor(() -> "2".equals(text(R.id.tv_trend_two_star_value)) && "85".equals(kick.mBestPerformanceValueTv.getText().toString()));
        assertEquals(View.VISIBLE, kick.mEmptyDataView.getVisibility());
        assertEquals(View.GONE, kick.mTrendCurveBarView.getVisibility());
        assertEquals("0", text(R.id.tv_trend_one_star_value));
    }

    @Test
    public void barOpensThatResultInDetail() throws Exception {
        final TrendCurveBarView bars = page(true).mTrendCurveBarView;
        // The tap position is read from mPoints, so the test waits until it is set.
        waitFor(() -> bars.mPoints != null);

        // The second bar is the 50 juggle.
        tap(bars, bars.mPoints[1].x, bars.mPoints[1].y);

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        TrainJuggleResultFragment fragment = (TrainJuggleResultFragment) result.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.getArguments().getBoolean("is_show_detail"));
        // "tj4" is the fifth juggle stored, times[4] = 50, the value of the second bar.
        assertEquals("tj4", ((JuggleEntity) fragment.getArguments().getParcelable("juggle_entity")).getId());
    }

    @Test
    public void tapsWithNothingToOpenOrPickDoNothing() throws Exception {
        // The kick page's chart before its results have loaded, and the juggle chart once cleared.
        tap(page(false).mTrendCurveBarView, 100, 100);
        final TrendCurveBarView bars = page(true).mTrendCurveBarView;
        waitFor(() -> bars.mPoints != null);
        // The point is copied before clearPoint, so the tap lands where the bar was.
        float x = bars.mPoints[1].x;
        float y = bars.mPoints[1].y;
        bars.clearPoint();
        tap(bars, x, y);
        // Neither tap, on the unloaded kick chart or on the cleared juggle chart, started an
        // activity.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // A title with a single mode opens no choice.
        TrendLayoutView juggle = page(true);
        // Gives the juggle page a single mode, so a tap on its title has nothing to choose
        // between.
        juggle.initTrainType(0, new String[]{"Juggle 30s"});
        juggle.mTrainTypeNameTv.performClick();
        // The popup field stays null because no window was ever created.
        assertNull(juggle.mJuggleTypeSelectPopupWindow);
    }
}
