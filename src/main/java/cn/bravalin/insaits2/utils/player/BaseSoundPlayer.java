/*
 * Plays short sound clips through one SoundPool at a volume taken from the system music stream.
 * The constructor builds the pool and then calls init, which subclasses override to register their
 * clips with putSound. checkSettingToPlay looks up a registered key and plays it unless the shared
 * preference is_close_sound is true. setVolume and resetVolume switch between a custom level and
 * the level captured at construction.
 */
package cn.bravalin.insaits2.utils.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import cn.bravalin.insaits2.utils.SpUtils;

import java.util.HashMap;

public class BaseSoundPlayer {
    protected Context mContext;
    private SoundPool mSoundPool;
    /**
     * Maps the caller's sound key to the sample ID that SoundPool.load returns.
     */
    private HashMap<Integer, Integer> mSoundMap;
    private float mSoundRatio;
    private float mDefultSoundRatio;

    public BaseSoundPlayer(Context context) {
        // API 21 and later build the pool through SoundPool.Builder, and older releases use the
        // deprecated constructor; both allow five streams on the music stream.
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        mSoundMap = new HashMap<Integer, Integer>();
        // init can be overridden, and it runs here once the pool and map exist, so overrides can
        // call putSound at once.
        init(context);
    }


    /**
     * The default level is read once here, and resetVolume returns to this stored value rather
     * than reading the system volume again.
     */
    protected void init(Context context) {
        mDefultSoundRatio = getVolumeRatio(context);
        // A muted music stream gives 0, which becomes 0.1 so clips stay audible; volume 7 of a
        // maximum of 15 gives about 0.47 and is kept.
        mDefultSoundRatio = mDefultSoundRatio == 0 ? 0.1f : mDefultSoundRatio;
        mSoundRatio = mDefultSoundRatio;
    }

    public void putSound(Context context, int index, int rawId) {
        mSoundMap.put(index, mSoundPool.load(context, rawId, 1));
    }

    public void checkSettingToPlay(Context context, int id, int repeat) {
        boolean isClosed = SpUtils.getInstance().getBoolean("is_close_sound", false);
        if (!isClosed) {
            // id must have been registered with putSound, because the map's value is unboxed to
            // int; repeat is SoundPool's loop count, where 0 plays once.
            mSoundPool.play(mSoundMap.get(id), mSoundRatio, mSoundRatio, 1, repeat, 1);
        }
    }

    //计算系统音量比率
    private float getVolumeRatio(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  //最大音量
        float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);  //当前音量
        return audioCurrentVolumn / audioMaxVolumn;//比率
    }

    public void setVolume(float volume) {
        // SoundPool expects a level from 0.0 to 1.0, and this level is used for both channels.
        mSoundRatio = volume;
    }

    public void resetVolume() {
        mSoundRatio = mDefultSoundRatio;
    }

    //暂停，重启，停止
    protected void resume(int id) {
        if (mSoundPool != null) {
            mSoundPool.resume(id);
        }
    }

    protected void pause(int id) {
        if (mSoundPool != null) {
            mSoundPool.pause(id);
        }
    }

    protected void stop(int id) {
        if (mSoundPool != null) {
            mSoundPool.stop(id);
        }
    }
}
