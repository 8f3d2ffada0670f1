/*
 * Shows a swipeable pager of four training pages, each with its own top view, plus a start button
 * and a best-score panel for the page on screen. The arguments pick the first page and its
 * sub-mode, and initData moves the pager there. Page swipes, and mode taps in the juggle, tip-tap
 * and pull-back top views, update the selected model fields and ask BaseTrainHelper for that
 * page's best value. The helper's callback is posted to the UI thread and shows a result only if
 * its type and model still match what is on screen. The start button either sends the user to BLE
 * connection, which resumes through onActivityResult, or builds the matching training fragment and
 * hands it to MainActivity.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.helper.BaseTrainHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.TrainJuggleTopView;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleFragment;
import cn.bravalin.insaits2.modules.home.module.kick.TrainKickTopView;
import cn.bravalin.insaits2.modules.home.module.kick.fragment.TrainKickFragment;
import cn.bravalin.insaits2.modules.home.module.pullback.TrainPullbackTopView;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.fragment.TrainPullbackFragment;
import cn.bravalin.insaits2.modules.home.module.tiptap.TrainTiptapTopView;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.fragment.TrainTiptapFragment;
import cn.bravalin.insaits2.modules.home.ui.adapter.TrainsPageAdapter;
import cn.bravalin.insaits2.utils.player.TouchSoundPlayer;
import cn.bravalin.insaits2.view.RippleLayout;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;
import cn.bravalin.wicore.ble.core.BLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * Built through the newInstance factories so the arguments carry the page index and an optional
 * child type; with no arguments both getters fall back to 0.
 */
public class BaseTrainFragment extends BaseFragment {
    /**
     * Bundle keys shared by the factories and by getTrainType and getChildType; if they disagreed,
     * the getters would silently read 0.
     */
    private static String TRAIN_TYPE_INDEX = "type_index";
    private static String TRAIN_CHILD_TYPE = "child_type";
    private ViewPager mViewPager;
    private RadioGroup mRgIndicator;
    private RippleLayout mRippleLayout;
    private View mStartBtnLayout;
    private View mStartBtn;

    /**
     * Position of the page on screen, set in initData from the arguments and in onPageSelected on
     * swipes, and sent as the type of each best-value request.
     */
    private int mCurrentPageIndex;
    /**
     * The top views are built in code and kept so the start button can read each one's selected
     * sub-type when it builds a training fragment.
     */
    private TrainJuggleTopView mTrainJuggleTopView;
    private TrainKickTopView mTrainKickTopView;
    private TrainTiptapTopView mTrainTiptapTopView;
    private TrainPullbackTopView mTrainPullbackTopView;

    /**
     * Best-value panel views, filled by the helper callback and restyled in toSkin1Type.
     */
    protected View mBestValueLayout;
    protected MyriadProRegularTextView mBestTitleTv;
    protected MyriadProBoldTextView mBestValueTv;
    protected MyriadProRegularTextView mBestValueUnitTv;


    /**
     * Created in onActivityCreated; the page listener and the three mode listeners call it, so
     * they rely on that having run first.
     */
    protected BaseTrainHelper mBaseTrainHelper;
    /** 选中的颠球模式 */
    protected JuggleEntity.JuggleType mCurrentJuggleModel = JuggleEntity.JuggleType.HALF;
    /** 选中的点踢模式 */
    protected TiptapEntity.TiptapType mCurrentTiptapModel = TiptapEntity.TiptapType.HALF;
    /** 选中的回勾模式 */
    protected PullbackEntity.PullbackType mCurrentPullbackModel = PullbackEntity.PullbackType.HALF;

    /**
     * No child type is stored here, so getChildType reads 0 and a juggle, tip-tap or pull-back
     * page gets setCurrentType(0).
     */
    public static BaseTrainFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(TRAIN_TYPE_INDEX, type);

