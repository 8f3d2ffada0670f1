/*
 * Brings MainActivity up the way a user reaches it: signed in as "home-user", with the SensorBall
 * already connected through the BLE service. The tests then drive the activity by clicks and Back
 * presses. They walk from the home list into each training's detail page and back, and follow the
 * ball's battery in the top bar. They also switch every menu entry including logout, keep the
 * sound setting across a restart, open and close the sliding menu, and open a tutorial. Clicks and
 * starts are followed by idle, so fragment changes and posted work have run before any assertion;
 * values set off the main thread are awaited with waitFor.
 */
package cn.bravalin.insaits2.modules.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.host.ShadowHostApplication;
import cn.bravalin.insaits2.modules.ble.ui.fragment.SensorInfoFragment;
import cn.bravalin.insaits2.modules.history.RecordFragment;
import cn.bravalin.insaits2.modules.home.module.juggle.TrainJuggleTopView;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.TrainKickTopView;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.TrainTiptapTopView;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.HomeTrainsListFragment;
import cn.bravalin.insaits2.modules.user.LoginActivity;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.view.BatteryProgressBar;
import cn.bravalin.slidingmenulibrary.lib.SlidingMenu;
import cn.bravalin.wicore.ble.core.BLEService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ball.SensorBall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced in soundToggleSurvivesARestart by a freshly started activity.
     */
    private MainActivity mActivity;
    /**
     * Tests change its battery or take it out of range to drive the top bar.
     */
    private SensorBall mBall;

    /** As a user arrives here: signed in and connected to the ball. */
    @Before
    public void setUp() throws Exception {
        SpUtils.getInstance().putString("user_id", "home-user");
        SensorBall.setPhoneBluetooth(true);
        // The host creates the service that BaseApp starts, as the start does.
        final BLEService service = Robolectric.setupService(BLEService.class);
        mBall = new SensorBall("00:11:22:33:44:07", "Ball-07", true);
        // 64 is the first level the top bar must show; false keeps the plain battery icon, whereas
        // true later brings up the charging icon.
        mBall.setBattery(64, false);
        service.getBleManager().connect(mBall.getDevice());
        // The activity starts only once the connection stands, so its first battery read finds the
        // ball connected.
        waitFor(() -> service.getBleManager().isConnected());
        mActivity = start();
    }

    /**
     * Checks before each pause, so a condition that already holds costs no wait; up to 500 rounds
     * of a 10 ms sleep and a main-looper run, then a last check that fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * setup drives the activity through create, start and resume; the idle then runs whatever
     * those steps posted.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        ShadowHostApplication.runMainLooper(Duration.ofSeconds(1));
    }

    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The idle lets the fragment transaction or dialog that the click triggers finish before the
     * test looks.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The best value is read off the main thread; waits for the page to show the expected one. */
    private void assertBest(final String expected) throws Exception {
        final TextView best = (TextView) mActivity.findViewById(R.id.tv_tran_best_value);
        waitFor(() -> expected.equals(best.getText().toString()));
    }

    /** The pager's page for a training type, by its class. */
    private View page(Class<?> pageClass) {
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.viewpage_content);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pageClass.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + pageClass.getSimpleName());
    }

    @Test
    public void homeListOpensEachDetailPageWithItsModesAndBestAndBackReturns() throws Exception {
        // One record of each type for the signed-in user; no createTime is set, because only the
        // stored values matter here.
        JuggleEntity juggle = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        juggle.id = "h-j";
        juggle.userId = "home-user";
        juggle.setTimes(42);
        new JuggleResultDbHelper(BaseApp.getInstance()).insert(juggle, true);
        KickEntity kick = new KickEntity();
        kick.id = "h-k";
        kick.userId = "home-user";
        // Shown as "87", so the best value is cut to a whole number rather than rounded.
        kick.setSpeed(87.6f);
        new KickDbHelper(BaseApp.getInstance()).insert(kick, true);
        TiptapEntity tiptap = new TiptapEntity(TiptapEntity.TiptapType.HALF);
        tiptap.id = "h-t";
        tiptap.userId = "home-user";
        tiptap.setTimes(55);
        new TiptapDbHelper(BaseApp.getInstance()).insert(tiptap, true);
        PullbackEntity pullback = new PullbackEntity(PullbackEntity.PullbackType.HALF);
        pullback.id = "h-p";
        pullback.userId = "home-user";
        pullback.setTimes(33);
        new PullbackDbHelper(BaseApp.getInstance()).insert(pullback, true);

        // The arrays line up by index: the i-th home entry must open pager page i and show best
        // value i.
        int[] entries = {R.id.layout_train_juggle, R.id.layout_train_kick, R.id.layout_train_tiptap, R.id.layout_train_pullback};
        int[] pages = {0, 1, 2, 3};
        String[] bests = {"42", "87", "55", "33"};
        for (int i = 0; i < entries.length; i++) {
            // Each round starts on the home list, so the previous Back must have returned there.
            assertTrue(content() instanceof HomeTrainsListFragment);
            click(entries[i]);
            assertTrue(content() instanceof BaseTrainFragment);
            assertEquals(pages[i], ((ViewPager) mActivity.findViewById(R.id.viewpage_content)).getCurrentItem());
            assertBest(bests[i]);
            // Back: the detail page leaves it to the activity, which goes back to the list.
            mActivity.onBackPressed();
            // Lets the fragment change back to the list finish before the next round checks it.
            idle();
        }
        assertTrue(content() instanceof HomeTrainsListFragment);
        // The home menu entry is highlighted again after the return.
        assertTrue(mActivity.findViewById(R.id.layout_menu_home).isSelected());

        // The modes: juggle has three, tip-tap and pull-back two, kick none.
        click(R.id.layout_train_kick);
        // With kick open, the test expects the juggle, tip-tap and kick pages all among the
        // pager's children.
        View juggleModes = page(TrainJuggleTopView.class);
        assertEquals("Freestyle", text(juggleModes, R.id.layout_btn_juggle_free));
        assertEquals("Tip-tap 60s", text(page(TrainTiptapTopView.class), R.id.layout_btn_train_60s));
        // The kick page has no modes, so it has no 30 s button.
        assertNull(page(TrainKickTopView.class).findViewById(R.id.layout_btn_train_30s));
        assertEquals("km/h", ((TextView) mActivity.findViewById(R.id.tv_tran_best_unit)).getText().toString());
    }

    @Test
    public void topBarShowsTheBallsBatteryAndFollowsAChange() throws Exception {
        final BatteryProgressBar bar = (BatteryProgressBar) mActivity.findViewById(R.id.progress_battery_bar);
        final ImageView icon = (ImageView) mActivity.findViewById(R.id.img_battery_icon);
        // The bar starts at the 64 set before the activity started.
        waitFor(() -> bar.getProcess() == 64f);
        assertEquals(R.mipmap.pf2_ic_ball_battery, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The top bar subscribes right after its first read; the ball tells until it is heard.
        waitFor(() -> {
            // A level sent before the subscription is missed, so each poll sends 30 again until
            // the bar shows it.
            mBall.setBattery(30, true);
            return bar.getProcess() == 30f;
        });
        // A charging battery (true) switches the icon to the charging one.
        assertEquals(R.mipmap.pf2_ic_charging, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Going out of range drops the bar to 0 and shows the no-ball icon.
        mBall.goOutOfRange();
        waitFor(() -> bar.getProcess() == 0f);
        assertEquals(R.mipmap.pf2_ic_ball_no, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuEntriesSwitchTheContentAndTheTitle() {
        TextView title = (TextView) mActivity.findViewById(R.id.tv_title_name);

        // History shows the record fragment and reveals its type tabs.
        click(R.id.layout_menu_history);
        assertTrue(content() instanceof RecordFragment);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_history_type_tab).getVisibility());

        click(R.id.layout_menu_ball);
        assertTrue(content() instanceof SensorInfoFragment);
        assertEquals("My ball", title.getText().toString());

        click(R.id.layout_menu_about);
        assertTrue(content() instanceof AboutFragment);
        assertEquals("About", title.getText().toString());
        // The version label is looked up from the window's decor view, not through the fragment.
        assertEquals("Version 1.4.2", text(mActivity.getWindow().getDecorView(), R.id.tv_about_version));

        // FAQ only clears the highlight.
        click(R.id.layout_menu_faq);
        assertTrue(content() instanceof AboutFragment);
        assertFalse(mActivity.findViewById(R.id.layout_menu_about).isSelected());

        // Home hides the title text and brings back the battery area, while the activity title
        // reads "Home".
        click(R.id.layout_menu_home);
        assertTrue(content() instanceof HomeTrainsListFragment);
        assertEquals("Home", mActivity.getTitle().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_battery_content).getVisibility());
        assertEquals(View.GONE, title.getVisibility());

        // Logout asks first; confirming starts LoginActivity, finishes this activity and clears
        // the user id.
        click(R.id.layout_menu_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
        // The read returns "" rather than the null default, so the key is overwritten with an
        // empty string rather than removed.
        assertEquals("", SpUtils.getInstance().getString("user_id", null));
    }

    @Test
    public void soundToggleSurvivesARestart() {
        ImageView sound = (ImageView) mActivity.findViewById(R.id.img_sound_menu);
        // Sound starts on, and one menu click turns it off.
        assertEquals(R.mipmap.ic_sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        click(R.id.layout_menu_sound);
        assertEquals(R.mipmap.ic_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

        mActivity.finish();
        // A new activity built after finish must read the off setting back, so the choice is
        // stored outside the activity.
        mActivity = start();
        sound = (ImageView) mActivity.findViewById(R.id.img_sound_menu);
        assertEquals(R.mipmap.ic_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuButtonOpensTheMenuAndBackClosesIt() {
        SlidingMenu menu = mActivity.getSlidingMenu();
        View menuBtn = mActivity.findViewById(R.id.img_menu_btn);
        click(R.id.img_menu_btn);
        assertTrue(menu.isMenuShowing());
        // Opening turns the menu button to 90 degrees, and closing turns it back to 0.
        assertEquals(90f, menuBtn.getRotation(), 0f);

        // The menu leaves Back to the activity, which closes the menu and stays.
        mActivity.onBackPressed();
        idle();
        assertFalse(menu.isMenuShowing());
        assertEquals(0f, menuBtn.getRotation(), 0f);
        assertFalse(mActivity.isFinishing());

        // On the home list, Back leaves.
        mActivity.onBackPressed();
        // With the menu closed and the home list showing, Back finishes the activity.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void tutorialOpensFromTheDetailPageAndCloses() {
        click(R.id.layout_train_kick);
        // The kick page's introduction label opens the tutorials for that type.
        page(TrainKickTopView.class)
                .findViewById(R.id.tv_train_instroduce).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TrainTutorialsActivity.class.getName(), next.getComponent().getClassName());

        TrainTutorialsActivity tutorials = Robolectric.buildActivity(TrainTutorialsActivity.class, next).setup().get();
        idle();
        View root = tutorials.getWindow().getDecorView();
        // The title names the kick type, and the body must equal the kick tutorial string
        // resource.
        assertEquals("Kick Tutorials", text(root, R.id.tv_titlebar_title));
        assertEquals(tutorials.getString(R.string.title_kick_tutorials_tos2), text(root, R.id.tv_train_tutorials));
        root.findViewById(R.id.img_close_btn).performClick();
        // The close button finishes the tutorials activity.
        assertTrue(tutorials.isFinishing());
    }
}
