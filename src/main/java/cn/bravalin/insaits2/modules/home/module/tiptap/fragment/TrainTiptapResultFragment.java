/*
 * Shows the outcome of one tip-tap training session, built from a TiptapEntity passed in the
 * fragment arguments. In live mode (no detail flag), the tap count animates first and its listener
 * then animates time and frequency. The entry animation adds the background and grade effects, and
 * a first creation also stores the result on a worker thread. In detail mode every value is set at
 * once, retry is hidden, the title shows the session's creation time and close finishes the
 * activity. Moving to another fragment only happens when the host is MainActivity.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.helper.TiptapResultHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultGradeViewHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultProcessViewHelper;
import cn.bravalin.insaits2.modules.home.ui.TrainScoreItemLayout;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainResultFragment;
import cn.bravalin.insaits2.utils.TimeUtil;

public class TrainTiptapResultFragment extends BaseTrainResultFragment {
    protected ResultGradeViewHelper mResultGradeViewHelper;
    protected TrainScoreItemLayout mFrequencyTSLayout;
    protected TrainScoreItemLayout mTimeTSLayout;
    protected ResultProcessViewHelper mResultProcessViewHelper;
    protected TiptapEntity mTiptapEntity;
    protected View mShareContentView;

    /**
     * Argument keys; a missing detail flag reads as false, so the one-argument newInstance opens
     * live mode.
     */
    private static String TRAIN_IS_DETAIL = "is_show_detail";
    private static String TRAIN_ENTITY = "train_entity";

    public TrainTiptapResultFragment() {
    }

    public static TrainTiptapResultFragment newInstance(TiptapEntity trainEntity) {
        Bundle args = new Bundle();
        args.putParcelable(TRAIN_ENTITY, trainEntity);
        TrainTiptapResultFragment fragment = new TrainTiptapResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing isDetail true opens a read-only review of the given session instead of the live
     * result flow.
     */
    public static TrainTiptapResultFragment newInstance(TiptapEntity trainEntity, boolean isDetail) {
        Bundle args = new Bundle();
        args.putBoolean(TRAIN_IS_DETAIL, isDetail);
        args.putParcelable(TRAIN_ENTITY, trainEntity);
        TrainTiptapResultFragment fragment = new TrainTiptapResultFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train_pullback_result;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        // Returned by getShareContentView as the content to share.
        mShareContentView = mCacheView.findViewById(R.id.layout_result_content);
        mResultProcessViewHelper = new ResultProcessViewHelper(mCacheView);
        mTimeTSLayout = mCacheView.findViewById(R.id.layout_juggle_result_time);
        mFrequencyTSLayout = mCacheView.findViewById(R.id.layout_juggle_result_frequency);
        // Frequency is decoded in tenths (see TiptapHelper.getFloat1byte), so this layout is
        // switched to float display while the time layout keeps the default.
        mFrequencyTSLayout.setFloat(true);

        mResultGradeViewHelper = new ResultGradeViewHelper(mCacheView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Precondition: the arguments must carry the entity put by newInstance, because
        // getTrainEntity returns null otherwise and the calls below dereference it.
        mTiptapEntity = getTrainEntity();
        mResultProcessViewHelper.setTypeNameTv(R.string.title_tip_tap_l);
        mResultProcessViewHelper.setTrainValue(mTiptapEntity.getTimes());
        mResultGradeViewHelper.setResultGrade(mTiptapEntity.getStar());

        if (!isShowDetail()) {
            // Live mode defers time and frequency until the count-up animation ends, so the
            // figures appear one after another.
            mResultProcessViewHelper.setResultProcessViewHelperListener(new ResultProcessViewHelper.ResultProcessViewHelperListener() {
                @Override
                public void onCountAddAnimEnd() {
                    showDetailData();
                }
            });

            // Saving runs off the main thread because saveAndCheckingPrefect queries the database
            // and sleeps 1.5 seconds before it may show the record view. A screen recreated from
            // saved state was saved when it was first created.
            if (savedInstanceState == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TiptapResultHelper.saveAndCheckingPrefect(getActivity(), mTiptapEntity);
                    }
                }).start();
            }
        } else {
            // Detail mode: no retry for a stored session, and the title becomes its creation time
            // formatted as year-month-day hours:minutes.
            mRetryTvBtn.setVisibility(View.GONE);

            mTitleTv.setText(TimeUtil.formatByType(mTiptapEntity.createTime, "yyyy-MM-dd HH:mm"));
            mCloseBtnImg.setImageResource(R.mipmap.ic_back);
            mResultProcessViewHelper.showNotAnim();

            showDetailData();

            // Made visible directly, because onEnterAnimEnd plays no entry animation in detail
            // mode.
            mGradeLayout.setVisibility(View.VISIBLE);
            mBottomBtnListLayout.setVisibility(View.VISIBLE);
        }

         /* 切换皮肤 */
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    @Override
    protected void toSkin1Type() {
        super.toSkin1Type();
        mCacheView.findViewById(R.id.layout_train_result_content).setBackgroundResource(R.drawable.bg_main_activity);
        // Only detail mode shows a back arrow, so only then is the skinned variant applied.
        if (isShowDetail()) {
            mCloseBtnImg.setImageResource(R.mipmap.pf2_ic_back);
        }
    }

    @Override
    public void onEnterAnimEnd() {
        super.onEnterAnimEnd();
        // Detail mode already showed everything without animation through showNotAnim and
        // showDetailData.
        if (!isShowDetail()) {
            mResultProcessViewHelper.showBackgroundAnim();
            showGradeEnterAnim();
        }
    }

    /**
     * Reached from the count animation listener in live mode and directly in detail mode; the
     * branch picks animated or immediate values to match.
     */
    public void showDetailData() {
        if (!isShowDetail()) {
            mTimeTSLayout.setScoreValueAnim(mTiptapEntity.getDurationTime());
            mFrequencyTSLayout.setScoreValueAnim(mTiptapEntity.getFrequency());
        } else {
            mTimeTSLayout.setScoreValue(mTiptapEntity.getDurationTime());
            mFrequencyTSLayout.setScoreValue(mTiptapEntity.getFrequency());
        }
    }

    @Override
    protected void onClickCloseBtnAction() {
        // In detail mode closing ends the hosting activity; in live mode it returns to the tip-tap
        // training screen for the same tip-tap type.
        if (isShowDetail()) {
            getActivity().finish();
        } else {
            switchFragment(BaseTrainFragment.newInstance(Constant.TRAIN_TYPE_TIP_TAP, mTiptapEntity.getTiptapType().getType()), false);
        }
    }

    @Override
    protected void onClickRetryBtnAction() {
        // Retry opens a new tip-tap session of the same type, with isTopHide true so MainActivity
        // uses switchContentHide.
        switchFragment(TrainTiptapFragment.newInstance(mTiptapEntity.getTiptapType().getType()), true);
    }

    @Override
    public View getShareContentView() {
        return mShareContentView;
    }

    @Override
    protected synchronized void shareFacebookAction() {
        super.shareFacebookAction();
        // Shares by training type and this session's id after the base class's own share step.
        mShareHelper.shareToFb(Constant.TRAIN_TYPE_TIP_TAP, mTiptapEntity.getId());
    }

    public boolean isShowDetail() {
        // False when there are no arguments or the flag was never put.
        return getArguments() != null ? getArguments().getBoolean(TRAIN_IS_DETAIL) : false;
    }

    protected TiptapEntity getTrainEntity() {
        return getArguments() != null ? (TiptapEntity) getArguments().getParcelable(TRAIN_ENTITY) : null;
    }

    protected void switchFragment(Fragment nextFragment, boolean isTopHide) {
        // Does nothing when detached or hosted by any other activity.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            if (isTopHide) {
                ma.switchContentHide(nextFragment, null);
            } else {
                ma.switchContent(nextFragment, null);
            }
        }
    }

}
