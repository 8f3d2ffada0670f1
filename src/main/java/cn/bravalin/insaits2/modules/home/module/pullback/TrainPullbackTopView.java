/*
 * Header for the pull-back training type, built on the shared train-type top view. It moves the
 * type image and background, and adds a footer with two duration buttons. The chosen duration is
 * kept in mCurrentType as 0 for 30 s or 1 for 60 s. Clicks and setCurrentType both go through
 * updateTrainTypeSelect, which dims both buttons, brightens the chosen one and reports the choice
 * to the listener. toSkin1Type restyles the buttons and image, and the resource-id getters supply
 * title, introduction, image and transition name to the base class.
 */
package cn.bravalin.insaits2.modules.home.module.pullback;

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
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.home.TrainTutorialsActivity;
import cn.bravalin.insaits2.modules.home.ui.BaseTrainTypeTopView;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

public class TrainPullbackTopView extends BaseTrainTypeTopView {
    protected MyriadProBoldTextView mPullback30sBtn;
    protected MyriadProBoldTextView mPullback60sBtn;
    protected int mCurrentType;

    public TrainPullbackTopView(Context context) {
        this(context, null);
    }

    public TrainPullbackTopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The shorter constructors pass -1 as defStyleAttr.
     */
    public TrainPullbackTopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //修改位置
        FrameLayout.LayoutParams trainTypeImgLp = (FrameLayout.LayoutParams) mTrainTypeImg.getLayoutParams();
        // dip2px converts dp to pixels, so the margins scale with screen density.
        trainTypeImgLp.rightMargin = ScreenUtil.dip2px(getContext(), 29);
        trainTypeImgLp.topMargin = ScreenUtil.dip2px(getContext(), 30);

        FrameLayout.LayoutParams rectBgLp = (FrameLayout.LayoutParams) mRectBgView.getLayoutParams();
        rectBgLp.rightMargin = ScreenUtil.dip2px(getContext(), 49);
        rectBgLp.topMargin = ScreenUtil.dip2px(getContext(), 16);

        mBottomLayout.setVisibility(VISIBLE);
        // With a null root, the layout_ attributes on the footer's root element are ignored when
        // it is added to mBottomLayout.
        View footerView = LayoutInflater.from(context).inflate(R.layout.incl_pullback_type_select, null);
        mBottomLayout.addView(footerView);

        this.mPullback30sBtn = footerView.findViewById(R.id.layout_btn_train_30s);
        this.mPullback60sBtn = footerView.findViewById(R.id.layout_btn_train_60s);

        // mOnClickListener is a field initializer, so it is already set when the constructor body
        // runs.
        mPullback30sBtn.setOnClickListener(mOnClickListener);
        mPullback60sBtn.setOnClickListener(mOnClickListener);

        this.mPullback30sBtn.setText("Pull back 30s");
        this.mPullback60sBtn.setText("Pull back 60s");

        // The 30 s option is the default. The listener field is still null here, so this first
        // selection is not reported.
        updateTrainTypeSelect(0);
    }

    protected OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the two button ids change the selection; clicks from any other view are
            // ignored.
            switch (v.getId()) {
                case R.id.layout_btn_train_30s:
                    updateTrainTypeSelect(0);
                    break;
                case R.id.layout_btn_train_60s:
                    updateTrainTypeSelect(1);
                    break;
            }
        }
    };

    @Override
    public void toSkin1Type() {
        super.toSkin1Type();

        SpannableString spannableString = new SpannableString("Pullback 30s");
        // The span runs from index 8 to length minus 1. In "Pullback 30s" (12 characters) that
        // covers indices 8 to 10, the space and "30", so the digits appear in the highlight colour
        // and the trailing "s" stays white.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 8, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPullback30sBtn.setText(spannableString);
        // The white text colour applies to the whole label; the span above overrides it only for
        // its own range.
        mPullback30sBtn.setTextColor(mContext.getResources().getColor(R.color.white));
        mPullback30sBtn.toNorwesterReqular();
        // Both labels set in the constructor are replaced here, now without the space in "Pull
        // back".
        mPullback30sBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);

        SpannableString spannableString1 = new SpannableString("Pullback 60s");
        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 8, spannableString1.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPullback60sBtn.setText(spannableString1);
        mPullback60sBtn.setTextColor(mContext.getResources().getColor(R.color.white));
        mPullback60sBtn.toNorwesterReqular();
        mPullback60sBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);

        mTrainTypeImg.setBackgroundResource(R.mipmap.pf2_pic_pullback_l);
    }

    @Override
    public int getTrainTitleResId() {
        return R.string.title_pull_back_l;
    }

    @Override
    public int getTrainInstroduceResId() {
        return R.string.title_pull_back_introduce;
    }

    @Override
    public int getTrainTypeResId() {
        return R.mipmap.pic_pullback_l;
    }

    @Override
    public int getTransitionNameResId() {
        return R.string.train_pullback_transition;
    }

    @Override
    protected void onClickTutorialsAction() {
        super.onClickTutorialsAction();

        TrainTutorialsActivity.redirectTo(this.getContext(), Constant.TRAIN_TYPE_PULL_BACK);
    }

    public int getCurrentType() {
        return mCurrentType;
    }

    /**
     * Going through updateTrainTypeSelect means a programmatic change also updates the button
     * alpha and notifies the listener.
     */
    public void setCurrentType(int currentType) {
        this.mCurrentType = currentType;

        this.updateTrainTypeSelect(mCurrentType);
    }

    protected void updateTrainTypeSelect(int select) {
        this.mCurrentType = select;

        this.mPullback30sBtn.setAlpha(0.3f);
        this.mPullback60sBtn.setAlpha(0.3f);

        // Any value other than 1 highlights the 30 s button, but the raw value is still stored.
        // For example, 2 shows 30 s while getCurrentType returns 2.
        if (select == 1) { //Pull back 60s
            this.mPullback60sBtn.setAlpha(1.0f);
        } else { //Pull back 30s
            this.mPullback30sBtn.setAlpha(1.0f);
        }

        // The listener fires on every selection, including a repeated tap on the button that is
        // already chosen.
        if (this.mTrainPullbackTopViewListener != null) {
            this.mTrainPullbackTopViewListener.onClickSelectType(select);
        }
    }

    protected TrainPullbackTopViewListener mTrainPullbackTopViewListener;

    public void setTrainPullbackTopViewListener(TrainPullbackTopViewListener trainPullbackTopViewListener) {
        this.mTrainPullbackTopViewListener = trainPullbackTopViewListener;
    }

    public interface TrainPullbackTopViewListener {
        /**
         * typeId is the value passed to updateTrainTypeSelect: 0 or 1 from the buttons, or any
         * value given to setCurrentType.
         */
        void onClickSelectType(int typeId);
    }
}