        BaseTrainFragment fragment = new BaseTrainFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * childType is applied only when type is juggle, tip-tap or pull-back; for kick, initData
     * ignores it.
     */
    public static BaseTrainFragment newInstance(int type, int childType) {
        Bundle bundle = new Bundle();
        bundle.putInt(TRAIN_TYPE_INDEX, type);
        bundle.putInt(TRAIN_CHILD_TYPE, childType);

        BaseTrainFragment fragment = new BaseTrainFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train_detail;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();

        // The order views are added in sets the page positions: juggle 0, kick 1, tip-tap 2,
        // pull-back 3. Every switch in this class compares those positions with the
        // Constant.TRAIN_TYPE_* values, so the order has to agree with them.
        mViewPager = mCacheView.findViewById(R.id.viewpage_content);
        List<View> views = new ArrayList<>();

        mTrainJuggleTopView = new TrainJuggleTopView(getActivity());
        mTrainJuggleTopView.setTrainJuggleTopViewListener(mTrainJuggleTopViewListener);
        views.add(mTrainJuggleTopView);

        // The kick view gets no selection listener; the kick page keeps no model field and asks
        // for its best with a null model.
        mTrainKickTopView = new TrainKickTopView(getActivity());
        views.add(mTrainKickTopView);

        mTrainTiptapTopView = new TrainTiptapTopView(getActivity());
        mTrainTiptapTopView.setTrainTiptapTopViewListener(mTrainTiptapTopViewListener);
        views.add(mTrainTiptapTopView);

        mTrainPullbackTopView = new TrainPullbackTopView(getActivity());
        mTrainPullbackTopView.setTrainPullbackTopViewListener(mTrainPullbackTopViewListener);
        views.add(mTrainPullbackTopView);

        TrainsPageAdapter trainsPageAdapter = new TrainsPageAdapter(views);
        mViewPager.setAdapter(trainsPageAdapter);

        mRippleLayout = mCacheView.findViewById(R.id.ripplelayout_train_main);
        mRgIndicator = mCacheView.findViewById(R.id.indicator_train_type);
        mStartBtnLayout = mCacheView.findViewById(R.id.layout_start_button);
        mStartBtn = mCacheView.findViewById(R.id.img_start_btn);
        mBestValueLayout = mCacheView.findViewById(R.id.layout_bottom);

        mBestTitleTv = mCacheView.findViewById(R.id.tv_tran_best_titile);
        mBestValueTv = mCacheView.findViewById(R.id.tv_tran_best_value);
        mBestValueUnitTv = mCacheView.findViewById(R.id.tv_tran_best_unit);

        // Restyling runs only after every view above is found, because toSkin1Type touches the
        // indicator, the top views, the start button and the best panel.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * Swaps the indicator buttons' backgrounds, has each top view restyle itself, and changes the
     * start button and best panel fonts and colors; every field it uses must already be set.
     */
    protected void toSkin1Type() {
        mRgIndicator.getChildCount();
        // Each indicator child is cast to RadioButton, so any other child type in the group would
        // throw here.
        for (int i = 0; i < mRgIndicator.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) mRgIndicator.getChildAt(i);
            radioButton.setBackgroundResource(R.drawable.sl_rdobtn_guide_white_page);
        }
        mTrainJuggleTopView.toSkin1Type();
        mTrainKickTopView.toSkin1Type();
        mTrainPullbackTopView.toSkin1Type();
        mTrainTiptapTopView.toSkin1Type();

        mStartBtn.setBackgroundResource(R.drawable.bg_circle_gradient_47b8e4);
        MyriadProBoldTextView startBtnTitleTv = mCacheView.findViewById(R.id.tv_start_btn_title);
        startBtnTitleTv.toNorwesterReqular();

        mBestTitleTv.toNorwesterReqular();
        mBestTitleTv.setTextColor(getResources().getColor(R.color.white));
        mBestValueTv.toNorwesterReqular();
        mBestValueTv.setTextColor(getResources().getColor(R.color.yellow_FFF800));
        mBestValueUnitTv.toAriaNarrow();
        mBestValueUnitTv.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The entry animations start before the helper exists; the start button's ripple begins
        // only when its slide-in ends.
        showStartBtnEnterAnim();
        showBestEnterAnim();
        // The helper and its callback are in place before initData registers the page listener,
        // whose handler calls the helper.
        mBaseTrainHelper = new BaseTrainHelper();
        mBaseTrainHelper.setBaseTrainHelperCallback(mBaseTrainHelperCallback);

        initData();
        // This first request runs after initData has set the page index from the arguments, so
        // the page shown asks for its own best; the modes' default model is passed, and the
        // answer's type and model decide whether it is shown.
        mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentJuggleModel.toString());
        TouchSoundPlayer.getInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the connect request from the start button is handled. On success the fragment for
        // the page now showing is built and started from mStartBtn, as a direct click would; on
        // any other result nothing happens and the button stays enabled, since it is disabled only
        // on the connected path.
        switch (requestCode) {
            case Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Fragment fragment = getCurrentTrainTypeFragment();
                    if (fragment != null) {
                        switchFragment(fragment, mStartBtn);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onClickKeyBack() {
        return false;
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The index is updated before the request is sent, so the callback's stale-result
            // check already compares against the new page.
            mCurrentPageIndex = position;
            setIndicator(mCurrentPageIndex);

            switch (mCurrentPageIndex) {
                case Constant.TRAIN_TYPE_JUGGLE:
                    mTrainJuggleTopView.getCurrentType();
                    mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentJuggleModel.toString());
                    break;
                case Constant.TRAIN_TYPE_KICK:
                    // Kick sends a null model; the callback shows kick results without a model
                    // check and adds the km/h unit.
                    mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, null);
                    break;
                case Constant.TRAIN_TYPE_TIP_TAP:
                    mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentTiptapModel.toString());
                    break;
                case Constant.TRAIN_TYPE_PULL_BACK:
                    mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentPullbackModel.toString());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void initData() {
        // setCurrentItem runs before the page listener is added below, so this first move does not
        // reach onPageSelected, and the first best request is sent from onActivityCreated instead.
        mCurrentPageIndex = getTrainType();
        mViewPager.setCurrentItem(mCurrentPageIndex);
        switch (mCurrentPageIndex) {
            case Constant.TRAIN_TYPE_JUGGLE:
                // The child type from the arguments preselects the sub-mode, but only on the three
                // pages that have one.
                mTrainJuggleTopView.setCurrentType(getChildType());
                break;
            case Constant.TRAIN_TYPE_TIP_TAP:
                mTrainTiptapTopView.setCurrentType(getChildType());
                break;
            case Constant.TRAIN_TYPE_PULL_BACK:
                mTrainPullbackTopView.setCurrentType(getChildType());
                break;
            default:
                break;
        }
        // Set here directly because onPageSelected, which normally keeps the indicator in step, is
        // not yet registered.
        setIndicator(mCurrentPageIndex);

        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sound plays on every tap, connected or not.
                TouchSoundPlayer.getInstance().playBtnClickSound();

                // Without a BLE connection the user is sent to connect, and onActivityResult
                // finishes the start under the same request code.
                if (!BLEService.getInstance().getBleManager().isConnected()) {
                    BleConnectActivity.redirectToTrain(getActivity(), Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);
                } else {
                    // The button is disabled before switching so repeated taps cannot start the
                    // training twice; nothing in this class enables it again.
                    mStartBtn.setEnabled(false);
                    Fragment fragment = getCurrentTrainTypeFragment();
                    if (fragment != null) {
                        switchFragment(fragment, v);
                    }
                }
            }
        });
    }

    /**
     * Fades in while sliding up from two of its own heights below, both over 200 ms; the
     * AnimationSet runs the two together with one shared interpolator.
     */
    protected void showStartBtnEnterAnim() {
        mStartBtnLayout.clearAnimation();
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(200);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The ripple starts only after the slide-in has finished, so it does not play
                // around a moving button.
                mRippleLayout.startRippleAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mStartBtnLayout.startAnimation(animationSet);
    }

    /**
     * Same fade and slide as the start button, but from one own height below and with no end
     * listener.
     */
    protected void showBestEnterAnim() {
        mBestValueLayout.clearAnimation();
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(200);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        mBestValueLayout.startAnimation(animationSet);
    }

    /**
     * Reads the pager's current item rather than mCurrentPageIndex; the two agree once
     * onPageSelected has run. For a position matching no case it returns null, and both callers
     * then skip the switch. The juggle, tip-tap and pull-back fragments each get the sub-type
     * selected in their top view at the moment of the call.
     */
    protected Fragment getCurrentTrainTypeFragment() {
        Fragment fragment = null;
        switch (mViewPager.getCurrentItem()) {
            case Constant.TRAIN_TYPE_JUGGLE:
                fragment = TrainJuggleFragment.newInstance(mTrainJuggleTopView.getCurrentType());
                break;
            case Constant.TRAIN_TYPE_KICK:
                fragment = TrainKickFragment.newInstance();
                break;
            case Constant.TRAIN_TYPE_TIP_TAP:
                fragment = TrainTiptapFragment.newInstance(mTrainTiptapTopView.getCurrentType());
                break;
            case Constant.TRAIN_TYPE_PULL_BACK:
                fragment = TrainPullbackFragment.newInstance(mTrainPullbackTopView.getCurrentType());
                break;
        }
        return fragment;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so having no arguments and having no key both
     * give page 0.
     */
    protected int getTrainType() {
        return getArguments() != null ? getArguments().getInt(TRAIN_TYPE_INDEX) : 0;
    }

    protected int getChildType() {
        return getArguments() != null ? getArguments().getInt(TRAIN_CHILD_TYPE) : 0;
    }

    /**
     * Does nothing when the fragment is detached or hosted by an activity other than MainActivity;
     * otherwise MainActivity receives the fragment and the view that triggered the start.
     */
    private void switchFragment(Fragment fragment, View view) {
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchStartTrain(fragment, view);
    }

    /**
     * Positions outside the group's children are ignored, so a bad type argument leaves the
     * indicator as it was; e.g. position 4 with four buttons checks nothing.
     */
    private void setIndicator(int postion) {
        if (postion >= 0 && postion < mRgIndicator.getChildCount()) {
            mRgIndicator.check(mRgIndicator.getChildAt(postion).getId());
        }
    }

    /** 最佳成绩回调 */
    private BaseTrainHelper.BaseTrainHelperCallback mBaseTrainHelperCallback = new BaseTrainHelper.BaseTrainHelperCallback() {
        @Override
        public void onResponseBestPerformance(final int bestValue, final int type, final String model) {
            // getActivity is null once the fragment is detached, and then the result is dropped.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An answer for a page the user has since left is dropped, so another
                        // training's best value is never shown.
                        if (type != mCurrentPageIndex) {
                            return;
                        }
                        // The unit is hidden before every shown result and made visible again only
                        // for kick, so moving from kick to another page clears the km/h unit.
                        mBestValueUnitTv.setVisibility(View.GONE);
                        switch (type) {
                            case Constant.TRAIN_TYPE_JUGGLE:
                                // A result for a model the user has since moved away from is
                                // ignored, e.g. an answer for HALF arriving after another juggle
                                // mode was picked.
                                if (mCurrentJuggleModel.toString().equals(model)) {
                                    mBestValueTv.setText(String.valueOf(bestValue));
                                }
                                break;
                            case Constant.TRAIN_TYPE_KICK:
                                mBestValueTv.setText(String.valueOf(bestValue));
                                mBestValueUnitTv.setText(R.string.unit_speed_km_h);
                                mBestValueUnitTv.setVisibility(View.VISIBLE);
                                break;
                            case Constant.TRAIN_TYPE_TIP_TAP:
                                if (mCurrentTiptapModel.toString().equals(model)) {
                                    mBestValueTv.setText(String.valueOf(bestValue));
                                }
                                break;
                            case Constant.TRAIN_TYPE_PULL_BACK:
                                if (mCurrentPullbackModel.toString().equals(model)) {
                                    mBestValueTv.setText(String.valueOf(bestValue));
                                }
                                break;
                        }
                    }
                });
            }
        }
    };

    /**
     * Each mode listener stores the chosen model even while its page is off screen, so a later
     * swipe back requests the right model; it asks for the best right away only when its own page
     * is showing.
     */
    protected TrainJuggleTopView.TrainJuggleTopViewListener mTrainJuggleTopViewListener = new TrainJuggleTopView.TrainJuggleTopViewListener() {
        @Override
        public void onClickSelectType(int index) {
            // getByIndex turns the tapped index into the juggle enum value that is sent, as a
            // string, with the request and compared in the callback.
            mCurrentJuggleModel = JuggleEntity.JuggleType.getByIndex(index);
            if (mCurrentPageIndex == Constant.TRAIN_TYPE_JUGGLE) {
                mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentJuggleModel.toString());
            }
        }
    };

    private TrainTiptapTopView.TrainTiptapTopViewListener mTrainTiptapTopViewListener = new TrainTiptapTopView.TrainTiptapTopViewListener() {
        @Override
        public void onClickSelectType(int index) {
            // Same as the juggle listener, for the tip-tap model and page.
            mCurrentTiptapModel = TiptapEntity.TiptapType.getByIndex(index);
            if (mCurrentPageIndex == Constant.TRAIN_TYPE_TIP_TAP) {
                mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentTiptapModel.toString());
            }
        }
    };

    private TrainPullbackTopView.TrainPullbackTopViewListener mTrainPullbackTopViewListener = new TrainPullbackTopView.TrainPullbackTopViewListener() {
        @Override
        public void onClickSelectType(int index) {
            // Same as the juggle listener, for the pull-back model and page.
            mCurrentPullbackModel = PullbackEntity.PullbackType.getByIndex(index);
            if (mCurrentPageIndex == Constant.TRAIN_TYPE_PULL_BACK) {
                mBaseTrainHelper.getBestPerformance(mCurrentPageIndex, mCurrentPullbackModel.toString());
            }
        }
    };
}
