/*
 * Opens a juggle result screen inside MainActivity and drives its share pop-up. Facebook shares
 * are answered by handing a protocol result back through the shadow activity. Instagram shares are
 * checked through the intent the app starts and the picture written to a registered media-store
 * stream. Setup shows the result and waits out its record pop-up. recordAnswers wraps the screen's
 * own share callback so each answer is logged in answers and still reaches the screen; it must be
 * called once fragment points at the screen under test, as the history test does after switching
 * to ResultActivity.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.modules.common.ShareHelper;
import cn.bravalin.insaits2.modules.history.ResultActivity;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleResultFragment;
import cn.bravalin.insaits2.utils.CheckApkExist;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Sharing a fresh juggle result from its result screen inside MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultShareTest {

    private Activity activity;
    private BaseTrainResultFragment fragment;
    private JuggleEntity juggle;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void showFreshJuggleResult() throws Exception {
        // The result and its save are tied to this user id, so it is set before any screen opens.
        SpUtils.getInstance().putString("user_id", "share-user");
        // The BLE service is created before the main screen, as the training bench also does.
        Robolectric.setupService(BLEService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = main;
        juggle = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        // A random id per run; answerFacebook checks that the shared link ends with it.
        juggle.setId(UUID.randomUUID().toString());
        juggle.setCreateTime(System.currentTimeMillis());
        juggle.setTimes(12);
        fragment = TrainJuggleResultFragment.newInstance(juggle);
        main.switchContentHide(fragment, null);
        // Five seconds of looper time let the content switch settle and the save begin.
        idle(5);
        // The result is saved on a worker thread, which shows the record pop-up of a first result
        // 1.5 s later: waited for, so that it does not land in a later test.
        long end = System.currentTimeMillis() + 20000;
        // Polls until a dialog with a confirm button is shown or 20 s of real time pass; the loop
        // ends either way without failing.
        while (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.tv_confirm_btn) != null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * idle(0) runs only the tasks already due on the main looper.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void installInstagram() {
        PackageInfo instagram = new PackageInfo();
        // A package installed under Instagram's name is what the pop-up's Instagram row depends
        // on; read-storage permission is granted too for the picture step.
        instagram.packageName = CheckApkExist.instagramPkgName;
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = CheckApkExist.instagramPkgName;
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the share pop-up from the result screen and taps one of its rows. */
    private View tapShareRow(int id) {
        activity.findViewById(R.id.btn_train_result_share).performClick();
        idle(0);
        View row = fragment.mShareDialog.findViewById(id);
        // A hidden row is returned without a click, so callers can assert it stayed GONE.
        if (row.getVisibility() == View.VISIBLE) {
            row.performClick();
            // Two seconds of looper time for the click's work to start before the caller checks.
            idle(2);
        }
        return row;
    }

    /** The Facebook answer as FacebookActivity hands it back to the activity that started it. */
    private void answerFacebook(Bundle values, FacebookException error) {
        ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), call.intent.getComponent().getClassName());
        // The share arguments FacebookActivity receives; their href must be the share base URL
        // plus juggle/ and this result's id.
        Bundle args = call.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals(ApiBaseUrl.getShareBaseUrl() + "juggle/" + juggle.getId(),
                args.getBundle("params").getString("href"));
        // No error gives RESULT_OK with the posted values; an error gives RESULT_CANCELED, and the
        // protocol intent carries the error back.
        shadowOf(activity).receiveResult(call.intent, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(call.intent, values, error));
        idle(0);
    }

    /** Notes each share answer that reaches the result screen, and hands it on to the screen. */
    private void recordAnswers() {
        // The screen's callback is captured before it is replaced, so forwarding keeps the
        // screen's own handling of each answer.
        final ShareHelper.ShareHelperCallback screen = fragment.mShareHelperCallback;
        fragment.mShareHelper.setShareHelperCallback(new ShareHelper.ShareHelperCallback() {
            @Override
            public void onSuccess(boolean isShareSuccess, int errorCode) {
                answers.add("shared " + isShareSuccess);
                screen.onSuccess(isShareSuccess, errorCode);
            }

            @Override
            public void onCancel() {
                answers.add("cancelled");
                screen.onCancel();
            }
        });
    }

    @Test
    public void facebookShareOpensWithTheResultLinkAndItsAnswerComesBack() {
        recordAnswers();

        // Without Instagram the pop-up offers Facebook alone.
        assertEquals(View.GONE, tapShareRow(R.id.layout_share_instagram).getVisibility());
        fragment.mShareDialog.findViewById(R.id.layout_share_fb).performClick();
        idle(2);
        Bundle posted = new Bundle();
        posted.putString("post_id", "10_20");
        answerFacebook(posted, null);

        // A second share reopens the pop-up; this time the answer is a cancellation.
        tapShareRow(R.id.layout_share_fb);
        answerFacebook(null, new FacebookOperationCanceledException());

        assertEquals(Arrays.asList("shared true", "cancelled"), answers);
    }

    @Test
    public void historyDetailHandsTheFacebookAnswerToItsResultScreen() {
        // The same result opened from history: ResultActivity hosts it in android.R.id.content, so
        // fragment is switched before recordAnswers wraps its callback.
        ResultActivity.redirectTo(activity, juggle);
        activity = Robolectric.buildActivity(ResultActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(1);
        fragment = (BaseTrainResultFragment) ((ResultActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        recordAnswers();

        tapShareRow(R.id.layout_share_fb);
        answerFacebook(null, new FacebookOperationCanceledException());

        assertEquals(Arrays.asList("cancelled"), answers);
    }

    @Test
    public void instagramIsHandedAPictureOfTheResult() throws Exception {
        installInstagram();
        // The device's media store, where the picture is written before Instagram gets its address.
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The address the picture is expected at; the started share's EXTRA_STREAM must equal it.
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(activity.getContentResolver()).registerOutputStream(stored, picture);

        tapShareRow(R.id.layout_share_instagram);

        // Both the looper and real time move for up to 60 s until some activity is started.
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(20);
        }
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckApkExist.instagramPkgName, sent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(stored, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] jpeg = picture.toByteArray();
        // The written picture must be as wide as the screen in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void withoutNetworkTheTipShowsAndNothingIsShared() {
        installInstagram();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reports disconnected, so the Instagram share must stop at the
        // no-network toast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        tapShareRow(R.id.layout_share_instagram);

        assertEquals(activity.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void instagramShareWhosePictureCannotBeStoredSaysItFailed() throws Exception {
        installInstagram();
        // The media store cannot write the picture (the device's storage is full).
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // Both write and close throw, so storing the picture fails however the app writes it.
        shadowOf(activity.getContentResolver()).registerOutputStream(stored, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }

            @Override
            public void close() throws IOException {
                throw new IOException("No space left on device");
            }
        });
        recordAnswers();

        tapShareRow(R.id.layout_share_instagram);

        long end = System.currentTimeMillis() + 20000;
        // Polls until the share callback reports, or 20 s of real time pass.
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(20);
        }
        // One more second so the failure toast is posted before it is read.
        idle(1);
        assertEquals(Arrays.asList("shared false"), answers);
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
