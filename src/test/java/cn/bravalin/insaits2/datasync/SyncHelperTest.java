/*
 * Runs the app's data sync against the ApiServer rule under Robolectric. Before each test, a fresh
 * user registers and logs in by email, the session is stored through UserInfoHelper, and the test
 * keeps the user id and bearer token. Each test then inserts rows into the local juggle, kick and
 * sensor tables with an uploaded flag and starts a sync. It waits until the local unsynced lists
 * drain, then reads the server's lists back with the same token.
 */
package cn.bravalin.insaits2.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.JuggleModel;
import cn.bravalin.insaits2.datasync.model.SensorInfoModel;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.ble.db.SensorInfoDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelper;
import cn.bravalin.insaits2.utils.SpUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The data sync of a newly registered user against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {
    @Rule
    public ApiServer server = new ApiServer(3600);

    private String userId;
    private String authorization;
    private JuggleResultDbHelper juggles;

    @Before
    public void registerAndLogIn() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", "ann@example.com");
        body.addProperty("password", "secret1");
        body.addProperty("nickname", "Ann");
        body.addProperty("clientId", ApiBaseUrl.getClientId());
        // authorization is still null here, because JUnit creates a new test instance and no token
        // exists before the first login.
        JsonObject login = ApiServer.http("POST", "oauth/email", body.toString(), authorization).getAsJsonObject();
        UserInfoHelper.resolveLoginInfo(login, 2);
        // The user id is read from the preferences that resolveLoginInfo fills from the login
        // reply, so rows created later belong to the new user.
        userId = SpUtils.getInstance().getString("user_id", "");
        // The token keeps the "bearer " prefix, so serverList can send it as it is.
        authorization = "bearer " + login.get("accessToken").getAsString();
        juggles = new JuggleResultDbHelper(BaseApp.getInstance());
    }

    @Test
    public void syncUploadsSavedResultsAndMarksThem() throws Exception {
        KickDbHelper kicks = new KickDbHelper(BaseApp.getInstance());
        // false marks a row as not yet uploaded, so queryUnLoadList returns it and the push picks
        // it up.
        juggles.insert(juggle(42), false);
        juggles.insert(juggle(17), false);
        KickEntity kick = new KickEntity();
        kick.setId(UUID.randomUUID().toString());
        kick.userId = userId;
        kick.setCreateTime(1500000000000L);
        kick.setSpeed(85);
        kicks.insert(kick, false);
        SensorInfoDbHelper sensors = new SensorInfoDbHelper(BaseApp.getInstance());
        SensorInfoModel ball = new SensorInfoModel();
        ball.id = "BALL0001";
        ball.hardwareVersion = "H1";
        sensors.insert(ball, false);

        SyncHelper.getInstance().runSyncData(false);

        // The sync runs asynchronously, so the test polls until all three tables report no
        // unsynced rows and only then checks the server side.
        ApiServer.await(() -> juggles.queryUnLoadList(30).isEmpty() && kicks.queryUnLoadList(30).isEmpty()
                && sensors.queryUnLoadList(30).isEmpty());
        assertEquals(2, serverList("juggling", "jugglings").size());
        JsonObject serverKick = serverList("shooting", "shootings").get(0).getAsJsonObject();
        assertEquals(85, serverKick.get("speed").getAsInt());
        // The server returns the entity's create time as playTime and reports the record as
        // uploaded.
        assertEquals(1500000000000L, serverKick.get("playTime").getAsLong());
        assertTrue(serverKick.get("isUploaded").getAsBoolean());
    }

    /** Rows go up 30 at a time until none is left; a row already uploaded is not sent again. */
    @Test
    public void pushSendsEveryUnsyncedRowInBatchesButNoUploadedOne() throws Exception {
        juggles.insert(juggle(1), true);
        for (int i = 0; i < 31; i++) {
            juggles.insert(juggle(i + 2), false);
        }

        new SyncJuggleHelper().pushDataSync();

        ApiServer.await(() -> juggles.queryUnLoadList(30).isEmpty());
        // 31 unsynced rows need two batches of 30; if the row inserted as uploaded had been sent,
        // the count would be 32.
        assertEquals(31, serverList("juggling", "jugglings").size());
    }

    /** An empty phone gets every record of its user, page after page, as already uploaded. */
    @Test
    public void pullFetchesEveryPageIntoAnEmptyTable() throws Exception {
        List<JuggleModel> models = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            JuggleModel model = new JuggleModel();
            model.id = UUID.randomUUID().toString();
            model.number = i;
            model.model = "HALF";
            model.playTime = 1500000000000L + i;
            models.add(model);
        }
        // The records are created directly through the API, so the phone's table stays empty until
        // the pull.
        ApiServer.http("POST", "juggling", new Gson().toJson(models), authorization);

        SyncHelper.getInstance().runSyncData(false);

        ApiServer.await(() -> juggles.queryListBetweenTime(userId, 0, Long.MAX_VALUE).size() == 45);
        // Pulled rows are stored as already uploaded, so nothing is queued to be pushed back.
        assertTrue(juggles.queryUnLoadList(30).isEmpty());
        // The numbers ran from 0 to 44, so the best HALF juggle is 44.
        assertEquals(44, juggles.queryMaxJuggle(userId, "HALF").getTimes());
    }

    /** When the token refresh fails, or there is no network, a sync leaves both sides as they were. */
    @Test
    public void failedRefreshOrNoNetworkChangesNothing() throws Exception {
        juggles.insert(juggle(42), false);
        // The next day's first sync refreshes the token first, here with one the server refuses.
        BaseApp.getInstance().getSharedPreferences("LastLoginTime", Context.MODE_PRIVATE).edit().clear().commit();
        SpUtils.getInstance().putString("refreshToken", "revoked");

        // No state change is expected to wait for here, so instead of polling, the test runs the
        // main looper for two seconds and then checks that neither side moved.
        SyncHelper.getInstance().runSyncData(true);
        runMainLooperFor(2000);

        assertEquals(1, juggles.queryUnLoadList(30).size());
        assertEquals(0, serverList("juggling", "jugglings").size());

        String serverUrl = ApiBaseUrl.getBaseUrl();
        // Binding port 0 gets a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        SyncHelper.getInstance().runSyncData(false);
        runMainLooperFor(10000);
        // The base URL is restored before serverList, which must reach the ApiServer again.
        System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, serverUrl);

        assertEquals(1, juggles.queryUnLoadList(30).size());
        assertEquals(0, serverList("juggling", "jugglings").size());
    }

    /**
     * Builds an unsaved HALF juggle for the logged-in user, with a random id and the current time.
     */
    private JuggleEntity juggle(int times) {
        JuggleEntity entity = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        entity.setId(UUID.randomUUID().toString());
        entity.userId = userId;
        entity.setCreateTime(System.currentTimeMillis());
        entity.setTimes(times);
        return entity;
    }

    private JsonArray serverList(String path, String key) throws Exception {
        // pageSize=1000 asks for every record in one page, well above the counts these tests
        // create.
        return ApiServer.http("GET", path + "?pageSize=1000", null, authorization).getAsJsonObject().getAsJsonArray(key);
    }


    /**
     * Repeatedly idles the Robolectric main looper, which runs whatever the sync has posted to it,
     * with 10 ms pauses until the time is up.
     */
    private static void runMainLooperFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
