/*
 * Shows trend pages for four training types in a ViewPager, with a tab row kept in step with the
 * page. The page position equals the type index: 0 juggle, 1 kick, 2 tip-tap, 3 pull-back. Tab
 * clicks, page swipes and model picks inside the juggle, tip-tap and pull-back pages update
 * mCurrentType or that type's model, then call RecordPresenter.onChangeTypeAction. Answers return
 * through the ITrendView callbacks, which move to the UI thread and send curves, best performance
 * and star counts to the page for their type. Best performance and star counts whose model no
 * longer matches the current choice are dropped.
 */
package cn.bravalin.insaits2.modules.history;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.history.presenter.RecordPresenter;
import cn.bravalin.insaits2.modules.history.ui.TrendLayoutView;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.ui.adapter.TrainsPageAdapter;
import cn.bravalin.insaits2.view.MyriadProRegularButton;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends BaseFragment {
    /**
     * Pages are added in type order, so a page's position is also its train type.
     */
    protected ViewPager mViewPager;

    protected MyriadProRegularButton mJuggleTapBtn;
    protected ImageView mJuggleTapBtnImg;

    protected MyriadProRegularButton mKickTapBtn;
    protected ImageView mKickTapBtnImg;

    protected MyriadProRegularButton mTiptapTapBtn;
    protected ImageView mTiptapBtnImg;

    protected MyriadProRegularButton mPullbackTapBtn;
    protected ImageView mPullbackBtnImg;

    protected TrendLayoutView mJuggleTrendLayoutView;
    protected TrendLayoutView mKickTrendLayoutView;
    protected TrendLayoutView mTiptapTrendLayoutView;
    protected TrendLayoutView mPullbackTrendLayoutView;

    protected RecordPresenter mTrendPresenter;

    protected View mRootContent;

    /**
     * Filled from value[0], value[1] and value[2] of a star-count result.
     */
    protected MyriadProBoldTextView mOneStarValueTv, mTwoStarValueTv, mThreeStarValueTv;

    /**
     * mCurrentType ranges from 0 to 3 and defaults to 0 (juggle); the two colors are used for
     * unselected and selected tab text, and toSkin1Type replaces them.
     */
    protected int mCurrentType, mTapNormalColor, mTapSelectColor;
    /**
     * Each type's selected model defaults to HALF; its toString is sent to the presenter and
     * compared against the model string in each callback.
     */
    protected JuggleEntity.JuggleType mCurrentJuggleModel = JuggleEntity.JuggleType.HALF;
    protected TiptapEntity.TiptapType mCurrentTiptapModel = TiptapEntity.TiptapType.HALF;
    protected PullbackEntity.PullbackType mCurrentPullbackModel = PullbackEntity.PullbackType.HALF;

    public static RecordFragment newInstance() {
        RecordFragment fragment = new RecordFragment();

        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_trend_main;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();

        mJuggleTapBtn = mCacheView.findViewById(R.id.radioButton_juggle_tab);
        mJuggleTapBtnImg = mCacheView.findViewById(R.id.img_juggle_tab);

        mKickTapBtn = mCacheView.findViewById(R.id.radioButton_kick_tab);
        mKickTapBtnImg = mCacheView.findViewById(R.id.img_kick_tab);

        mTiptapTapBtn = mCacheView.findViewById(R.id.radioButton_tiptap_tab);
        mTiptapBtnImg = mCacheView.findViewById(R.id.img_tiptap_tab);

        mPullbackTapBtn = mCacheView.findViewById(R.id.radioButton_pullback_tab);
        mPullbackBtnImg = mCacheView.findViewById(R.id.img_pullback_tab);

        mViewPager = mCacheView.findViewById(R.id.viewPager_trend_content);

        List<View> views = new ArrayList<>();

        mJuggleTrendLayoutView = new TrendLayoutView(getActivity());
        // The index of the label the user clicks goes to JuggleType.getByIndex in
        // mJuggleTrendViewListener.
        mJuggleTrendLayoutView.initTrainType(0, new String[]{"Juggle 30s","Juggle 60s","Free Style"});
        mJuggleTrendLayoutView.setTrendLayoutViewListener(mJuggleTrendViewListener);
        views.add(mJuggleTrendLayoutView);

        mKickTrendLayoutView = new TrendLayoutView(getActivity());
        // Kick gets no labels and no listener, so it has no model to choose.
        mKickTrendLayoutView.initTrainType(1, null);
        views.add(mKickTrendLayoutView);

        mTiptapTrendLayoutView = new TrendLayoutView(getActivity());
        mTiptapTrendLayoutView.initTrainType(2, new String[]{"Tip-tap 30s","Tip-tap 60s"});

        mTiptapTrendLayoutView.setTrendLayoutViewListener(mTiptapTrendViewListener);
        views.add(mTiptapTrendLayoutView);

        mPullbackTrendLayoutView = new TrendLayoutView(getActivity());
        mPullbackTrendLayoutView.initTrainType(3, new String[]{"Pull back 30s","Pull back 60s"});
        mPullbackTrendLayoutView.setTrendLayoutViewListener(mPullbackTrendViewListener);

        views.add(mPullbackTrendLayoutView);

        // The order of views fixes the page positions used by onViewPagerChangeAction.
        TrainsPageAdapter trainsPageAdapter = new TrainsPageAdapter(views);
        mViewPager.setAdapter(trainsPageAdapter);

        mOneStarValueTv = mCacheView.findViewById(R.id.tv_trend_one_star_value);
        mTwoStarValueTv = mCacheView.findViewById(R.id.tv_trend_two_star_value);
        mThreeStarValueTv = mCacheView.findViewById(R.id.tv_trend_three_star_value);

        // Default tab colors; toSkin1Type overwrites both when skin type 1 is active.
        mTapNormalColor = getResources().getColor(R.color.black_2d2926_99);
        mTapSelectColor = getResources().getColor(R.color.black_2d2926);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mJuggleTapBtn.setOnClickListener(mOnClickListener);
        mKickTapBtn.setOnClickListener(mOnClickListener);
        mTiptapTapBtn.setOnClickListener(mOnClickListener);
        mPullbackTapBtn.setOnClickListener(mOnClickListener);

        mTrendPresenter = new RecordPresenter(getActivity(), mITrendView);
        // The first request uses type 0 and the default juggle model, matching the first page and
        // tab.
        mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentJuggleModel.toString());

        // onPageSelected fires for swipes and also when setCurrentItem moves to a different page
        // after a tab click.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onViewPagerChangeAction(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if(BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    public void toSkin1Type() {
        // Clears the root background and switches the tab colors to white before restyling the
        // four tabs.
        mCacheView.findViewById(R.id.layout_record_content_root).setBackground(null);

        mTapNormalColor = getResources().getColor(R.color.white_80FFFFFF);
        mTapSelectColor = getResources().getColor(R.color.white);

        mJuggleTapBtn.toNorwesterReqular();
        // Juggle is highlighted because mCurrentType starts at 0; later setRadioGroupSelect calls
        // use the new colors.
        mJuggleTapBtn.setTextColor(mTapSelectColor);

        mKickTapBtn.toNorwesterReqular();
        mKickTapBtn.setTextColor(mTapNormalColor);

        mTiptapTapBtn.toNorwesterReqular();
        mTiptapTapBtn.setTextColor(mTapNormalColor);

        mPullbackTapBtn.toNorwesterReqular();
        mPullbackTapBtn.setTextColor(mTapNormalColor);
    }

    /**
     * Dispatches by view id to the handler for each of the four tabs.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.radioButton_juggle_tab:
                    onClickJuggleTabAction();
                    break;
                case R.id.radioButton_kick_tab:
                    onClickKickTabAction();
                    break;
                case R.id.radioButton_tiptap_tab:
                    onClickTiptapAction();
                    break;
                case R.id.radioButton_pullback_tab:
                    onClickPullbackAction();
                    break;
            }

        }
    };

    @Override
    public boolean onClickKeyBack() {
        return false;
    }

    /**
     * Resets all four tabs to the normal color with hidden indicators, then highlights one; a type
     * outside 0 to 3 leaves every tab unselected.
     */
    protected void setRadioGroupSelect(int type) {

        mJuggleTapBtn.setTextColor(mTapNormalColor);
        mJuggleTapBtnImg.setVisibility(View.INVISIBLE);

        mKickTapBtn.setTextColor(mTapNormalColor);
        mKickTapBtnImg.setVisibility(View.INVISIBLE);

        mTiptapTapBtn.setTextColor(mTapNormalColor);
        mTiptapBtnImg.setVisibility(View.INVISIBLE);

        mPullbackTapBtn.setTextColor(mTapNormalColor);
        mPullbackBtnImg.setVisibility(View.INVISIBLE);

        switch (type) {
            case 0:
                mJuggleTapBtn.setTextColor(mTapSelectColor);
                mJuggleTapBtnImg.setVisibility(View.VISIBLE);
                break;
            case 1:

                mKickTapBtn.setTextColor(mTapSelectColor);
                mKickTapBtnImg.setVisibility(View.VISIBLE);
                break;
            case 2:
                mTiptapTapBtn.setTextColor(mTapSelectColor);
                mTiptapBtnImg.setVisibility(View.VISIBLE);
                break;
            case 3:
                mPullbackTapBtn.setTextColor(mTapSelectColor);
                mPullbackBtnImg.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Each tab handler sets the type, updates the tabs, moves the pager to the same index and
     * requests data for that type with a model string.
     */
    protected void onClickJuggleTabAction() {
        mCurrentType = 0;
        setRadioGroupSelect(mCurrentType);

        mViewPager.setCurrentItem(0);

        mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentJuggleModel.toString());
    }

    protected void onClickKickTabAction() {
        mCurrentType = 1;
        setRadioGroupSelect(mCurrentType);

        mViewPager.setCurrentItem(1);

        mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentJuggleModel.toString());
    }

    protected void onClickTiptapAction() {
        mCurrentType = 2;
        setRadioGroupSelect(mCurrentType);

        mViewPager.setCurrentItem(2);

        mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentTiptapModel.toString());
    }

    protected void onClickPullbackAction() {
        mCurrentType = 3;
        setRadioGroupSelect(mCurrentType);

        mViewPager.setCurrentItem(3);

        mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentPullbackModel.toString());
    }

    /**
     * value must hold at least three entries, or indexing throws.
     */
    protected void showStarsNumber(final int[] value) {
        mOneStarValueTv.setText(String.valueOf(value[0]));
        mTwoStarValueTv.setText(String.valueOf(value[1]));
        mThreeStarValueTv.setText(String.valueOf(value[2]));
    }

    private ITrendView mITrendView = new ITrendView() {

        // Curves are routed by trainType alone, without comparing the model, and an unknown type
        // is ignored.
        @Override
        public void changeShowPointCurve(final List<TrainEntity> listData, final int trainType, final String model) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        switch (trainType) {
                            case 0:
                                mJuggleTrendLayoutView.changeShowCurveView(listData);
                                break;
                            case 1:
                                mKickTrendLayoutView.changeShowCurveView(listData);
                                break;

                            case 2:
                                mTiptapTrendLayoutView.changeShowCurveView(listData);
                                break;
                            case 3:
                                mPullbackTrendLayoutView.changeShowCurveView(listData);
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void onShowBestPerformance(final int value, final int trainType, final String model) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        switch (trainType) {
                            case 0:
                                if(mCurrentJuggleModel.toString().equals(model)) {
                                    mJuggleTrendLayoutView.showChangeBestPerformance(value, trainType);
                                }
                                break;
                            case 1:
                                mKickTrendLayoutView.showChangeBestPerformance(value, trainType);
                                break;

                            case 2:
                                if(mCurrentTiptapModel.toString().equals(model)) {
                                    mTiptapTrendLayoutView.showChangeBestPerformance(value, trainType);
                                }
                                break;
                            case 3:
                                if(mCurrentPullbackModel.toString().equals(model)) {
                                    mPullbackTrendLayoutView.showChangeBestPerformance(value, trainType);
                                }
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void onShowStarsNumber(final int[] value, final int trainType, final String model) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // only show the result that matches the current type and its selected model
                        if( trainType == mCurrentType &&
                                (mCurrentType != 0 || mCurrentJuggleModel.toString().equals(model)) &&
                                (mCurrentType != 2 || mCurrentTiptapModel.toString().equals(model)) &&
                                (mCurrentType != 3 || mCurrentPullbackModel.toString().equals(model)) ) {
                            showStarsNumber(value);
                        }
                    }
                });
            }
        }
    };

    /**
     * The clicked index becomes the juggle model; a request is sent only while juggle is the
     * current type, otherwise the model is kept for the next switch to juggle.
     */
    private TrendLayoutView.TrendLayoutViewListener mJuggleTrendViewListener = new TrendLayoutView.TrendLayoutViewListener() {
        @Override
        public void onClickSelectType(int index) {
            mCurrentJuggleModel = JuggleEntity.JuggleType.getByIndex(index);

            if(mCurrentType == 0) {
                mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentJuggleModel.toString());
            }
        }
    };

    /**
     * Same rule for tip-tap: store the model, and request only while type 2 is current.
     */
    private TrendLayoutView.TrendLayoutViewListener mTiptapTrendViewListener = new TrendLayoutView.TrendLayoutViewListener() {
        @Override
        public void onClickSelectType(int index) {
            mCurrentTiptapModel = TiptapEntity.TiptapType.getByIndex(index);

            if(mCurrentType == 2) {
                mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentTiptapModel.toString());
            }
        }
    };

    /**
     * Same rule for pull-back: store the model, and request only while type 3 is current.
     */
    private TrendLayoutView.TrendLayoutViewListener mPullbackTrendViewListener = new TrendLayoutView.TrendLayoutViewListener() {
        @Override
        public void onClickSelectType(int index) {
            mCurrentPullbackModel = PullbackEntity.PullbackType.getByIndex(index);

            if(mCurrentType == 3) {
                mTrendPresenter.onChangeTypeAction(mCurrentType, mCurrentPullbackModel.toString());
            }
        }
    };

    /**
     * Maps the page position to the type and that type's model. For position 1 the model stays
     * null, so kick requests carry a null model. A position outside 0 to 3 leaves mCurrentType
     * unchanged and still sends a request with a null model.
     */
    protected void onViewPagerChangeAction(int postion) {
        String model = null;
        switch (postion) {
            case 0:
                mCurrentType = 0;
                model = mCurrentJuggleModel.toString();
                break;
            case 1:
                mCurrentType = 1;
                break;
            case 2:
                mCurrentType = 2;
                model = mCurrentTiptapModel.toString();
                break;
            case 3:
                mCurrentType = 3;
                model = mCurrentPullbackModel.toString();
                break;
        }

        setRadioGroupSelect(mCurrentType);
        mTrendPresenter.onChangeTypeAction(mCurrentType, model);
    }
}
