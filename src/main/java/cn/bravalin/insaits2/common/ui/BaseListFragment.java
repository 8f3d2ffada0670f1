/*
 * Base fragment that shows a list of Parcelable items. setupCacheViews() finds the ListView, adds
 * any header and footer views, has the subclass build mAdapter and then attaches it.
 * onLoadFinished() routes each load result to the error, empty or fill path.
 */
package cn.bravalin.insaits2.common.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ErrorCode;

import java.util.List;

public abstract class BaseListFragment<T extends Parcelable> extends BaseFragment {

    protected AbsBaseAdapter<T, AbsBaseAdapter.ViewHolder> mAdapter;
    protected ListView mListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();

        mListView = mCacheView.findViewById(android.R.id.list);
        View headerView = this.getListHeaderView();
        if (headerView != null) {
            // Header and footer are added before setAdapter() and are not selectable; null is
            // passed as their data item.
            mListView.addHeaderView(headerView, null, false);
            mListView.setHeaderDividersEnabled(false);
        }
        View footerView = this.getListFooterView();
        if (footerView != null) {
            mListView.addFooterView(footerView, null, false);
            mListView.setFooterDividersEnabled(false);
        }

        // makeAdapterInstance() must assign mAdapter here, because it is handed to the ListView on
        // the next line.
        makeAdapterInstance();
        mListView.setAdapter(mAdapter);
    }

    protected abstract void makeAdapterInstance();

    protected View getListHeaderView() {
        return null;
    }

    protected View getListFooterView() {
        return null;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_list;
    }

    public void onLoadFinished(boolean success, ErrorCode ec, List<T> result) {
        this.stopRefreshAnim();
        if (!success) {
            loadFinishedError(ec);
        } else {
            displayLoadResult(result);
        }
    }

    protected void displayLoadResult(List<T> result) {
        // Null and empty results both take the empty-state path; only a non-empty list reaches the
        // adapter.
        if (result == null || result.isEmpty()) {
            this.loadFinishedEmpty();
        } else {
            loadFinishedFillList(result);
        }
    }

    protected void loadFinishedFillList(List<T> result) {
        dismissEmptyLayout();
        // When no adapter exists yet, one is built and attached and reload() is called instead of
        // placing result in it. Otherwise replaceAll() swaps in the new items and notifies the
        // list.
        if (mAdapter == null) {
            makeAdapterInstance();
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
            }

            reload();
        } else {
            mAdapter.replaceAll(result);
        }
    }

    /**
     * 重新加载数据
     */
    protected void reload() {
    }

    protected void startRefreshAnim() {
    }

    protected void stopRefreshAnim() {
    }

    @Override
    protected void loadFinishedEmpty() {
        super.loadFinishedEmpty();
    }
}
