/*
 * Shows a training history panel made of a title naming the current mode, a trend chart, a
 * best-performance figure and an empty-state view. changeShowCurveView turns a list of training
 * records into one int per record and hands them to the chart. It shows the empty view instead
 * when fewer than five records exist. Tapping a chart bar opens the record at that index through
 * ResultActivity. initTrainType fills the title; when at least two names exist, tapping the title
 * opens a popup of up to three modes, and the choice updates the title and is reported by index to
 * TrendLayoutViewListener.
 */
package cn.bravalin.insaits2.modules.history.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.history.ResultActivity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

import java.util.List;

/**
 * 趋势
 */
public class TrendLayoutView extends LinearLayout {
    protected View mRootContent;
    protected MyriadProBoldTextView mTrainTypeNameTv;
    protected View mEmptyDataView;
    protected ImageView mEmptyImgV;
    protected TrendCurveBarView mTrendCurveBarView;
    protected View mBestPerformanceLayout;
    protected MyriadProBoldTextView mBestPerformanceValueTv;
    protected MyriadProBoldTextView mBestPerformanceUnitTv;
    /**
     * Records last passed to the chart. Bar positions index into this list, so it stays in the
     * same order as the values array built from it.
     */
    protected List<TrainEntity> mTrainEntities;
    /**
     * The open mode popup, kept so a new popup can close the old one and each item's click can
     * close it.
     */
    protected PopupWindow mJuggleTypeSelectPopupWindow;
    /**
     * Mode names. The popup offers at most the first three.
     */
    protected String[] mTrainModels;
    protected TrendLayoutViewListener mTrendLayoutViewListener;
    /**
     * Initialised after the LinearLayout constructor runs and before this constructor's body, so
     * toSkin1Type can overwrite it there.
     */
    protected int mSelectTextColor = getResources().getColor(R.color.white);

    public TrendLayoutView(Context context) {
        this(context, null);
    }

