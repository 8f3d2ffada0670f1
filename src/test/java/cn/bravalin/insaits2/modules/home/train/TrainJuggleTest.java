package cn.bravalin.insaits2.modules.home.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ApiServer;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleFragment;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleResultFragment;
import cn.bravalin.insaits2.utils.SpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrainJuggleTest {
    @Rule
    public ApiServer server = new ApiServer(3600);
    private final TrainBall t = new TrainBall();

    @Before
    public void setUp() throws Exception {
        t.start();
    }

    @Test
    public void juggle30sEndsOnItsResultSavedPushedWithNewRecordAndRetry() throws Exception {
        String userId = SpUtils.getInstance().getString("user_id", "");
        JuggleResultDbHelper db = new JuggleResultDbHelper(BaseApp.getInstance());
        JuggleEntity old = new JuggleEntity(JuggleEntity.JuggleType.HALF);
        old.id = "old";
        old.userId = userId;
        old.setTimes(10);
        db.insert(old, true);

        t.click(R.id.layout_train_juggle);
        t.click(R.id.img_start_btn);
        assertTrue(t.content() instanceof TrainJuggleFragment);
        t.waitFor(() -> t.activity.findViewById(R.id.juggleview_content).getVisibility() == View.VISIBLE);
        t.ball.play(12);
        t.ball.drop();
        t.ball.play(5);
        t.waitFor(() -> t.content() instanceof TrainJuggleResultFragment);

        JuggleEntity result = ((TrainJuggleResultFragment) t.content()).getJuggleEntity();
        assertEquals(17, result.getTimes());
        assertEquals(12, result.getConsecutiveTimes());
        assertEquals(1, result.getDrops());
        t.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(17, db.queryMaxJuggle(userId, "HALF").getTimes());
        t.waitFor(() -> t.serverList("juggling", "jugglings").size() == 1);

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_btn).performClick();
        t.click(R.id.btn_train_result_retry);
        assertTrue(t.content() instanceof TrainJuggleFragment);
    }
}
