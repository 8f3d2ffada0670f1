/*
 * Activity base that returns false from onSearchRequested, so a search request does not open the
 * search UI.
 */
package cn.bravalin.cropimage.camera;

import android.app.Activity;

public class NoSearchActivity extends Activity {
    @Override public boolean onSearchRequested() {
        return false;
    }
}
