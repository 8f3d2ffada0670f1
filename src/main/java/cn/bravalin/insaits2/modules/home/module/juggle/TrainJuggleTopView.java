/*
 * Juggle header on top of the base training-type header: it moves the type image and background
 * rectangle, and inflates a footer of three mode buttons (30 s, 60 s, freestyle) into the base's
 * bottom layout. The chosen mode is kept in currentType as 0, 1 or 2. Clicks, setCurrentType and
 * initData all go through updateTrainTypeSelect, which dims the buttons, brightens the chosen one
 * and notifies the listener. The overridden getters hand the base class the juggle resources, and
 * toSkin1Type restyles the buttons.
 */
package cn.bravalin.insaits2.modules.home.module.juggle;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.home.TrainTutorialsActivity;
import cn.bravalin.insaits2.modules.home.ui.BaseTrainTypeTopView;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

public class TrainJuggleTopView extends BaseTrainTypeTopView {
    public interface TrainJuggleTopViewListener {
        void onClickSelectType(int type);
    }


    private MyriadProBoldTextView mJuggle30sBtn;
    private MyriadProBoldTextView mJuggle60sBtn;
    private MyriadProBoldTextView mJuggleFreesBtn;

    /**
     * One handler serves all three buttons; each branch stores the mode index and refreshes the
     * selection, so a click also reaches the listener, while any other view id changes nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_btn_juggle_30s:
                    currentType = 0;
                    updateTrainTypeSelect(currentType);
                    break;
                case R.id.layout_btn_juggle_60s:
                    currentType = 1;
                    updateTrainTypeSelect(currentType);
                    break;
                case R.id.layout_btn_juggle_free:
                    currentType = 2;
                    updateTrainTypeSelect(currentType);
                    break;
            }
        }
    };

    protected int currentType;
    protected TrainJuggleTopViewListener mTrainJuggleTopViewListener;

    public TrainJuggleTopView(Context context) {
        this(context, null);
    }

    public TrainJuggleTopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TrainJuggleTopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // mTrainTypeImg and mRectBgView already exist once the base constructor returns; their
        // params are cast to FrameLayout.LayoutParams, so both views must sit in a FrameLayout,
        // and the dp margins are converted with ScreenUtil.dip2px.
        FrameLayout.LayoutParams trainTypeImgLp = (FrameLayout.LayoutParams) mTrainTypeImg.getLayoutParams();
        trainTypeImgLp.rightMargin = ScreenUtil.dip2px(getContext(), 34);
        trainTypeImgLp.topMargin = ScreenUtil.dip2px(getContext(), 33);

        FrameLayout.LayoutParams rectBgLp = (FrameLayout.LayoutParams) mRectBgView.getLayoutParams();
        rectBgLp.rightMargin = ScreenUtil.dip2px(getContext(), 30);
        rectBgLp.topMargin = ScreenUtil.dip2px(getContext(), 60);

        mBottomLayout.setVisibility(VISIBLE);
        View footerView = LayoutInflater.from(context).inflate(R.layout.incl_juggle_type_select, null);
        mBottomLayout.addView(footerView);
        mJuggle30sBtn = footerView.findViewById(R.id.layout_btn_juggle_30s);
        mJuggle60sBtn = footerView.findViewById(R.id.layout_btn_juggle_60s);
        mJuggleFreesBtn = footerView.findViewById(R.id.layout_btn_juggle_free);

        // Must run after the three buttons are found, because initData registers their click
        // handler; no listener can be set yet, so the initial selection of 0 notifies nobody.
        initData();
    }

    @Override
    public void toSkin1Type() {
        super.toSkin1Type();
        // Colours characters 6 to 8 of "Juggle 30s" (the space and "30") with #52EEFF; the end
        // index length - 1 = 9 leaves the trailing "s" in the white text colour set below, and
        // "Juggle 60s" is handled the same way.
        SpannableString sp30 = new SpannableString("Juggle 30s");
        sp30.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 6, sp30.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mJuggle30sBtn.setText(sp30);
        mJuggle30sBtn.setTextColor(mContext.getResources().getColor(R.color.white));
        mJuggle30sBtn.toNorwesterReqular();
        mJuggle30sBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);
        SpannableString sp60 = new SpannableString("Juggle 60s");
        sp60.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 6, sp60.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mJuggle60sBtn.setText(sp60);
        mJuggle60sBtn.toNorwesterReqular();
        mJuggle60sBtn.setTextColor(mContext.getResources().getColor(R.color.white));
        mJuggle60sBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);
        SpannableString spFree = new SpannableString("Freestyle");
        // Here the span runs from 4 to the full length 9, so "style" of "Freestyle" is coloured.
        spFree.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 4, spFree.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mJuggleFreesBtn.setText(spFree);
        mJuggleFreesBtn.toNorwesterReqular();
        mJuggleFreesBtn.setTextColor(mContext.getResources().getColor(R.color.white));
        mJuggleFreesBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);
        mTrainTypeImg.setBackgroundResource(R.mipmap.pf2_ic_juggle);
    }

    @Override
    public int getTrainTitleResId() {
        return R.string.title_juggle_l;
    }

    @Override
    public int getTrainInstroduceResId() {
        return R.string.title_juggle_introduce;
    }

    @Override
    public int getTrainTypeResId() {
        return R.mipmap.pic_juggle_l;
    }

    @Override
    public int getTransitionNameResId() {
        return R.string.train_juggle_transition;
    }

    public int getCurrentType() {
        return currentType;
    }

    /**
     * Unlike a plain field write, this also notifies the listener, so restoring a saved mode
     * produces a callback with that value.
     */
    public void setCurrentType(int type) {
        this.currentType = type;
        updateTrainTypeSelect(currentType);
    }


    @Override
    protected void onClickTutorialsAction() {
        super.onClickTutorialsAction();
        TrainTutorialsActivity.redirectTo(getContext(), 0);
    }

    protected void initData() {
        mJuggle30sBtn.setOnClickListener(mOnClickListener);
        mJuggle60sBtn.setOnClickListener(mOnClickListener);
        mJuggleFreesBtn.setOnClickListener(mOnClickListener);
        currentType = 0;
        updateTrainTypeSelect(currentType);
    }

    /**
     * Dims all three buttons to 0.3 alpha and raises the chosen one to 1. Any value other than 1
     * or 2 lights the 30 s button, yet the listener receives the raw value: select 5 lights 30 s
     * and reports 5. Nothing is reported while the listener is null.
     */
    protected void updateTrainTypeSelect(int select) {
        mJuggle30sBtn.setAlpha(0.3f);
        mJuggle60sBtn.setAlpha(0.3f);
        mJuggleFreesBtn.setAlpha(0.3f);
        if (select == 1) {
            mJuggle60sBtn.setAlpha(1f);
        } else if (select == 2) {
            mJuggleFreesBtn.setAlpha(1f);
        } else {
            mJuggle30sBtn.setAlpha(1f);
        }
        if (mTrainJuggleTopViewListener != null) mTrainJuggleTopViewListener.onClickSelectType(select);
    }

    /**
     * Only later selections are reported; setting the listener does not replay the current type.
     */
    public void setTrainJuggleTopViewListener(TrainJuggleTopViewListener trainJuggleTopViewListener) {
        this.mTrainJuggleTopViewListener = trainJuggleTopViewListener;
    }
}