    public TrendLayoutView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TrendLayoutView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layout);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Passing this as the parent attaches view_trend_content's views as children, so the
        // findViewById lookups below search them.
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_trend_content, this);

        mRootContent = contentView.findViewById(R.id.layout_trend_curve_root);
        mTrainTypeNameTv = contentView.findViewById(R.id.tv_train_type_name);
        mEmptyDataView = contentView.findViewById(R.id.layout_empty_trend);
        mEmptyImgV = contentView.findViewById(R.id.img_record_nodata);
        mTrendCurveBarView = contentView.findViewById(R.id.trendCurveView_trend_content);
        mBestPerformanceLayout = contentView.findViewById(R.id.layout_best_performance);
        mBestPerformanceValueTv = contentView.findViewById(R.id.tv_trend_best_performance);
        mBestPerformanceUnitTv = contentView.findViewById(R.id.tv_trend_best_performance_unit);

        mTrendCurveBarView.setOnClickBarListener(new TrendCurveBarView.OnClickBarListener() {
            @Override
            public void onClickItemBar(int position) {
                // Position is used as an index into mTrainEntities, the list the chart values were
                // built from in the same order.
                TrainEntity trainEntity = mTrainEntities.get(position);
                ResultActivity.redirectTo(getContext(), trainEntity);
            }
        });

        // Skin 1 styling is applied once at construction; nothing in this class switches back to
        // the default skin.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * The mSelectTextColor set here is what showPopupWindow later applies to its items.
     */
    public void toSkin1Type() {
        mRootContent.setBackgroundResource(R.drawable.bg_trend_content_black_bg);
        mSelectTextColor = getResources().getColor(R.color.blue_47C7E0);
        mTrainTypeNameTv.setTextColor(mSelectTextColor);
        mTrainTypeNameTv.toNorwesterReqular();
        mBestPerformanceValueTv.toNorwesterReqular();
        mBestPerformanceValueTv.setTextColor(getResources().getColor(R.color.yellow_FFF800));
        mBestPerformanceUnitTv.toAriaNarrow();
        mEmptyImgV.setImageResource(R.mipmap.pf2_bg_nodata);
    }

    public void changeShowCurveView(List<TrainEntity> trainEntities) {
        // A null list or fewer than five records counts as no data: the chart and best figure are
        // hidden and the empty view is shown.
        if (trainEntities == null || trainEntities.size() < 5) {
            mBestPerformanceLayout.setVisibility(GONE);
            mTrendCurveBarView.setVisibility(GONE);
            mEmptyDataView.setVisibility(VISIBLE);
        } else {
            mTrainEntities = trainEntities;
            // One value per record, in list order. Juggle, pullback and tiptap records give their
            // times; a kick record gives its speed cut to an int (12.9 becomes 12); any other type
            // leaves 0.
            final int[] values = new int[trainEntities.size()];
            for (int i = 0; i < trainEntities.size(); i++) {
                if (trainEntities.get(i) instanceof JuggleEntity) {
                    values[i] = ((JuggleEntity) trainEntities.get(i)).getTimes();
                } else if (trainEntities.get(i) instanceof KickEntity) {
                    values[i] = (int) ((KickEntity) trainEntities.get(i)).getSpeed();
                } else if (trainEntities.get(i) instanceof PullbackEntity) {
                    values[i] = ((PullbackEntity) trainEntities.get(i)).getTimes();
                } else if (trainEntities.get(i) instanceof TiptapEntity) {
                    values[i] = ((TiptapEntity) trainEntities.get(i)).getTimes();
                }
            }
            // Posted to the bar view's message queue, so these run after this method returns and
            // after the visibility changes below. values is final because the Runnable captures
            // it.
            mTrendCurveBarView.post(new Runnable() {
                @Override
                public void run() {
                    mTrendCurveBarView.setInitPoints(values);
                    mTrendCurveBarView.startEnterAnim();
                }
            });
            mBestPerformanceLayout.setVisibility(VISIBLE);
            mTrendCurveBarView.setVisibility(VISIBLE);
            mEmptyDataView.setVisibility(GONE);
        }
    }

    /**
     * Stores the names that showPopupWindow reads later. Calling it again replaces them and
     * registers the title's click listener again.
     */
    public void initTrainType(int trainType, String[] trainModels) {
        mTrainModels = trainModels;
        // Type 1 has a single mode, so the type selector is hidden; any other value expects at
        // least one name in trainModels.
        if (trainType == 1) {
            mTrainTypeNameTv.setVisibility(GONE);
        } else {
            // The title shows the name in square brackets with spaces, the same format each popup
            // item and each selection uses.
            mTrainTypeNameTv.setText("[ " + mTrainModels[0] + " ]");
            mTrainTypeNameTv.setVisibility(VISIBLE);
            mTrainTypeNameTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap with fewer than two names does nothing, as showPopupWindow returns
                    // early.
                    showPopupWindow(view);
                }
            });
        }
    }

    /**
     * Both branches set the value text the same way; only the unit view differs.
     */
    public void showChangeBestPerformance(int bestPerformance, int trainType) {
        // Only type 1 shows a km/h unit, matching the speed values plotted for kicks.
        if (trainType == 1) {
            mBestPerformanceValueTv.setText(String.valueOf(bestPerformance));
            mBestPerformanceUnitTv.setVisibility(View.VISIBLE);
            mBestPerformanceUnitTv.setText("km/h");
        } else {
            mBestPerformanceUnitTv.setVisibility(View.GONE);
            mBestPerformanceValueTv.setText(String.valueOf(bestPerformance));
        }
    }

    private void showPopupWindow(View anchorView) {
        // A null names array also returns here, which guards the index reads below.
        if (mTrainModels == null || mTrainModels.length < 2) {
            return;
        }
        // Only one popup is open at a time: the open one is closed before a new one is built from
        // a freshly inflated view.
        if (mJuggleTypeSelectPopupWindow != null) {
            mJuggleTypeSelectPopupWindow.dismiss();
        }

        View popupWindowView = LayoutInflater.from(getContext()).inflate(R.layout.view_pop_window_select_juggle_type, null);
        MyriadProBoldTextView juggleType1 = popupWindowView.findViewById(R.id.tv_pop_juggle_type_1);
        MyriadProBoldTextView juggleType2 = popupWindowView.findViewById(R.id.tv_pop_juggle_type_2);
        MyriadProBoldTextView juggleType3 = popupWindowView.findViewById(R.id.tv_pop_juggle_type_3);

        // Each item closes the popup, copies its name into the title and reports its index (0, 1
        // or 2) to the listener, if one is set.
        juggleType1.setText("[ " + mTrainModels[0] + " ]");
        juggleType1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mJuggleTypeSelectPopupWindow != null) {
                    mJuggleTypeSelectPopupWindow.dismiss();
                }
                mTrainTypeNameTv.setText("[ " + mTrainModels[0] + " ]");
                if (mTrendLayoutViewListener != null) {
                    mTrendLayoutViewListener.onClickSelectType(0);
                }
            }
        });

        // Index 1 needs no length check: a list with fewer than two names has nothing to choose
        // and returned above.
        juggleType2.setText("[ " + mTrainModels[1] + " ]");
        juggleType2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mJuggleTypeSelectPopupWindow != null) {
                    mJuggleTypeSelectPopupWindow.dismiss();
                }
                mTrainTypeNameTv.setText("[ " + mTrainModels[1] + " ]");
                if (mTrendLayoutViewListener != null) {
                    mTrendLayoutViewListener.onClickSelectType(1);
                }
            }
        });

        // With two names the third item is hidden and gets no click listener.
        if (mTrainModels.length < 3) {
            juggleType3.setVisibility(View.GONE);
        } else {
            juggleType3.setText("[ " + mTrainModels[2] + " ]");
            juggleType3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mJuggleTypeSelectPopupWindow != null) {
                        mJuggleTypeSelectPopupWindow.dismiss();
                    }
                    mTrainTypeNameTv.setText("[ " + mTrainModels[2] + " ]");
                    if (mTrendLayoutViewListener != null) {
                        mTrendLayoutViewListener.onClickSelectType(2);
                    }
                }
            });
        }

        // Height follows the item count: 146 dp fits three items and 100 dp fits two. Width is 126
        // dp either way.
        int popWindowWidth = ScreenUtil.dip2px(getContext(), 126f);
        int popWindowHeight = ScreenUtil.dip2px(getContext(), 146f);
        if (mTrainModels.length < 3) {
            popWindowHeight = ScreenUtil.dip2px(getContext(), 100f);
        }
        // The last argument makes the popup focusable, so it takes focus while shown.
        mJuggleTypeSelectPopupWindow = new PopupWindow(popupWindowView, popWindowWidth, popWindowHeight, true);
        mJuggleTypeSelectPopupWindow.setTouchable(true);
        // The handler only logs; returning false passes each touch on to the popup itself.
        mJuggleTypeSelectPopupWindow.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("TrendLayoutView", "onTouch : ");
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        // Skin 1 recolours all three items, including a hidden third, and picks another background
        // image. The background is set before showAsDropDown so it is in place when the popup
        // appears.
        if (BaseApp.getInstance().getSkinType() == 1) {
            juggleType1.setTextColor(mSelectTextColor);
            juggleType1.toNorwesterReqular();
            juggleType2.setTextColor(mSelectTextColor);
            juggleType2.toNorwesterReqular();
            juggleType3.setTextColor(mSelectTextColor);
            juggleType3.toNorwesterReqular();
            mJuggleTypeSelectPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.pf2_ic_choose));
        } else {
            mJuggleTypeSelectPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_choose));
        }
        // Opens directly below the title view with left edges aligned.
        mJuggleTypeSelectPopupWindow.showAsDropDown(anchorView, 0, 0);
    }

    public void setTrendLayoutViewListener(TrendLayoutViewListener trendLayoutViewListener) {
        this.mTrendLayoutViewListener = trendLayoutViewListener;
    }

    /**
     * The index passed is the position in the names given to initTrainType, from 0 to 2.
     */
    public interface TrendLayoutViewListener {
        /**
         * 点击切换类型
         *
         * @param trainType 训练类型
         */
        void onClickSelectType(int trainType);
    }
}
