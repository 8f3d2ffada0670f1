/*
 * Shows the result screen for one juggling session, either live right after training or as a
 * read-only history detail, chosen by a boolean argument. setupCacheViews finds the views and
 * hides both data panels. onActivityCreated then reads the entity from the arguments, fills the
 * count and grade, and reveals only the panel that matches the juggle type. In live mode the end
 * of the count animation fills the data panel with animated setters, and a worker thread saves the
 * result once; in detail mode everything is filled at once without animation. The close and retry
 * buttons move through MainActivity or finish the hosting activity.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.juggle.JuggleDataViewHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.helper.JuggleResultHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultGradeViewHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultProcessViewHelper;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainResultFragment;
import cn.bravalin.insaits2.utils.TimeUtil;

public class TrainJuggleResultFragment extends BaseTrainResultFragment {

    protected static final String TAG = TrainJuggleResultFragment.class.getSimpleName();

    /**
     * Argument keys shared by the newInstance factories and the isShowDetail/getJuggleEntity
     * readers; both sides must use the same strings.
     */
    private static String TRAIN_JUGGLE_ENTITY = "juggle_entity";
    private static String TRAIN_IS_DETAIL = "is_show_detail";

    public View mResultContentLayout;

    // 限时次数布局
    public View mLimitDataLayout;
    // 花式布局
    public View mFreestyleDataLayout;

    protected JuggleEntity mJuggleEntity;

    protected JuggleDataViewHelper mJuggleDataViewHelper;
    protected ResultGradeViewHelper mResultGradeViewHelper;
    private ResultProcessViewHelper mResultProcessViewHelper;

    /**
     * Leaves the detail flag unset, and Bundle.getBoolean returns false for a missing key, so this
     * factory always opens the live result mode.
     */
    public static TrainJuggleResultFragment newInstance(JuggleEntity juggleEntity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(TRAIN_JUGGLE_ENTITY, juggleEntity);

        TrainJuggleResultFragment fragment = new TrainJuggleResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static TrainJuggleResultFragment newInstance(JuggleEntity juggleEntity, boolean isDetail) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(TRAIN_IS_DETAIL, isDetail);
        bundle.putParcelable(TRAIN_JUGGLE_ENTITY, juggleEntity);

        TrainJuggleResultFragment fragment = new TrainJuggleResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train_juggle_result;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();

        mLimitDataLayout = mCacheView.findViewById(R.id.layout_juggle_data_limit_times);
        mLimitDataLayout.setVisibility(View.GONE);
        mResultContentLayout = mCacheView.findViewById(R.id.layout_result_content);
        mFreestyleDataLayout = mCacheView.findViewById(R.id.layout_juggle_data_freestyle);
        mFreestyleDataLayout.setVisibility(View.GONE);

        mResultProcessViewHelper = new ResultProcessViewHelper(mCacheView);
        mResultProcessViewHelper.setTypeNameTv(R.string.title_juggle_l);
        mResultGradeViewHelper = new ResultGradeViewHelper(mCacheView);
    }

    @Override
    protected void toSkin1Type() {
        super.toSkin1Type();
        mCacheView.findViewById(R.id.layout_train_result_root).setBackgroundResource(R.drawable.bg_main_activity);
        if (isShowDetail()) {
            mCloseBtnImg.setImageResource(R.mipmap.pf2_ic_back);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects the entity argument to be present; the helpers used below were created in
        // setupCacheViews.
        mJuggleEntity = getJuggleEntity();

        mResultProcessViewHelper.setTrainValue(mJuggleEntity.getTimes());
        mResultGradeViewHelper.setResultGrade(mJuggleEntity.getGradeLevel());

        // FREE uses the freestyle panel and every other type uses the limit-times panel, and
        // showDetailData branches the same way on the same helper.
        if (mJuggleEntity.getJuggleType() == JuggleEntity.JuggleType.FREE) {
            // 花式
            mFreestyleDataLayout.setVisibility(View.VISIBLE);
            mLimitDataLayout.setVisibility(View.GONE);
            mJuggleDataViewHelper = new JuggleDataViewHelper(mFreestyleDataLayout);
        } else {
            // 限时次数
            mFreestyleDataLayout.setVisibility(View.GONE);
            mLimitDataLayout.setVisibility(View.VISIBLE);
            mJuggleDataViewHelper = new JuggleDataViewHelper(mLimitDataLayout);
        }

        // Live mode waits for the count animation to end before filling the data panel, through
        // the listener registered here.
        if (!isShowDetail()) {
            mResultProcessViewHelper.setResultProcessViewHelperListener(mResultProcessViewHelperListener);

            // A screen recreated from saved state was saved when it was first created.
            if (savedInstanceState == null) {
                // saveAndCheckingPrefect sleeps and writes to the database, so it runs off the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        JuggleResultHelper.saveAndCheckingPrefect(getActivity(), mJuggleEntity);
                    }
                }).start();
            }
        } else {
            // 历史记录详情
            mResultProcessViewHelper.showNotAnim();
            mGradeLayout.setVisibility(View.VISIBLE);
            mBottomBtnListLayout.setVisibility(View.VISIBLE);
            // Detail mode replaces the title with the session's creation time.
            mTitleTv.setText(TimeUtil.formatByType(mJuggleEntity.createTime, "yyyy-MM-dd HH:mm"));
            mCloseBtnImg.setImageResource(R.mipmap.ic_back);
            mRetryTvBtn.setVisibility(View.GONE);
            showDetailData();
        }

        // Skin type 1 is applied after all the mode-specific setup so that its background and icon
        // changes win.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * 结果过程计数的信息
     */
    private ResultProcessViewHelper.ResultProcessViewHelperListener mResultProcessViewHelperListener
            = new ResultProcessViewHelper.ResultProcessViewHelperListener() {
        @Override
        public void onCountAddAnimEnd() {
            // The animation callback may fire on another thread or after the fragment has
            // detached, so the activity is null-checked and the panel is updated on the UI thread.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 设置详情信息
                        showDetailData();
                    }
                });
            }

        }
    };

    @Override
    public void onEnterAnimEnd() {
        super.onEnterAnimEnd();
        // Detail mode has no enter animation for the result background or grade, because those
        // views were already shown in onActivityCreated.
        if (!isShowDetail()) {
            mResultProcessViewHelper.showBackgroundAnim();
            showGradeEnterAnim();
        }
    }

    /**
     * Live mode uses the animated setters; detail mode fills the same panel statically.
     */
    protected void showDetailData() {

        if (!isShowDetail()) {
            if (mJuggleEntity.getJuggleType() == JuggleEntity.JuggleType.FREE) {
                // 花式
                mJuggleDataViewHelper.setFreestyleDataAndAnim(mJuggleEntity);

            } else {
                // 限时次数
                mJuggleDataViewHelper.setLimitDataAndAnim(mJuggleEntity);
            }
        } else {
            if (mJuggleEntity.getJuggleType() == JuggleEntity.JuggleType.FREE) {
                // 花式
                mJuggleDataViewHelper.setJuggleFreestyleData(mJuggleEntity);
            } else {
                // 限时次数
                mJuggleDataViewHelper.setJuggleLimitTimeData(mJuggleEntity);
            }
        }

    }

    public boolean isShowDetail() {
        // Returns false when there are no arguments or the key is absent.
        return getArguments() != null ? getArguments().getBoolean(TRAIN_IS_DETAIL) : false;
    }

    public JuggleEntity getJuggleEntity() {
        // Returns null when the fragment was created without arguments.
        return getArguments() != null ? (JuggleEntity) getArguments().getParcelable(TRAIN_JUGGLE_ENTITY) : null;
    }

    @Override
    protected View getShareContentView() {
        return mResultContentLayout;
    }

    @Override
    protected void onClickCloseBtnAction() {
        // A history detail is closed by finishing its activity. A live result returns to training
        // selection for the same juggle type, without hiding the top bar.
        if (isShowDetail()) {
            // finish history results information activity
            getActivity().finish();
        } else {
            // back to train select
            switchFragment(BaseTrainFragment.newInstance(0, mJuggleEntity.getJuggleType().getJuggleTypeIndex()), false);
        }
    }

    @Override
    protected void onClickRetryBtnAction() {
        // Retry starts a new session of the same type and hides the top bar.
        switchFragment(TrainJuggleFragment.newInstance(mJuggleEntity.getJuggleTypeIndex()), true);
    }

    @Override
    protected synchronized void shareFacebookAction() {
        super.shareFacebookAction();
        mShareHelper.shareToFb(0, mJuggleEntity.getId());
    }

    protected void switchFragment(Fragment fragment, boolean isTopHide) {
        // This does nothing unless the host is MainActivity.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (isTopHide) {
                mainActivity.switchContentHide(fragment, null);
            } else {
                mainActivity.switchContent(fragment, null);
            }
        }
    }
}
