/*
 * Tests Facebook log-in and the linking of Facebook to an e-mail account, using the real SDK and
 * the ApiServer rule. Before each test, the Python Facebook server script is started and
 * ShadowGraphRequest is pointed at the URL it prints. Any Facebook session is logged out before
 * and after each test. In every test, a click on the Facebook button is followed by
 * FacebookLogin.logIn on the same activity, except where a refused token is already set.
 */
package cn.bravalin.insaits2.modules.user;

import static cn.bravalin.insaits2.modules.user.AccountJobsTest.click;
import static cn.bravalin.insaits2.modules.user.AccountJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.host.FacebookLogin;
import cn.bravalin.insaits2.host.ShadowGraphRequest;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.utils.SpUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebook log-in and the Facebook link of an email account, with the real SDK against the
 * Facebook stand-in (stubs/facebook_server.py) and the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

    @Rule
    public ApiServer server = new ApiServer(7200);

    /**
     * The Facebook server process of the current test; tearDown destroys it.
     */
    private Process facebook;

    @Before
    public void setUp() throws Exception {
        // No fixed port is given, so the first line the script prints is read, and everything from
        // "http" on becomes the Facebook URL. If the process prints nothing, readLine returns null
        // and setUp fails. The script's error output goes to a log file in the server's data
        // directory.
        facebook = new ProcessBuilder("python3", "stubs/facebook_server.py", "--port", "0")
                .redirectError(new File(server.dataDir, "facebook_server.log")).start();
        String line = new BufferedReader(new InputStreamReader(facebook.getInputStream(), "UTF-8")).readLine();
        System.setProperty(ShadowGraphRequest.FACEBOOK_URL_PROPERTY, line.substring(line.indexOf("http")));
        AccountJobsTest.freshStart();
        // Clears any Facebook session left by an earlier test.
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() {
        LoginManager.getInstance().logOut();
        // Removes the URL so that it does not reach later tests.
        System.clearProperty(ShadowGraphRequest.FACEBOOK_URL_PROPERTY);
        facebook.destroy();
    }

    @Test
    public void facebookLogInBuildsTheProfileAndLandsOnTheConnectScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.textView_login_facebook);
        FacebookLogin.logIn(login);
        ApiServer.await(login::isFinishing);
        assertEquals(BleConnectActivity.class.getName(), started(login));
        // A Facebook log-in stores login type 1 together with the Facebook user id, nickname and
        // gender from the profile.
        assertEquals(1, SpUtils.getInstance().getInt("login_type", 0));
        assertEquals("1000000001", SpUtils.getInstance().getString("fb_user_id", ""));
        assertEquals("Sam Lee", SpUtils.getInstance().getString("user_nick_name", ""));
        assertEquals("Male", SpUtils.getInstance().getString("user_gender_tag", ""));
    }

    /** With the API server out of reach the log-in fails, and the loading dialog closes. */
    @Test
    public void aFailedServerLogInClosesTheLoadingDialog() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Binds a free local port and closes it at the end of the try, which leaves a base URL on
        // which nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        click(login, R.id.textView_login_facebook);
        FacebookLogin.logIn(login);
        String error = BaseApp.getInstance().getString(R.string.error_unknown);
        ApiServer.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The failed call still closes the loading dialog, and the log-in screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    /** A Facebook token that Facebook no longer takes gets no profile: the link fails and can be tried again. */
    @Test
    public void linkingWithATokenFacebookRefusesEndsWithATip() throws Exception {
        AccountJobsTest.register("pat@example.com", "secret1");
        // Sets a current token that the Facebook server refuses, so no profile comes back when
        // linking.
        AccessToken.setCurrentAccessToken(new AccessToken("FBrevoked", FacebookSdk.getApplicationId(), "1000000001",
                null, null, null, null, null, null));
        ModifyUserInfoActivity edit = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
        click(edit, R.id.textView_info_facebook_connect);
        String error = BaseApp.getInstance().getString(R.string.error_login_fb_fail);
        ApiServer.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the failure the link button is enabled again, and no Facebook id is stored.
        assertTrue(edit.findViewById(R.id.textView_info_facebook_connect).isEnabled());
        assertEquals("", SpUtils.getInstance().getString("fb_user_id", ""));
    }

    @Test
    public void anEmailAccountConnectsAndDisconnectsFacebook() throws Exception {
        AccountJobsTest.register("pat@example.com", "secret1");
        ModifyUserInfoActivity edit = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
        TextView link = (TextView) edit.findViewById(R.id.textView_info_facebook_connect);
        String connect = BaseApp.getInstance().getString(R.string.sensor_button_connect);
        // An account without a link shows the connect label.
        assertEquals(connect, link.getText().toString());

        click(edit, R.id.textView_info_facebook_connect);
        FacebookLogin.logIn(edit);
        // Once linked, the profile's name replaces the label and the Facebook id is stored.
        ApiServer.await(() -> "Sam Lee".equals(link.getText().toString()));
        assertEquals("1000000001", SpUtils.getInstance().getString("fb_user_id", ""));

        // A second click opens a confirmation dialog; its positive button unlinks the account,
        // which brings back the connect label and clears the stored id.
        click(edit, R.id.textView_info_facebook_connect);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ApiServer.await(() -> connect.equals(link.getText().toString()));
        assertEquals("", SpUtils.getInstance().getString("fb_user_id", ""));
    }
}
