/*
 * Drives the profile-edit activity under Robolectric against the ApiServer rule, with each test
 * starting from a fresh app state and an account registered by email. Tests open the activity, act
 * through clicks and the latest dialog's list, and poll with ApiServer.await until background work
 * shows up in views or in SpUtils preferences. The cases are: country, gender and nickname saved
 * and shown again on a reopen; a truncated cached country list; an oversized avatar; and an avatar
 * cropped, uploaded to a local S3 process and loaded into Fresco's memory cache.
 */
package cn.bravalin.insaits2.modules.user;

import static cn.bravalin.insaits2.modules.user.AccountJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.utils.AwsUtil;
import cn.bravalin.insaits2.utils.SpUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile screen of a registered user, against the API and S3 stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Rule
    public ApiServer server = new ApiServer(7200);

    /**
     * Runs before every test. Registering only after freshStart means the profile screen always
     * finds one logged-in user and no leftover data from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        AccountJobsTest.freshStart();
        AccountJobsTest.register("lee@example.com", "secret1");
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and the
     * loads it starts on creation are already under way.
     */
    private ModifyUserInfoActivity open() {
        return Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
    }

    /**
     * Precondition: the latest dialog must be an AlertDialog with a list. The index is passed as
     * both position and id, and no item view is given.
     */
    private static void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileEditsAreSavedAndSurviveARestart() throws Exception {
        ModifyUserInfoActivity edit = open();
        // The country dialog may not open until the list has loaded, so the click is repeated
        // until a dialog appears.
        ApiServer.await(() -> {
            click(edit, R.id.layout_nation_content);
            return ShadowDialog.getLatestDialog() != null;
        });
        choose(1);
        // The chosen country is read from the view rather than hard-coded, so the test does not
        // depend on the list's order.
        String country = text(edit, R.id.textView_info_country);
        click(edit, R.id.textView_info_gender);
        // Index 2 of the gender dialog is expected to show as "Female" after the reopen below.
        choose(2);
        ((EditText) edit.findViewById(R.id.editText_info_name)).setText("Lee Ann");
        click(edit, R.id.tv_info_edit_or_save);
        // The save button hides once the save has finished, and only then is the nickname checked
        // in preferences.
        ApiServer.await(() -> edit.findViewById(R.id.tv_info_edit_or_save).getVisibility() == View.GONE);
        assertEquals("Lee Ann", SpUtils.getInstance().getString("user_nick_name", ""));

        // A second activity instance plays the restart, so it must fill its fields from stored
        // data.
        ModifyUserInfoActivity again = open();
        assertEquals("Lee Ann", text(again, R.id.editText_info_name));
        assertEquals("Female", text(again, R.id.textView_info_gender));
        // The country can fill in after the list loads, so it is awaited rather than asserted at
        // once.
        ApiServer.await(() -> country.equals(text(again, R.id.textView_info_country)));
    }

    /**
     * A cached country list that was cut short is passed over and the server's list is shown. On a
     * device an exception that no thread catches ends the app, so the host records any.
     */
    @Test
    public void aCutShortCachedCountryListIsPassedOver() throws Exception {
        // Stores a JSON array cut off inside a string, so it cannot be parsed.
        SpUtils.getInstance().putString("select_nation", "[{\"id\":1,\"enName\":\"Alb");
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Background-thread exceptions are captured instead of lost. The host's handler is put
        // back in finally, so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try {
            // Threads alive before the activity opens are recorded, so that only threads started
            // afterwards are waited on.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            ModifyUserInfoActivity edit = open();
            ApiServer.await(() -> {
                click(edit, R.id.layout_nation_content);
                return ShadowDialog.getLatestDialog() != null;
            });
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new threads with the default "Thread-" name are joined, for up to 5 seconds
                // each, so any exception they throw has reached the handler before the assertion.
                if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(5000);
                }
            }
            assertNull(uncaught[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    /**
     * Picks a picture from the album and answers the crop with the given bytes.
     */
    private static void cropAvatarFromTheAlbum(ModifyUserInfoActivity edit, byte[] cropped) throws Exception {
        // Granting read storage permission on the application lets the album choice go straight on
        // to the pick request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(edit, R.id.siv_player_icon);
        // Item 0 of the avatar dialog is expected to be the album; the ACTION_PICK check below
        // confirms it.
        choose(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Only this file's uri is handed back as the pick result; the four bytes just give it
        // content.
        File picked = new File(edit.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request names an output uri. Writing the given bytes there and answering
        // RESULT_OK with no data plays the crop app.
        Uri cropOut = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(cropOut.getPath()).toPath(), cropped);
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void anAvatarOverTwoMegabytesIsRefused() throws Exception {
        ModifyUserInfoActivity edit = open();
        // 2 * 1024 * 1024 + 1 = 2,097,153 bytes, one byte past two megabytes, so it is the
        // smallest size expected to be refused.
        cropAvatarFromTheAlbum(edit, new byte[2 * 1024 * 1024 + 1]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_avatar_too_big), ShadowToast.getTextOfLatestToast());
        // The tip stays visible and the save button stays hidden, which shows the refused avatar
        // changed nothing.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textView_user_info_head_change_tip).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.tv_info_edit_or_save).getVisibility());
    }

    /** With real graphics the host's activity window is visible, so the avatar view loads its image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheAlbumIsCroppedUploadedAndShown() throws Exception {
        File s3Data = Files.createTempDirectory("s3-data").toFile();
        // Port 0 lets the script take a free port, and stderr goes to a log file beside the data
        // directory. This needs python3 on the PATH.
        Process s3 = new ProcessBuilder("python3", "stubs/s3_server.py", "--port", "0", "--data", s3Data.getPath())
                .redirectError(new File(s3Data.getParentFile(), "s3_server.log")).start();
        try {
            // The first stdout line carries the address. The text from "http" onward becomes the
            // endpoint that AwsUtil reads from the system property.
            String line = new BufferedReader(new InputStreamReader(s3.getInputStream(), "UTF-8")).readLine();
            System.setProperty(AwsUtil.ENDPOINT_PROPERTY, line.substring(line.indexOf("http")));
            Application app = RuntimeEnvironment.getApplication();
            ModifyUserInfoActivity edit = open();
            assertEquals(View.VISIBLE, edit.findViewById(R.id.textView_user_info_head_change_tip).getVisibility());

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // An 8x8 bitmap compressed as JPEG at quality 90 gives real image bytes, whose count
            // is compared with the stored object below.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            cropAvatarFromTheAlbum(edit, jpeg.toByteArray());

            // The host runs the transfer service that TransferUtility starts.
            Intent transfer = shadowOf(app).getNextStartedService();
            // Other started services are skipped until the TransferService intent comes up.
            while (transfer.getComponent() == null || !transfer.getComponent().getClassName().equals(TransferService.class.getName())) {
                transfer = shadowOf(app).getNextStartedService();
            }
            // The service is built and given start command id 1 by hand, which runs the upload.
            Robolectric.buildService(TransferService.class, transfer).create().startCommand(0, 1);
            View tip = edit.findViewById(R.id.textView_user_info_head_change_tip);
            ApiServer.await(() -> tip.getVisibility() == View.GONE);
            // The bucket is a directory under the data directory. One .jpg object of exactly
            // jpeg.size() bytes shows a single, complete upload.
            File[] kept = new File(s3Data, "insaits2-test").listFiles();
            assertEquals(1, kept.length);
            assertTrue(kept[0].getName().endsWith(".jpg"));
            assertEquals(jpeg.size(), kept[0].length());
            assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_info_edit_or_save).getVisibility());
            // The shown uri is the endpoint followed by bucket and object name, which assumes the
            // endpoint ends with a slash.
            Uri shown = Uri.parse(line.substring(line.indexOf("http")) + "insaits2-test/" + kept[0].getName());
            ApiServer.await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(shown));
        } finally {
            // The property is cleared and the process killed even when an assertion fails, so
            // later tests do not use this endpoint.
            System.clearProperty(AwsUtil.ENDPOINT_PROPERTY);
            s3.destroy();
        }
    }
}
