package cn.bravalin.insaits2.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Host side: answers the Facebook SDK's log-in screen (FacebookActivity, which the app starts for a
 * result) as the sign-in service would, with a token that the Facebook stand-in
 * (stubs/facebook_server.py) issues at POST dialog/oauth. The result is the one the SDK's own
 * log-in screen hands back, so LoginManager and the app's FacebookCallback take it from there.
 */
public class FacebookLogin {

    /**
     * The intent must be the one the SDK's log-in screen was started with; without the request
     * bundle, extras is null and this throws.
     */
    public static Intent answer(Intent facebookActivityIntent) throws Exception {
        Bundle extras = facebookActivityIntent.getBundleExtra("com.facebook.LoginFragment:Request");
        Parcelable request = extras.getParcelable("request");
        // One POST per log-in; the JSON must hold access_token, user_id and expires_in, or a
        // getter below throws JSONException.
        JSONObject login = new JSONObject(post("dialog/oauth"));
        // getPermissions isn't public, hence reflection; the token is granted exactly the
        // permissions the request asked for.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<String> granted = new ArrayList<>((java.util.Set<String>) permissions.invoke(request));
        // expires_in is in seconds: 3600 gives now + 3 600 000 ms. Declined permissions are null
        // and the last refresh is now.
        AccessToken token = new AccessToken(login.getString("access_token"), FacebookSdk.getApplicationId(),
                login.getString("user_id"), granted, null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + login.getLong("expires_in") * 1000), new Date(), null);
        // createTokenResult is static and not public, so it is called by reflection with a null
        // receiver.
        Class<?> resultClass = Class.forName("com.facebook.login.LoginClient$Result");
        Method createTokenResult = resultClass.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) createTokenResult.invoke(null, request, token));
    }

    /**
     * Answers the log-in screen that the activity started last, and hands the result back to it.
     */
    public static void logIn(Activity activity) throws Exception {
        // The activity must have started something for a result; otherwise started is null and
        // this throws.
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK with this intent reaches onActivityResult the way the SDK's own screen's
        // result does.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer(started.intent));
    }

    private static String post(String path) throws Exception {
        // Same property and default as ShadowGraphRequest, so log-in and Graph requests go to one
        // server.
        String base = System.getProperty(ShadowGraphRequest.FACEBOOK_URL_PROPERTY, "http://127.0.0.1:8092/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Opening and closing the stream sends the POST with an empty body.
        OutputStream out = connection.getOutputStream();
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the body, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
