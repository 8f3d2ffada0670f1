/*
 * Single shared player with one ball-kick clip in its own pool, played through the base class so
 * the mute preference applies.
 */
package cn.bravalin.insaits2.utils.player;

import android.content.Context;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class TrainKickSoundPlayer extends BaseSoundPlayer {

    protected static TrainKickSoundPlayer mTrainKickSoundPlayer;
    private Context mContext;
    private final int SOUND_BALL_KICK = 1;

    public TrainKickSoundPlayer(Context context) {
        super(context);
    }

    /**
     * Builds the shared instance on the first call with the BaseApp application object; the public
     * constructor still lets callers make separate players.
     */
    public static TrainKickSoundPlayer getInstance() {
        synchronized (TrainKickSoundPlayer.class) {
            if (mTrainKickSoundPlayer == null) {
                mTrainKickSoundPlayer = new TrainKickSoundPlayer(BaseApp.getInstance());
            }
            return mTrainKickSoundPlayer;
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        mContext = context;
        // The context stored here is the one given to the base constructor, because init runs from
        // inside it.
        putSound(mContext, SOUND_BALL_KICK, R.raw.soccer_ball_kick_wes091201v2);
    }

    public void playKickSound() {
        checkSettingToPlay(mContext, SOUND_BALL_KICK, 0);
    }
}
