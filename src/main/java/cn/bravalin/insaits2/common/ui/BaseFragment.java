package cn.bravalin.insaits2.common.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.utils.TipHelper;

/**
 * Inflates its layout once and keeps it in mCacheView, so a fragment that is shown again keeps
 * its views and their state.
 */
public abstract class BaseFragment extends Fragment {

    protected View mCacheView;

    protected abstract int getViewLayoutRes();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated only the first time. A reused view may still sit in the container of its
        // previous display, and a view can have only one parent, so it is detached before being
        // returned.
        if (mCacheView == null) {
            // Not attached here; the fragment manager adds the returned view to the container.
            mCacheView = inflater.inflate(getViewLayoutRes(), container, false);
            setupCacheViews();
        } else if (mCacheView.getParent() != null) {
            ((ViewGroup) mCacheView.getParent()).removeView(mCacheView);
        }
        return mCacheView;
    }

    /**
     * Looks up the views of mCacheView; called once, right after it is inflated.
     */
    protected void setupCacheViews() {
    }

    /**
     * The activity hands Back here first; true means the fragment has handled it.
     */
    public boolean onClickKeyBack() {
        // The default leaves Back to the activity.
        return false;
    }

    protected void loadFinishedEmpty() {
    }

    protected void loadFinishedError(ErrorCode errorCode) {
        // A null code shows no tip.
        if (errorCode != null) {
            TipHelper.showWarnTip(getActivity(), errorCode.getDescription());
        }
    }

    protected void dismissEmptyLayout() {
    }
}
