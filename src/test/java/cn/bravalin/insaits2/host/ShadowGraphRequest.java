package cn.bravalin.insaits2.host;

import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side of Robolectric, named in robolectric.properties: the Facebook SDK's Graph requests go
 * to the Facebook stand-in (stubs/facebook_server.py) at the system property
 * {@link #FACEBOOK_URL_PROPERTY} instead of graph.facebook.com. Only the address changes; the SDK
 * builds the request and reads the answer itself.
 */
@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {
    /**
     * The property is read on every connection, so a test can set it before any request.
     */
    public static final String FACEBOOK_URL_PROPERTY = "insaits.facebook.url";

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        String base = System.getProperty(FACEBOOK_URL_PROPERTY, "http://127.0.0.1:8092/");
        // base ends with "/", so the path's own leading "/" is dropped: "/me?fields=id" becomes
        // base + "me?fields=id".
        String file = url.getFile().startsWith("/") ? url.getFile().substring(1) : url.getFile();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + file).openConnection();
        // Locale.toString() gives the underscore form, for example "en_US", not a language tag.
        connection.setRequestProperty("Accept-Language", java.util.Locale.getDefault().toString());
        return connection;
    }
}
