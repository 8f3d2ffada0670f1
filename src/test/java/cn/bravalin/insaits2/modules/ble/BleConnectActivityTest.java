/*
 * Robolectric tests of the Bluetooth connect screen and the ball info screen, drawn with native
 * graphics. setUp turns the phone's Bluetooth on, creates BLEService, marks the connect guide as
 * seen and has two SensorBall objects advertise at different signal strengths. The helpers open
 * BleConnectActivity, wait until both balls are listed and click a row by its shown name; each
 * test then waits, through waitFor, for the asynchronous Bluetooth work to show in the views,
 * dialogs, database or ball. The tests cover connecting, the calibration guide, a calibration view
 * driven by hand, skipping, Bluetooth off, and reading and renaming a connected ball.
 */
package cn.bravalin.insaits2.modules.ble;

import static cn.bravalin.wicore.ble.core.BleLinkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.datasync.model.SensorInfoModel;
import cn.bravalin.insaits2.modules.ble.db.SensorInfoDbHelper;
import cn.bravalin.insaits2.modules.ble.ui.CalibrationGuideView;
import cn.bravalin.insaits2.modules.ble.ui.fragment.SensorInfoFragment;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.view.guide.GuidePopup;
import cn.bravalin.insaits2.view.guide.GuidePref;
import cn.bravalin.wicore.ble.core.BLEService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ball.SensorBall;

