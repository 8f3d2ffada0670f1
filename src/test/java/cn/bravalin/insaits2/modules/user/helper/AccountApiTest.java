/*
 * Exercises the account helpers against the ApiServer rule: registration, the email check, login,
 * saving after an expired token, logout after a revoked token, and error bodies for bad requests.
 * Helper callbacks land in a Results object whose boxed fields start null. Each test starts a
 * call, polls ApiServer.await until the field fills, then asserts on it and on SpUtils
 * preferences.
 */
package cn.bravalin.insaits2.modules.user.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The account helpers against stubs/api_server.py, whose access tokens live 2 seconds here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * Every test registers this address. The rule field, and so its server, is created anew for
     * each test, as JUnit does with rule fields.
     */
    private static final String EMAIL = "ann@example.com";

    @Rule
    public ApiServer server = new ApiServer(2);

    private Results results;
    private UserInfoHelper userInfoHelper;

    /**
     * A new Results and helper for each test mean no callback value carries over from another
     * test.
     */
    @Before
    public void setUp() {
        results = new Results();
        userInfoHelper = new UserInfoHelper(BaseApp.getInstance());
        userInfoHelper.setUserInfoHelperCallback(results);
    }

    /**
     * Arrays act as holders the lambda can write, and a null Boolean means no answer yet. The test
     * fails if registration reports failure.
     */
    private UserInfo register() throws Exception {
        final UserInfo[] registered = new UserInfo[1];
        final Boolean[] success = new Boolean[1];
        RegisterHelper registerHelper = new RegisterHelper(BaseApp.getInstance());
        registerHelper.setRegisterHelperCallback((ok, userInfo) -> {
            success[0] = ok;
            registered[0] = userInfo;
        });
        registerHelper.registerByEmail(EMAIL, "Ann", "secret1");
        ApiServer.await(() -> success[0] != null);
        assertTrue(success[0]);
        return registered[0];
    }

    private boolean logIn(String password) throws Exception {
        // Resetting to null first matters: otherwise the await would pass at once on the previous
        // login's value.
        results.login = null;
        userInfoHelper.loginByEmail(EMAIL, password);
        ApiServer.await(() -> results.login != null);
        return results.login;
    }

    @Test
    public void registerCheckEmailAndLogIn() throws Exception {
        assertEquals("Ann", register().getNickname());
        // Email registration is expected to leave login_type at 2.
        assertEquals(2, SpUtils.getInstance().getInt("login_type", 0));

        userInfoHelper.checkEmail(EMAIL);
        ApiServer.await(() -> results.checkEmail != null);
        // The registered address answers 1 and an unknown one 0. The field is reset in between, so
        // the second await waits for its own answer.
        assertEquals(1, (int) results.checkEmail);
        results.checkEmail = null;
        userInfoHelper.checkEmail("nobody@example.com");
        ApiServer.await(() -> results.checkEmail != null);
        assertEquals(0, (int) results.checkEmail);

        assertFalse(logIn("wrong"));
        // A failed login also shows the login_fail toast.
        assertEquals(BaseApp.getInstance().getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(logIn("secret1"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheSaveRetriedOnce() throws Exception {
        UserInfo userInfo = register();
        String expired = SpUtils.getInstance().getString("accessToken", "");
        // 2100 ms outlasts the 2-second token lifetime given to the server, so the stored token
        // has expired.
        Thread.sleep(2100);

        userInfo.setNickname("Bob");
        userInfoHelper.saveUserInfo(BaseApp.getInstance(), userInfo);
        ApiServer.await(() -> results.save != null);
        assertTrue(results.save);
        // A successful save with a different stored token means the helper got a new token on its
        // own. The later login returning "Bob" shows that the save reached the server.
        assertNotEquals(expired, SpUtils.getInstance().getString("accessToken", ""));
        assertTrue(logIn("secret1"));
        assertEquals("Bob", results.loginUser.getNickname());
    }

    @Test
    public void revokedTokenLogsTheUserOut() throws Exception {
        UserInfo userInfo = register();
        String revoked = SpUtils.getInstance().getString("accessToken", "");
        final Boolean[] refreshed = new Boolean[1];
        // After this refresh, the earlier token kept in revoked is put back by hand with setToken
        // for the save below.
        UserInfoHelper.refreshAccessToken(BaseApp.getInstance(), ok -> refreshed[0] = ok);
        ApiServer.await(() -> refreshed[0] != null);
        assertTrue(refreshed[0]);

        // A BLE service and a resumed activity exist before the save, and the activity is expected
        // to be finishing once the user is logged out.
        Robolectric.buildService(BLEService.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoHelper helper = new UserInfoHelper(activity);
        helper.setUserInfoHelperCallback(results);
        HttpApiClient.setToken(revoked);
        helper.saveUserInfo(activity, userInfo);
        ApiServer.await(() -> results.save != null);
        assertFalse(results.save);
        // The defaults "x" and -1 differ from the expected values, so passing shows the keys were
        // written as "" and 0, not just removed.
        assertEquals("", SpUtils.getInstance().getString("accessToken", "x"));
        assertEquals(0, SpUtils.getInstance().getInt("login_type", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPathAndBadBodyComeBackAsErrors() throws Exception {
        final JsonObject[] body = new JsonObject[2];
        final ErrorCode[] codes = new ErrorCode[2];
        // One GET to an unknown path and one POST with a malformed JSON body. Both are expected to
        // report ErrorCode.UNKNOWN, with the server's code, 10003 or 10004, in the body.
        HttpApiClient.getNotAccessToken(BaseApp.getInstance(), "no/such/path", null, new ApiResponseHandler() {
            public void onResponse(boolean success, JsonObject response, ErrorCode errCode) {
                body[0] = response;
                codes[0] = errCode;
            }
        });
        HttpApiClient.postByAccessToken(BaseApp.getInstance(), "juggling", "{not json", new ApiResponseHandler() {
            public void onResponse(boolean success, JsonObject response, ErrorCode errCode) {
                body[1] = response;
                codes[1] = errCode;
            }
        });
        // Both requests are in flight together, and the wait ends only once both handlers have
        // answered.
        ApiServer.await(() -> codes[0] != null && codes[1] != null);
        assertEquals(ErrorCode.UNKNOWN, codes[0]);
        assertEquals(10003, body[0].get("code").getAsInt());
        assertEquals(ErrorCode.UNKNOWN, codes[1]);
        assertEquals(10004, body[1].get("code").getAsInt());
    }

    /**
     * Only the save, email-check and email-login callbacks are recorded; the Facebook ones are
     * ignored.
     */
    private static class Results implements UserInfoHelperCallback {
        Boolean save;
        Boolean login;
        UserInfo loginUser;
        Integer checkEmail;

        public void loginByFacebookResult(boolean isSuccess, UserInfo userInfo) {
        }

        public void saveUserInfoResult(boolean isSuccess, UserInfo userInfo) {
            save = isSuccess;
        }

        public void onEmailBindFacebookResult(boolean isSuccess, boolean isBind) {
        }

        public void onCheckEmailResult(int isRegistered) {
            checkEmail = isRegistered;
        }

        public void onLoginEmailResult(boolean isSuccess, int statusCode, UserInfo userInfo) {
            login = isSuccess;
            loginUser = userInfo;
        }
    }
}
