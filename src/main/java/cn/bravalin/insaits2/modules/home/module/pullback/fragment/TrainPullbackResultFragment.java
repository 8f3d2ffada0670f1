/*
 * Shows the outcome of one pullback session from a PullbackEntity in the arguments, in two modes
 * set by the is_show_detail flag. Right after training, it plays entry animations and fills in
 * time and frequency once the count animation ends. In that mode it also saves the record off the
 * UI thread. As a detail view of a stored record, it shows every value at once, titled with the
 * record's creation time and without the retry button. Close and retry either finish the activity
 * or switch MainActivity's content back to the training screens.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.helper.PullbackResultHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultGradeViewHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultProcessViewHelper;
import cn.bravalin.insaits2.modules.home.ui.TrainScoreItemLayout;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainResultFragment;
import cn.bravalin.insaits2.utils.TimeUtil;

public class TrainPullbackResultFragment extends BaseTrainResultFragment {
    protected PullbackEntity mPullbackEntity;

    /**
     * TRAIN_IS_DETAIL reads as false when absent, so the one-argument newInstance gives the
     * just-trained mode.
     */
    private static String TRAIN_ENTITY = "train_entity";
    private static String TRAIN_IS_DETAIL = "is_show_detail";

    protected ResultProcessViewHelper 		mResultProcessViewHelper;
    protected TrainScoreItemLayout 			mTimeTSLayout;
    protected TrainScoreItemLayout 			mFrequencyTSLayout;
    protected View 							mShareContentView;


    /**
     * Just-trained mode: animations, then a save of the record.
     */
    public static TrainPullbackResultFragment newInstance(PullbackEntity entity) {
        Bundle 			args = new Bundle();
        args.putParcelable(TRAIN_ENTITY, entity);
        TrainPullbackResultFragment fragment = new TrainPullbackResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With isDetail true it opens a stored record: no animations, no save, a back icon in place of
     * close.
     */
    public static TrainPullbackResultFragment newInstance(PullbackEntity entity, boolean isDetail) {
        Bundle 			args = new Bundle();
        args.putBoolean(TRAIN_IS_DETAIL, isDetail);
        args.putParcelable(TRAIN_ENTITY, entity);
        TrainPullbackResultFragment fragment = new TrainPullbackResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train_pullback_result;
    }

    protected ResultGradeViewHelper 			mResultGradeViewHelper;

    /**
     * Only the frequency item is put in float mode; the time item keeps its default.
     */
    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mShareContentView = mCacheView.findViewById(R.id.layout_result_content);
        mResultProcessViewHelper = new ResultProcessViewHelper(mCacheView);
        mTimeTSLayout = mCacheView.findViewById(R.id.layout_juggle_result_time);
        mFrequencyTSLayout = mCacheView.findViewById(R.id.layout_juggle_result_frequency);
        mFrequencyTSLayout.setFloat(true);
        mResultGradeViewHelper = new ResultGradeViewHelper(mCacheView);
    }

    /**
     * Requires a PullbackEntity in the arguments. It fills the type name, count and grade common
     * to both modes, then branches. Detail mode sets the values directly and shows the grade and
     * bottom buttons. The just-trained mode waits for onCountAddAnimEnd before filling time and
     * frequency. The skin check runs last so that toSkin1Type can replace the back icon set above.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPullbackEntity = getTrainEntity();
        mResultProcessViewHelper.setTypeNameTv(R.string.title_pull_back_l);
        mResultProcessViewHelper.setTrainValue(mPullbackEntity.getTimes());

        mResultGradeViewHelper.setResultGrade(mPullbackEntity.getStar());

        if ( isShowDetail( )) {

            mRetryTvBtn.setVisibility(View.GONE);
            mTitleTv.setText(TimeUtil.formatByType(mPullbackEntity.createTime, "yyyy-MM-dd HH:mm"));
            mCloseBtnImg.setImageResource(R.mipmap.ic_back);
            mResultProcessViewHelper.showNotAnim();
            showDetailData();
            mGradeLayout.setVisibility(View.VISIBLE);
            mBottomBtnListLayout.setVisibility(View.VISIBLE);
        } else {
            mResultProcessViewHelper.setResultProcessViewHelperListener(new ResultProcessViewHelper.ResultProcessViewHelperListener() {
                @Override
                public void onCountAddAnimEnd() {
                    showDetailData();
                }
            });

            // Saving runs off the UI thread and uses getActivity() as it is at that moment. A screen
            // recreated from saved state was saved when it was first created.
            if (savedInstanceState == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PullbackResultHelper.saveAndCheckingPrefect(getActivity(), mPullbackEntity );
                    }
                }).start();
            }
        }
        if ( BaseApp.getInstance().getSkinType() == 1 ) {
            toSkin1Type();
        }
    }

    @Override
    protected void toSkin1Type() {
        super.toSkin1Type();
        mCacheView.findViewById(R.id.layout_train_result_content).setBackgroundResource(R.drawable.bg_main_activity);
        if ( isShowDetail( ) ) {
            mCloseBtnImg.setImageResource(R.mipmap.pf2_ic_back);
        }
    }


    @Override
    public void onEnterAnimEnd() {
        super.onEnterAnimEnd();
        if ( !isShowDetail()) {
            mResultProcessViewHelper.showBackgroundAnim();
            showGradeEnterAnim();
        }
    }

    /**
     * The just-trained mode animates the values; detail mode sets them directly.
     */
    public void showDetailData() {
        if ( ! isShowDetail()) {
            mTimeTSLayout.setScoreValueAnim(mPullbackEntity.getDurationTime());
            mFrequencyTSLayout.setScoreValueAnim(mPullbackEntity.getFrequency());
        } else {
            mTimeTSLayout.setScoreValue(mPullbackEntity.getDurationTime());
            mFrequencyTSLayout.setScoreValue(mPullbackEntity.getFrequency());
        }

    }

    @Override
    protected void onClickCloseBtnAction() {
        if ( isShowDetail() ) {
            getActivity().finish();
        } else {
            switchFragment(BaseTrainFragment.newInstance(Constant.TRAIN_TYPE_PULL_BACK, mPullbackEntity.getPullbackType().getType()), false);
        }

    }

    @Override
    protected void onClickRetryBtnAction() {
        switchFragment(TrainPullbackFragment.newInstance(mPullbackEntity.getPullbackType().getType()), true);
    }

    @Override
    public View getShareContentView() {
        return mShareContentView;
    }

    @Override
    protected synchronized void shareFacebookAction() {
        super.shareFacebookAction();
        mShareHelper.shareToFb(Constant.TRAIN_TYPE_PULL_BACK, mPullbackEntity.getId());
    }


    /**
     * Returns false without arguments or without the key.
     */
    public boolean isShowDetail() {
        return getArguments() != null? getArguments().getBoolean(TRAIN_IS_DETAIL) : false;
    }

    /**
     * Returns null without arguments.
     */
    protected PullbackEntity getTrainEntity() {
        return getArguments() != null? (PullbackEntity) getArguments().getParcelable(TRAIN_ENTITY) : null;
    }

    /**
     * Does nothing unless the host is MainActivity. isTopHide picks switchContentHide over
     * switchContent.
     */
    protected void switchFragment(Fragment fragment, boolean isTopHide) {
        if ( getActivity() != null && getActivity() instanceof MainActivity ) {
            MainActivity 		mainActivity = (MainActivity) getActivity();
            if ( isTopHide ) {
                mainActivity.switchContentHide(fragment, null);
            } else {
                mainActivity.switchContent(fragment, null);
            }
        }
    }

}
