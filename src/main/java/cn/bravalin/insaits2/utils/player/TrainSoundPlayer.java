/*
 * Single shared player for the finish-countdown clip and the finish whistle, each played once
 * through the base class's mute check.
 */
package cn.bravalin.insaits2.utils.player;

import android.content.Context;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class TrainSoundPlayer extends BaseSoundPlayer {
    protected static TrainSoundPlayer mTrainSoundPlayer;
    private Context mContext;
    private final int SOUND_FINISH_COUNTDOWN = 1;
    private final int SOUND_FINISH = 2;

    public TrainSoundPlayer(Context context) {
        super(context);
    }

    /**
     * Builds the shared instance on the first call with the BaseApp application object as context,
     * under a class lock.
     */
    public static TrainSoundPlayer getInstance() {
        synchronized (TrainSoundPlayer.class) {
            if (mTrainSoundPlayer == null) {
                mTrainSoundPlayer = new TrainSoundPlayer(BaseApp.getInstance());
            }
            return mTrainSoundPlayer;
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        mContext = context;
        // These are the same raw clips that CountdownPlayer loads as keys 3 and 4, but each player
        // loads them into its own pool under its own keys.
        putSound(mContext, SOUND_FINISH_COUNTDOWN, R.raw.finish_countdown);
        putSound(mContext, SOUND_FINISH, R.raw.finish_football_referee_whistle);
    }

    public void playFinishCountdownSound() {
        checkSettingToPlay(mContext, SOUND_FINISH_COUNTDOWN, 0);
    }

    public void playFinishSound() {
        checkSettingToPlay(mContext, SOUND_FINISH, 0);
    }
}
