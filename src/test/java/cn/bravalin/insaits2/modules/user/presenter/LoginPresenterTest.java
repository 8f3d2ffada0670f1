/*
 * Checks LoginPresenter.processFbInfo twice on the same preferences: it returns the Graph id,
 * stores the name, keeps an avatar already stored over the Graph picture, and keeps a full
 * birthday when a later one has only a year.
 */
package cn.bravalin.insaits2.modules.user.presenter;

import static org.junit.Assert.assertEquals;

import cn.bravalin.insaits2.utils.SpUtils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {

    /**
     * The Graph profile fills the stored Facebook keys; an avatar stored earlier wins over the
     * Graph picture, and a birthday Graph gives without its day and month keeps the earlier one.
     */
    @Test
    public void graphProfileKeepsAnEarlierAvatarAndAFullBirthday() throws Exception {
        SpUtils sp = SpUtils.getInstance();
        sp.putString("fb_avatar", "http://first/avatar.jpg");
        String id = LoginPresenter.processFbInfo(new JSONObject(
                "{\"id\":\"7\",\"name\":\"Ann Lee\",\"gender\":\"female\",\"birthday\":\"07/04/1990\","
                        + "\"picture\":{\"data\":{\"url\":\"http://graph/picture.jpg\"}}}"));
        assertEquals("7", id);
        assertEquals("Ann Lee", sp.getString("fb_nikc_name", ""));
        assertEquals("http://first/avatar.jpg", sp.getString("fb_avatar", ""));
        // The expected value is parsed with the same MM/dd/yyyy pattern in the JVM's default time
        // zone, so the millisecond comparison does not depend on the zone.
        long birthday = new SimpleDateFormat("MM/dd/yyyy").parse("07/04/1990").getTime();
        assertEquals(birthday, sp.getLong("fb_birthday", 0));

        // With the stored avatar emptied, the second call must store the Graph picture. Its
        // birthday "1990" lacks day and month, so the first call's value must remain.
        sp.putString("fb_avatar", "");
        LoginPresenter.processFbInfo(new JSONObject(
                "{\"id\":\"7\",\"birthday\":\"1990\",\"picture\":{\"data\":{\"url\":\"http://graph/picture.jpg\"}}}"));
        assertEquals("http://graph/picture.jpg", sp.getString("fb_avatar", ""));
        assertEquals(birthday, sp.getLong("fb_birthday", 0));
    }
}
