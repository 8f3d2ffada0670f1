/*
 * Shows the result of one kick session from a KickEntity passed in the fragment arguments. It
 * shows either a fresh result with count-up animations or, when the detail flag is set, a static
 * record view. setupCacheViews finds the views and builds a two-page pager of arc views, then
 * onActivityCreated fills in speed, grade and both angle arcs from the entity. In fresh mode, the
 * end of the speed count animation triggers showDetailData to animate revolution and force, and a
 * background thread saves the kick and checks for a new record. Retry, and close in fresh mode,
 * swap fragments inside MainActivity, while close in detail mode finishes the activity.
 */
package cn.bravalin.insaits2.modules.home.module.kick.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.kick.KickArcLayoutView;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.kick.helper.KickResultHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultGradeViewHelper;
import cn.bravalin.insaits2.modules.home.ui.ResultProcessViewHelper;
import cn.bravalin.insaits2.modules.home.ui.TrainScoreItemLayout;
import cn.bravalin.insaits2.modules.home.ui.adapter.TrainsPageAdapter;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainResultFragment;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class TrainKickResultFragment extends BaseTrainResultFragment {

    /**
     * Root of the result content; getShareContentView hands it to the base class for sharing.
     */
    protected View mShareContentView;

    protected ResultProcessViewHelper mResultProcessViewHelper;

    protected TrainScoreItemLayout mTSLRevolution;
    protected TrainScoreItemLayout mTSLPower;
    protected RadioGroup mRgIndicator;
    protected ViewPager mViewPager;

    protected ResultGradeViewHelper mResultGradeViewHelper;

    /**
     * Page 0 of the pager, titled for height and drawing the vertical angle.
     */
    protected KickArcLayoutView mVerticalCv;
    /**
     * Page 1 of the pager; its title and stroke flag are chosen in onActivityCreated from the sign
     * and size of the horizontal angle.
     */
    protected KickArcLayoutView mHorizontalCv;

    /**
     * Argument keys shared by both newInstance overloads and by isShowDetail and getKickEntity.
     */
    private static String TRAIN_KICK_ENTITY = "kick_entity";
    private static String TRAIN_IS_DETAIL = "is_show_detail";

    /**
     * Loaded from the arguments in onActivityCreated, then read by showDetailData, the detail
     * title and Facebook sharing.
     */
    protected KickEntity mKickEntity;

    /**
     * Builds a fresh-result fragment; with no detail key in the arguments, Bundle.getBoolean makes
     * isShowDetail return false.
     */
    public static TrainKickResultFragment newInstance(KickEntity kickEntity) {
        Bundle args = new Bundle();
        args.putParcelable(TRAIN_KICK_ENTITY, kickEntity);
        TrainKickResultFragment fragment = new TrainKickResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing true shows the stored result without animations, hides retry and makes close finish
     * the activity.
     */
    public static TrainKickResultFragment newInstance(KickEntity kickEntity, boolean isDetail) {
        Bundle args = new Bundle();
        args.putBoolean(TRAIN_IS_DETAIL, isDetail);
        args.putParcelable(TRAIN_KICK_ENTITY, kickEntity);
        TrainKickResultFragment fragment = new TrainKickResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train_kick_result;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mShareContentView = mCacheView.findViewById(R.id.layout_result_content);
        mResultProcessViewHelper = new ResultProcessViewHelper(mCacheView);

        mTSLRevolution = mCacheView.findViewById(R.id.layout_kick_revolution_value);
        mTSLPower = mCacheView.findViewById(R.id.layout_kick_power_value);

        mRgIndicator = mCacheView.findViewById(R.id.indicator_kick_angle_page_index);
        mViewPager = mCacheView.findViewById(R.id.viewpager_kick_angle_content);

        mResultGradeViewHelper = new ResultGradeViewHelper(mCacheView);

        //实例化角度控件
        List<View> views = new ArrayList<>();
        // The order of the views list fixes the indicator mapping: radio child 0 marks the
        // vertical arc and child 1 the horizontal arc, through setIndicator.
        mVerticalCv = new KickArcLayoutView(getContext());
        mHorizontalCv = new KickArcLayoutView(getContext());
        // Only the vertical title is set here; the horizontal title depends on the angle and is
        // set in onActivityCreated.
        mVerticalCv.setTitleTv(R.string.title_Height);
        views.add(mVerticalCv);
        views.add(mHorizontalCv);
        TrainsPageAdapter trainsPageAdapter = new TrainsPageAdapter(views);
        mViewPager.setAdapter(trainsPageAdapter);
        //设置监听
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        // Checks the first radio button so the indicator matches page 0 before any page-change
        // event arrives.
        setIndicator(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mResultProcessViewHelper.setUnitNameTv(R.string.unit_speed_km_h);
        mResultProcessViewHelper.setTypeNameTv(R.string.title_kick_l);

        mKickEntity = getKickEntity();
        // Speed, grade and both arcs are filled only when the arguments held an entity.
        if (mKickEntity != null) {
            mResultProcessViewHelper.setTrainValue((int) mKickEntity.getSpeed());
            mResultGradeViewHelper.setResultGrade(mKickEntity.getStar());

            // Both arcs get the same length, 140 dp converted to pixels for the current screen.
            int strike = ScreenUtil.dip2px(getContext(), 140.0F);
            int verticalAngle = (int) mKickEntity.getVerticalAngle();
            mVerticalCv.setCurveData(strike, verticalAngle);

            // 水平角度：绝对值不超过15度视为居中，负值向左弯
            int horizontalAngle = (int) mKickEntity.getHorizontalAngle();
            if (horizontalAngle >= 0) {
                mHorizontalCv.setCurveStroke(false);
                if (horizontalAngle > 15) {
                    mHorizontalCv.setCurveData(strike, horizontalAngle);
                    mHorizontalCv.setTitleTv(R.string.title_curve_right);
                } else {
                    mHorizontalCv.setCurveData(strike, 0);
                    mHorizontalCv.setTitleTv(R.string.title_curve_middle);
                }
            } else {
                mHorizontalCv.setCurveStroke(true);
                if (Math.abs(horizontalAngle) > 15) {
                    // Negating gives a positive value in this branch (below -15), so the direction
                    // is carried only by setCurveStroke(true) and the title.
                    mHorizontalCv.setCurveData(strike, -horizontalAngle);
                    mHorizontalCv.setTitleTv(R.string.title_curve_left);
                } else {
                    mHorizontalCv.setCurveData(strike, 0);
                    mHorizontalCv.setTitleTv(R.string.title_curve_middle);
                }
            }
        }

        // 如果为非详情，则动画启动，如果为详情，则直接显示
        if (!isShowDetail()) {
            // 当计数动画结束时，开启转速、力量动画
            mResultProcessViewHelper.setResultProcessViewHelperListener(new ResultProcessViewHelper.ResultProcessViewHelperListener() {
                @Override
                public void onCountAddAnimEnd() {
                    // The Activity is null-checked because the fragment may already be detached
                    // when the animation ends. showDetailData goes through runOnUiThread so the
                    // score views are updated on the UI thread.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDetailData();
                            }
                        });
                    }
                }

            });

            // The save runs off the main thread because saveAndCheckingPrefect does database work
            // and sleeps 1.5 s. getActivity() is read on that thread and may already be null. A
            // screen recreated from saved state was saved when it was first created.
            if (savedInstanceState == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        KickResultHelper.saveAndCheckingPrefect(getActivity(), mKickEntity);
                    }
                }).start();
            }
        } else {
            // Detail mode hides retry, titles the screen with the stored creation time as
            // yyyy-MM-dd HH:mm, and turns close into a back arrow.
            mRetryTvBtn.setVisibility(View.GONE);
            mTitleTv.setText(TimeUtil.formatByType(mKickEntity.createTime, "yyyy-MM-dd HH:mm"));
            mCloseBtnImg.setImageResource(R.mipmap.ic_back);

            // Values, grade layout and bottom buttons appear at once, because onEnterAnimEnd runs
            // its animations only for a fresh result.
            mResultProcessViewHelper.showNotAnim();
            showDetailData();

            mGradeLayout.setVisibility(View.VISIBLE);

            mBottomBtnListLayout.setVisibility(View.VISIBLE);

            mVerticalCv.isHideAnim(true);
            mHorizontalCv.isHideAnim(true);
        }

        // Runs after the detail setup so that the skin's back icon set in toSkin1Type replaces the
        // ic_back set above.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    @Override
    protected void toSkin1Type() {
        super.toSkin1Type();
        mCacheView.findViewById(R.id.layout_kick_result_root).setBackgroundResource(R.drawable.bg_main_activity);
        // Only detail mode swaps the button image here.
        if (isShowDetail()) {
            mCloseBtnImg.setImageResource(R.mipmap.pf2_ic_back);
        }

    }

    @Override
    public void onEnterAnimEnd() {
        super.onEnterAnimEnd();
        // The background and grade entrance animations play only for a fresh result; detail mode
        // already made those views visible.
        if (!isShowDetail()) {
            mResultProcessViewHelper.showBackgroundAnim();
            showGradeEnterAnim();
        }
    }

    /**
     * Keeps the radio indicator in step with the pager; only page selection is handled.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setIndicator(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    private ResultProcessViewHelper.ResultProcessViewHelperListener mResultProcessViewHelperListener = new ResultProcessViewHelper.ResultProcessViewHelperListener() {
        @Override
        public void onCountAddAnimEnd() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDetailData();
                    }
                });
            }
        }

    };

    /**
     * Switches both score items to float display, then animates revolution and force in fresh mode
     * or sets them directly in detail mode. Reached from the count-animation listener or directly
     * in onActivityCreated.
     */
    public void showDetailData() {

        mTSLRevolution.setFloat(true);
        mTSLPower.setFloat(true);

        if (!isShowDetail()) {
            mTSLRevolution.setScoreValueAnim(mKickEntity.getRevolution());

            mTSLPower.setScoreValueAnim(mKickEntity.getForce());
        } else {
            mTSLRevolution.setScoreValue(mKickEntity.getRevolution());
            mTSLPower.setScoreValue(mKickEntity.getForce());
        }


    }

    /**
     * Returns false when there are no arguments or no detail flag.
     */
    public boolean isShowDetail() {
        return getArguments() != null ? getArguments().getBoolean(TRAIN_IS_DETAIL) : false;
    }

    /**
     * Returns null when there are no arguments or no entity under the key.
     */
    public KickEntity getKickEntity() {
        return getArguments() != null ? (KickEntity) getArguments().getParcelable(TRAIN_KICK_ENTITY) : null;
    }

    @Override
    protected View getShareContentView() {
        return mShareContentView;
    }

    @Override
    protected void onClickCloseBtnAction() {
        // In detail mode close finishes the hosting activity; otherwise this fragment is replaced
        // in MainActivity by BaseTrainFragment.newInstance(1) through switchContent.
        if (isShowDetail()) {
            getActivity().finish();
        } else {
            switchFragment(BaseTrainFragment.newInstance(1), false);
        }
    }

    @Override
    protected void onClickRetryBtnAction() {
        // Retry opens a new kick training fragment with isTopHide true, so it goes through
        // switchContentHide.
        switchFragment(TrainKickFragment.newInstance(), true);
    }

    @Override
    protected synchronized void shareFacebookAction() {
        super.shareFacebookAction();
        // Shares by the kick's id, so mKickEntity must have been loaded in onActivityCreated.
        mShareHelper.shareToFb(1, mKickEntity.getId());
    }

    protected void switchFragment(Fragment targetFragment, boolean isTopHide) {
        // Does nothing when the fragment is detached or its host is not MainActivity; isTopHide
        // picks switchContentHide over switchContent.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity baseActivity = (MainActivity) getActivity();
            if (isTopHide) {
                baseActivity.switchContentHide(targetFragment, null);
            } else {
                baseActivity.switchContent(targetFragment, null);
            }
        }
    }

    private void setIndicator(int postion) {
        // Positions outside the radio group's children are ignored, leaving the current check in
        // place.
        if (postion >= 0 && postion < mRgIndicator.getChildCount()) {
            mRgIndicator.check(mRgIndicator.getChildAt(postion).getId());
        }
    }
}
