/*
 * Single shared player with one tap clip in its own pool, played through the base class so the
 * mute preference applies.
 */
package cn.bravalin.insaits2.utils.player;

import android.content.Context;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class TouchSoundPlayer extends BaseSoundPlayer {
    protected static TouchSoundPlayer mTouchSoundPlayer;
    private Context mContext;
    private final int SOUND_BUTTON_CLICK = 1;

    protected TouchSoundPlayer(Context context) {
        super(context);
    }

    /**
     * Builds the only instance on the first call with the BaseApp application object as context,
     * under a class lock.
     */
    public static TouchSoundPlayer getInstance() {
        synchronized (TouchSoundPlayer.class) {
            if (mTouchSoundPlayer == null) {
                mTouchSoundPlayer = new TouchSoundPlayer(BaseApp.getInstance());
            }
            return mTouchSoundPlayer;
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        mContext = context;
        // Key 1 belongs to this player's own pool and cannot clash with the keys of other players.
        putSound(mContext, SOUND_BUTTON_CLICK, R.raw.tap);
    }

    public void playBtnClickSound() {
        checkSettingToPlay(mContext, SOUND_BUTTON_CLICK, 0);
    }
}