/**
 * The connect screen as a new user meets it, with two stand-in balls in range: one not yet
 * calibrated (A), one calibrated (B).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleConnectActivityTest {

    /**
     * Ball-A advertises at -70 and Ball-B at -40, so Ball-B has the stronger signal and is listed
     * first.
     */
    private SensorBall mBallA;
    private SensorBall mBallB;

    @Before
    public void setUp() {
        // Set before the service and any activity exist; bluetoothOffShowsTheDialog turns it off
        // again before opening the screen.
        SensorBall.setPhoneBluetooth(true);
        // Creates the service so BLEService.getInstance() has a manager for the tests to use.
        Robolectric.buildService(BLEService.class).create();
        // the connect guide was seen on an earlier start
        GuidePref.setNeedShowGuide(RuntimeEnvironment.getApplication(), "connect_ble");
        mBallA = new SensorBall("00:11:22:33:44:0A", "Ball-A", false);
        mBallB = new SensorBall("00:11:22:33:44:0B", "Ball-B", true);
        mBallA.advertise(-70);
        mBallB.advertise(-40);
    }

    /**
     * Only zero versus non-zero matters: any non-zero value adds connect_mode 1, and the number
     * itself is never put in the intent, so 10001 and 10002 open the same screen. Zero opens the
     * screen without the extra, as skippingLeadsToTheMainScreen needs.
     */
    private ActivityController<BleConnectActivity> open(int requestCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BleConnectActivity.class);
        if (requestCode != 0) {
            intent.putExtra("connect_mode", 1);
        }
        // setup() runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(BleConnectActivity.class, intent).setup();
    }

    /**
     * Waits until the list view exists and has exactly two rows, one per ball; any other count
     * keeps it waiting until waitFor gives up.
     */
    private static ListAdapter listed(final Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(android.R.id.list) != null
                && ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
        return ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
    }

    /**
     * Builds a fresh row view for each position and clicks the first whose name text equals name
     * exactly; with no match it throws an AssertionError.
     */
    private static void tap(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            if (name.equals(((TextView) row.findViewById(R.id.tv_connect_device_name)).getText().toString())) {
                // The click goes to the row's layout_item child, not the row view itself.
                row.findViewById(R.id.layout_item).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void bothBallsAreListedAndOneConnectsWithItsInfoSaved() throws Exception {
        final BleConnectActivity activity = open(10001).get();
        ListAdapter adapter = listed(activity);
        // strongest signal first
        assertEquals("Ball-B", ((TextView) adapter.getView(0, null, null).findViewById(R.id.tv_connect_device_name)).getText().toString());

        tap(adapter, "Ball-B");
        // Picking a ball finishes the screen with RESULT_OK once it is connected.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(BLEService.getInstance().getBleManager().isConnected());

        final SensorInfoDbHelper db = new SensorInfoDbHelper(RuntimeEnvironment.getApplication());
        // The ball's info reaches the database only after the connect, so the test waits for a row
        // before reading it.
        waitFor(() -> !db.queryUnLoadList(10).isEmpty());
        SensorInfoModel saved = db.queryUnLoadList(10).get(0);
        // The saved id is the MAC address without colons: "00:11:22:33:44:0B" gives
        // "00112233440B"; version and charge count are the values Ball-B reports.
        assertEquals("00112233440B", saved.id);
        assertEquals("Ball-B", saved.name);
        assertEquals("1.4.2", saved.version);
        assertEquals(12, saved.chargeNumberTotal);
    }

    @Test
    public void theCalibrationGuideCompletes() throws Exception {
        mBallA.setStepMillis(50);
        final BleConnectActivity activity = open(10002).get();
        tap(listed(activity), "Ball-A");

        // Connecting to the uncalibrated Ball-A opens the calibration guide popup; the first click
        // starts step one, and the second is sent only once the step-two tip is shown.
        waitFor(() -> guide() != null);
        final View guide = guide();
        guide.findViewById(R.id.loadingbutton_calibration_next).performClick();
        final String turnOver = activity.getString(R.string.sensor_calibration_step2_tip1);
        waitFor(() -> turnOver.equals(((TextView) guide.findViewById(R.id.tv_tip_1)).getText().toString()));
        guide.findViewById(R.id.loadingbutton_calibration_next).performClick();

        // After the last step a success AlertDialog shows and Ball-A is now calibrated; confirming
        // it finishes the screen with RESULT_OK.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sensor_calibration_success),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        assertTrue(mBallA.isCalibrated());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCalibrationStepDoneAtOnceShowsItsSuccess() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() so that onCreate and the inflated calibration view
        // already use AppTheme's attributes.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = controller.setup().get();
        final CalibrationGuideView guide = (CalibrationGuideView) host.getLayoutInflater().inflate(R.layout.view_sensor_calibration, null);
        host.setContentView(guide);
        // Lets the freshly attached view run 100 ms of looper time before the steps are driven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the ball reports step 1 done before the button's 400 ms shrink is over
        guide.showStep1Start();
        guide.showStep2Ready();
        final String start = host.getString(R.string.button_start);
        // The button must end on the start text with the loading image gone, so step 2's ready
        // state wins over step 1's unfinished animation.
        waitFor(() -> start.equals(text(guide, R.id.button_calibration_next)));
        assertEquals(View.GONE, guide.findViewById(R.id.img_loading).getVisibility());
    }

    /**
     * Reads GuidePopup's private mReadMeWindow from its singleton by reflection. It returns the
     * popup's content only when that content has the calibration button, and null when there is no
     * window or another guide is showing.
     */
    private static View guide() throws Exception {
        Field window = GuidePopup.class.getDeclaredField("mReadMeWindow");
        window.setAccessible(true);
        PopupWindow popup = (PopupWindow) window.get(GuidePopup.getIntance());
        return popup != null ? popup.getContentView().findViewById(R.id.loadingbutton_calibration_next) != null ? popup.getContentView() : null : null;
    }

    @Test
    public void skippingLeadsToTheMainScreen() throws Exception {
        // Opened with request code zero, so without connect_mode; skip starts MainActivity and
        // finishes this screen.
        BleConnectActivity activity = open(0).get();
        activity.findViewById(R.id.tv_connect_skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffShowsTheDialog() throws Exception {
        // Overrides setUp's true before the screen opens, so the screen finds Bluetooth off and
        // shows its settings dialog.
        SensorBall.setPhoneBluetooth(false);
        final BleConnectActivity activity = open(10001).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connect_ble_setting_tip),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theBallInfoScreenShowsTheBallAndARename() throws Exception {
        // Ball-B reports 55 and the flag that the info screen shows as charging.
        mBallB.setBattery(55, true);
        // Connects straight through the manager, without the connect screen, and waits for the
        // link.
        BLEService.getInstance().getBleManager().connect(mBallB.getDevice());
        waitFor(() -> BLEService.getInstance().getBleManager().isConnected());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        final AppCompatActivity host = controller.setup().get();
        Fragment fragment = SensorInfoFragment.newInstance();
        // commitNow adds the fragment at once, so getView() returns its view on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final View view = fragment.getView();
        // back from the connect screen, the main screen hands the result to the fragment
        fragment.onActivityResult(10001, Activity.RESULT_OK, null);
        // the ball answers each read in turn: wait for the last of them
        waitFor(() -> text(view, R.id.tv_sensor_version).equals("1.4.2 / A102")
                && text(view, R.id.tv_sensor_status).equals(host.getString(R.string.sensor_Charging))
                && text(view, R.id.tv_sensor_use_time).length() > 0);
        assertEquals("Ball-B", text(view, R.id.tv_sensor_name));

        // The edit button opens a rename AlertDialog; its text field is found by searching the
        // dialog's decor view.
        view.findViewById(R.id.img_sensor_edit_btn).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEdit(rename.getWindow().getDecorView());
        assertNotNull(input);
        input.setText("Kai7");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The shown name ends with " Kai7" after a prefix, and the new name has also reached the
        // ball itself.
        waitFor(() -> text(view, R.id.tv_sensor_name).endsWith(" Kai7"));
        assertEquals("Kai7", mBallB.getName());
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order: returns the first EditText found, or null when the tree
     * has none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
