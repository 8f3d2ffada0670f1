/*
 * Drives the account screens under Robolectric against the ApiServer rule. The tests cover splash
 * routing, registration after an unknown e-mail at log-in, a wrong password followed by a reset,
 * and validation of the register form. The reset code is read from a mail file that the server
 * writes into its data directory. The static helpers here are also used by FacebookJobsTest.
 * register() creates an account through RegisterHelper without going through any screen.
 */
package cn.bravalin.insaits2.modules.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.SplashActivity;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.host.ShadowHostApplication;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.user.helper.RegisterHelper;
import cn.bravalin.insaits2.modules.user.ui.fragment.RegisterFragment;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the screens on, against the API stand-in: the start, log-in, register and
 * the password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Used for registration and for the reset; the reset mail file is named after it.
     */
    private static final String EMAIL = "kim@example.com";

    @Rule
    public ApiServer server = new ApiServer(7200);

    @Before
    public void setUp() {
        freshStart();
    }

    /**
     * The host creates the service that BaseApp starts.
     */
    static void freshStart() {
        // Creates and starts the BLE service, as the app would do at launch.
        Robolectric.setupService(BLEService.class);
    }

    /**
     * Each input is a container view; the text goes into the EditText with id edit_input inside
     * it.
     */
    static void input(Activity activity, int inputId, String text) {
        ((EditText) activity.findViewById(inputId).findViewById(R.id.edit_input)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Pops the next started activity, so repeated calls drain the queue; returns null when the
     * queue is empty.
     */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String tip(int resId) {
        return BaseApp.getInstance().getString(resId);
    }

    /**
     * The one-element array lets the lambda record the result. It stays null until the callback
     * runs, then the success flag is asserted.
     */
    static void register(String email, String password) throws Exception {
        final Boolean[] done = new Boolean[1];
        RegisterHelper helper = new RegisterHelper(BaseApp.getInstance());
        helper.setRegisterHelperCallback((success, userInfo) -> done[0] = success);
        helper.registerByEmail(email, "Kim", password);
        ApiServer.await(() -> done[0] != null);
        assertTrue(done[0]);
    }

    /**
     * Starts the splash screen, runs the looper for two seconds and expects the splash to finish.
     * It returns the class of the first screen it started, then drains every further started
     * activity so that later started() calls see none.
     */
    private String startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowHostApplication.runMainLooper(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        String next = started(splash);
        // Robolectric may end the fade-in twice; the screens after the first are dropped.
        while (shadowOf(splash).getNextStartedActivityForResult() != null) {
        }
        while (started(splash) != null) {
        }
        return next;
    }

    @Test
    public void newEmailRegistersAndTheStoredSessionSkipsLogInAfterARestart() throws Exception {
        // Without a stored session, the splash screen leads to log-in.
        assertEquals(LoginActivity.class.getName(), startFromSplash());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An e-mail with no account sends the user to registration.
        input(login, R.id.input_login_email, "new@example.com");
        click(login, R.id.textView_login_next);
        // peek, not get, so waiting does not consume the intent that is read next.
        ApiServer.await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Constant.OPEN_REGISTER_REQUEST, toRegister.requestCode);

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
        input(register, R.id.input_nickname, "Newbie");
        input(register, R.id.input_password, "secret1");
        click(register, R.id.textView_done_btn);
        ApiServer.await(register::isFinishing);
        // A completed registration finishes the register screen and opens the connect screen.
        assertEquals(BleConnectActivity.class.getName(), started(register));
        // Feeding RESULT_OK back for the register request makes the log-in screen finish as well.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());

        // A second splash start now skips log-in, because the session is stored, and the nickname
        // is kept in SpUtils.
        assertEquals(BleConnectActivity.class.getName(), startFromSplash());
        assertEquals("Newbie", SpUtils.getInstance().getString("user_nick_name", ""));
    }

    @Test
    public void wrongPasswordShowsItsTipAndTheResetLetsTheUserIn() throws Exception {
        register(EMAIL, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        input(login, R.id.input_login_email, EMAIL);
        click(login, R.id.textView_login_next);
        View done = login.findViewById(R.id.textView_login_done);
        // For a known e-mail, the password step appears instead of registration.
        ApiServer.await(() -> done.getVisibility() == View.VISIBLE);

        input(login, R.id.input_login_password, "wrong99");
        click(login, R.id.textView_login_done);
        ApiServer.await(() -> tip(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        // A failed log-in shows its toast and keeps the screen open.
        assertFalse(login.isFinishing());

        click(login, R.id.textView_login_forgot_password);
        Intent toReset = shadowOf(login).getNextStartedActivity();
        // The reset screen is another LoginActivity, built from the intent that the
        // forgot-password click started.
        LoginActivity reset = Robolectric.buildActivity(LoginActivity.class, toReset).setup().get();
        click(reset, R.id.textView_reset_send_get_code);
        File mail = new File(server.dataDir, "mail/" + EMAIL + ".txt");
        ApiServer.await(mail::exists);
        // The second wait covers a mail file that already exists but is still empty.
        ApiServer.await(() -> mail.length() > 0);
        // The file's trimmed text is entered as the verification code.
        input(reset, R.id.input_verification_code, new String(Files.readAllBytes(mail.toPath())).trim());
        input(reset, R.id.input_password, "secret2");
        click(reset, R.id.textView_reset_btn);
        ApiServer.await(reset::isFinishing);

        // The first log-in screen is still open and now logs in with the new password.
        input(login, R.id.input_login_password, "secret2");
        click(login, R.id.textView_login_done);
        ApiServer.await(login::isFinishing);
        assertEquals(BleConnectActivity.class.getName(), started(login));
    }

    @Test
    public void registerFormRefusesAnEmptyNicknameAndAShortPassword() {
        Intent intent = new Intent(BaseApp.getInstance(), RegisterActivity.class)
                .putExtra(RegisterFragment.EXTRA_EMAIL_VALUE, EMAIL);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        assertEquals(EMAIL, ((TextView) register.findViewById(R.id.input_email).findViewById(R.id.edit_input)).getText().toString());

        // The password field is a text field of the password kind.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((TextView) register.findViewById(R.id.input_password).findViewById(R.id.edit_input)).getInputType());
        input(register, R.id.input_password, "secret1");
        click(register, R.id.textView_done_btn);
        // With the nickname empty, the nickname tip is shown first, even though the password is
        // long enough.
        assertEquals(tip(R.string.error_input_nickname_empty), ShadowToast.getTextOfLatestToast());

        input(register, R.id.input_nickname, "Kim");
        input(register, R.id.input_password, "abc");
        click(register, R.id.textView_done_btn);
        // Three characters trigger the minimum-length tip.
        assertEquals(tip(R.string.login_password_min_length_error), ShadowToast.getTextOfLatestToast());
        // Running the looper for a second shows that neither refusal finishes the screen or starts
        // another one.
        ShadowHostApplication.runMainLooper(Duration.ofSeconds(1));
        assertFalse(register.isFinishing());
        assertNull(started(register));
    }
}
