package cn.bravalin.insaits2.httpclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/**
 * Starts stubs/api_server.py on a free port with its own data folder and points the app's base
 * URL setting (ApiBaseUrl.BASE_URL_PROPERTY) at it for the test.
 */
public class ApiServer extends ExternalResource {
    private final int tokenTtl;
    private Process process;
    public File dataDir;

    public ApiServer(int tokenTtlSeconds) {
        tokenTtl = tokenTtlSeconds;
    }

    @Override
    protected void before() throws Throwable {
        dataDir = Files.createTempDirectory("api-data").toFile();
        process = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "0", "--data", dataDir.getPath(),
                "--token-ttl", String.valueOf(tokenTtl))
                .redirectError(new File(dataDir, "server.log")).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")).readLine();
        System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, line.substring(line.indexOf("http")));
    }

    @Override
    protected void after() {
        System.clearProperty(ApiBaseUrl.BASE_URL_PROPERTY);
        process.destroy();
    }

    /**
     * Runs the main looper, where loopj hands the answers, until done holds (at most 15 s).
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer from the API stand-in");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
