package cn.bravalin.insaits2.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.JuggleModel;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelper;
import cn.bravalin.insaits2.utils.SpUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Data sync against the API stand-in (stubs/api_server.py), started here on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {
    private static Process server;
    private static String baseUrl;

    private String userId;
    private String token;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/api_server.py", "--port", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        baseUrl = "http://127.0.0.1:" + port + "/";
        for (int i = 0; i < 100; i++) {
            try {
                new URL(baseUrl).openConnection().connect();
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty(ApiBaseUrl.BASE_URL_PROPERTY);
    }

    /** A new user signs up on the server and is logged in on the phone. */
    @Before
    public void logIn() throws Exception {
        System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("email", UUID.randomUUID() + "@example.com");
        body.addProperty("password", "secret123");
        body.addProperty("nickname", "player");
        JsonObject login = http("POST", "oauth/email", body.toString());
        UserInfoHelper.resolveLoginInfo(login, 2);
        userId = SpUtils.getInstance().getString("user_id", "");
        token = login.get("tokenType").getAsString() + " " + login.get("accessToken").getAsString();
    }

    @Test
    public void syncUploadsSavedResultsAndMarksThem() throws Exception {
        JuggleResultDbHelper juggles = new JuggleResultDbHelper(BaseApp.getInstance());
        KickDbHelper kicks = new KickDbHelper(BaseApp.getInstance());
        juggles.insert(juggle(42), false);
        juggles.insert(juggle(17), false);
        KickEntity kick = new KickEntity();
        kick.id = UUID.randomUUID().toString();
        kick.userId = userId;
        kick.setCreateTime(System.currentTimeMillis());
        kick.setSpeed(85);
        kicks.insert(kick, false);

        SyncHelper.getInstance().runSyncData(false);

        waitFor(() -> juggles.queryUnLoadList(30).isEmpty() && kicks.queryUnLoadList(30).isEmpty());
        assertEquals(2, serverList("juggling", "jugglings").size());
        List<JsonObject> serverKicks = serverList("shooting", "shootings");
        assertEquals(1, serverKicks.size());
        assertEquals(85, serverKicks.get(0).get("speed").getAsInt());
        assertEquals(kick.createTime, serverKicks.get(0).get("playTime").getAsLong());
    }

    /** Rows go up 30 at a time until none is left; a row already uploaded is not sent again. */
    @Test
    public void pushSendsEveryUnsyncedRowInBatchesAndSkipsUploadedOnes() throws Exception {
        JuggleResultDbHelper juggles = new JuggleResultDbHelper(BaseApp.getInstance());
        juggles.insert(juggle(1), true);
        for (int i = 0; i < 31; i++) {
            juggles.insert(juggle(i + 2), false);
        }

        new SyncJuggleHelper().pushDataSync();

        waitFor(() -> juggles.queryUnLoadList(30).isEmpty());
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
            model.model = JuggleEntity.JuggleType.HALF.toString();
            model.playTime = 1500000000000L + i;
            models.add(model);
        }
        http("POST", "juggling", new Gson().toJson(models));
        JuggleResultDbHelper juggles = new JuggleResultDbHelper(BaseApp.getInstance());

        SyncHelper.getInstance().runSyncData(false);

        waitFor(() -> juggles.queryListBetweenTime(userId, 0, Long.MAX_VALUE).size() == 45);
        assertTrue(juggles.queryUnLoadList(30).isEmpty());
        assertEquals(44, juggles.queryMaxJuggle(userId, "HALF").getTimes());
    }

    /** Without a network, or when the token refresh fails, a sync leaves both sides as they were. */
    @Test
    public void failedRefreshOrNoNetworkChangesNothing() throws Exception {
        JuggleResultDbHelper juggles = new JuggleResultDbHelper(BaseApp.getInstance());
        juggles.insert(juggle(42), false);
        SpUtils.getInstance().putString("refreshToken", "revoked");

        SyncHelper.getInstance().runSyncData(true);
        settle(2000);

        assertEquals(1, juggles.queryUnLoadList(30).size());
        assertEquals(0, serverList("juggling", "jugglings").size());

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        SyncHelper.getInstance().runSyncData(false);
        settle(10000);

        assertEquals(1, juggles.queryUnLoadList(30).size());
        System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, baseUrl);
        assertEquals(0, serverList("juggling", "jugglings").size());
    }

    private JuggleEntity juggle(int times) {
        JuggleEntity entity = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        entity.id = UUID.randomUUID().toString();
        entity.userId = userId;
        entity.setCreateTime(System.currentTimeMillis());
        entity.setTimes(times);
        return entity;
    }

    private List<JsonObject> serverList(String path, String key) throws Exception {
        JsonObject page = http("GET", path + "?syncTime=0&pageIndex=1&pageSize=1000", null);
        List<JsonObject> list = new ArrayList<>();
        page.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private JsonObject http(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Runs the main looper, where the HTTP answers arrive, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            settle(50);
        }
        assertTrue(condition.call());
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
