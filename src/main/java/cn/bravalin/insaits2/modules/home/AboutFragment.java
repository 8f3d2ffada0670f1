package cn.bravalin.insaits2.modules.home;

import android.widget.TextView;

import cn.bravalin.insaits2.BuildConfig;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;

/**
 * The about page: the app's name and version.
 */
public class AboutFragment extends BaseFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_about;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        TextView versionTv = mCacheView.findViewById(R.id.tv_about_version);
        versionTv.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}
