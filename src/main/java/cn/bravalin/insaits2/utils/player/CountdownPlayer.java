/*
 * Single shared player that loads the countdown, start, finish-countdown and finish-whistle clips
 * into its own pool. It offers play, pause, resume and stop for the countdown clip and play for
 * the start clip, and every play passes through the base class's mute check.
 */
package cn.bravalin.insaits2.utils.player;

import android.content.Context;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class CountdownPlayer extends BaseSoundPlayer {
    protected static CountdownPlayer mCountDownPlayer;
    private Context mContext;
    private final int SOUND_COUNT_DOWN = 1;
    private final int SOUND_START = 2;
    private final int SOUND_FINISH_COUNTDOWN = 3;
    private final int SOUND_FINISH = 4;

    private CountdownPlayer(Context context) {
        super(context);
    }

    /**
     * Builds the only instance on the first call, with the BaseApp application object as context;
     * the class lock keeps two concurrent first calls from building two pools.
     */
    public static CountdownPlayer getInstance() {
        synchronized (CountdownPlayer.class) {
            if (mCountDownPlayer == null) {
                mCountDownPlayer = new CountdownPlayer(BaseApp.getInstance());
            }
            return mCountDownPlayer;
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // This runs from the base constructor before this class's field initializers; mContext has
        // no initializer, so the value stored here is kept.
        mContext = context;
        putSound(mContext, SOUND_COUNT_DOWN, R.raw.countdown);
        putSound(mContext, SOUND_START, R.raw.start);
        putSound(mContext, SOUND_FINISH_COUNTDOWN, R.raw.finish_countdown);
        putSound(mContext, SOUND_FINISH, R.raw.finish_football_referee_whistle);
    }

    public void playCountdownSound() {
        checkSettingToPlay(mContext, SOUND_COUNT_DOWN, 0);
    }

    public void resumeCountdownSound() {
        super.resume(SOUND_COUNT_DOWN);
    }

    public void pauseCountdownSound() {
        super.pause(SOUND_COUNT_DOWN);
    }

    public void stopCountdownSound() {
        super.stop(SOUND_COUNT_DOWN);
    }

    public void playeStartSound() {
        checkSettingToPlay(mContext, SOUND_START, 0);
    }
}
