package cn.bravalin.insaits2;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that resumed last, for code that has no activity of its own.
 */
public class MyActivityManager {

    private static final MyActivityManager sInstance = new MyActivityManager();
    /**
     * Held weakly so a destroyed activity can still be collected; getCurrentActivity may then
     * return null.
     */
    private WeakReference<Activity> mCurrentActivity;

    private MyActivityManager() {
    }

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity != null ? mCurrentActivity.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        // Overwrites the previous activity; passing null clears it.
        mCurrentActivity = new WeakReference<>(activity);
    }
}
