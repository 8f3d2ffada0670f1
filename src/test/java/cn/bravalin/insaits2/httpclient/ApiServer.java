/*
 * JUnit rule around a Python API server: before() launches it with port 0 and a fresh data folder,
 * reads the address it prints on its first output line and puts it in the
 * ApiBaseUrl.BASE_URL_PROPERTY system property, and after() clears that property and ends the
 * process. await() drives Robolectric's main looper until a condition holds, and http() sends
 * requests straight to the same server and parses the JSON answer.
 */
package cn.bravalin.insaits2.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;

/**
 * Starts stubs/api_server.py on a free port with its own data folder and points the app's base
 * URL setting (ApiBaseUrl.BASE_URL_PROPERTY) at it for the test.
 */
public class ApiServer extends ExternalResource {
    /**
     * Passed to the server as --token-ttl, in seconds.
     */
    private final int tokenTtl;
    private Process process;
    public File dataDir;

    public ApiServer(int tokenTtlSeconds) {
        tokenTtl = tokenTtlSeconds;
    }

    @Override
    protected void before() throws Throwable {
        // A new temporary folder on each before(), so no server data carries from one test to the
        // next; server.log for stderr goes here too.
        dataDir = Files.createTempDirectory("api-data").toFile();
        process = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "0", "--data", dataDir.getPath(),
                "--token-ttl", String.valueOf(tokenTtl))
                .redirectError(new File(dataDir, "server.log")).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")).readLine();
        System.setProperty(ApiBaseUrl.BASE_URL_PROPERTY, line.substring(line.indexOf("http")));
    }

    @Override
    protected void after() {
        // Cleared before the process ends, so later tests don't see this server's address.
        System.clearProperty(ApiBaseUrl.BASE_URL_PROPERTY);
        process.destroy();
    }

    /**
     * Runs the main looper, where loopj hands the answers, until done holds (at most 60 s).
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer from the API stand-in");
            }
            // idleFor moves the looper's clock 10 ms and runs what is due, while the sleep gives
            // the real network threads wall-clock time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Asks the stand-in directly, as a second client would; authorization may be null.
     */
    public static JsonElement http(String method, String path, String json, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiBaseUrl.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // A body is written only when json is given; otherwise the request goes without one.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the scanner return the whole body as one token; an empty
            // body makes next() throw.
            return JsonParser.parseString(scanner.useDelimiter("\\A").next());
        }
    }
}
