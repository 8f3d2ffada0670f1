/*
 * Adapts a ViewPager to a list of views built up front: pages are only attached to and detached
 * from the container, never created, so each view is reused when its page comes back.
 */
package cn.bravalin.insaits2.modules.home.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of views; page i shows views.get(i).
 */
public class TrainsPageAdapter extends PagerAdapter {
    protected List<View> mViews;

    public TrainsPageAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
