/*
 * Header view for the tip-tap training type, built on BaseTrainTypeTopView. It moves the inherited
 * type image and background rectangle, and inflates a footer with 30s and 60s buttons. It also
 * supplies the title, introduction, image and transition resources. The chosen mode is held in
 * mCurrentType. Clicks, setCurrentType and the constructor all go through updateTrainTypeSelect,
 * which dims both buttons, brightens the chosen one and notifies the listener. The constructor
 * selects mode 0 while no listener can be registered yet, so that first selection is never
 * reported.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap;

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

public class TrainTiptapTopView extends BaseTrainTypeTopView {

  protected MyriadProBoldTextView mTrain30sBtn;
  protected MyriadProBoldTextView mTrain60sBtn;
  /**
   * Mode index: 1 shows the 60s button as selected, and every other value, including 0, shows the
   * 30s button.
   */
  protected int mCurrentType;

  protected TrainTiptapTopViewListener mTrainTiptapTopViewListener;

  public TrainTiptapTopView(Context context) {
    this(context, null, -1);
  }

  public TrainTiptapTopView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public TrainTiptapTopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // The casts require the inherited views to sit in a FrameLayout. Margins are given in dp and
    // converted to pixels for the current screen.
    FrameLayout.LayoutParams trainTypeImgLp = (FrameLayout.LayoutParams) mTrainTypeImg.getLayoutParams();
    trainTypeImgLp.rightMargin = ScreenUtil.dip2px(getContext(), 25);
    trainTypeImgLp.topMargin = ScreenUtil.dip2px(getContext(), 30);

    FrameLayout.LayoutParams rectBgLp = (FrameLayout.LayoutParams) mRectBgView.getLayoutParams();
    rectBgLp.rightMargin = ScreenUtil.dip2px(getContext(), 128);
    rectBgLp.topMargin = ScreenUtil.dip2px(getContext(), 53);
    mBottomLayout.setVisibility(VISIBLE);
    // The footer is inflated with no parent, so it gets mBottomLayout's default layout params when
    // it is added.
    View footerView = LayoutInflater.from(context).inflate(R.layout.incl_pullback_type_select, null);
    mBottomLayout.addView(footerView);
    mTrain30sBtn = footerView.findViewById(R.id.layout_btn_train_30s);
    mTrain60sBtn = footerView.findViewById(R.id.layout_btn_train_60s);

    mTrain30sBtn.setOnClickListener(mOnClickListener);
    mTrain60sBtn.setOnClickListener(mOnClickListener);

    mTrain30sBtn.setText("Tip-tap 30s");
    mTrain60sBtn.setText("Tip-tap 60s");

    // Runs while the listener field is still null, so the default 30s choice is applied without
    // any callback.
    updateTrainTypeSelect(0);
  }

  /**
   * Maps each footer button id to its mode index. Clicks from any other view fall through and
   * change nothing.
   */
  protected OnClickListener mOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.layout_btn_train_30s:
          updateTrainTypeSelect(0);
          break;
        case R.id.layout_btn_train_60s:
          updateTrainTypeSelect(1);
          break;
        default:
          break;
      }
    }
  };

  @Override
  public void toSkin1Type() {
    super.toSkin1Type();
    {
      SpannableString spannableString = new SpannableString("Tip-tap 30s");
      // The span runs from index 7 up to but excluding the last character. In "Tip-tap 30s"
      // (length 11) that covers indexes 7–9, " 30", so the trailing "s" keeps the white text
      // colour set below.
      spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 7, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      mTrain30sBtn.setText(spannableString);
      mTrain30sBtn.setTextColor(mContext.getResources().getColor(R.color.white));
      mTrain30sBtn.toNorwesterReqular();
      mTrain30sBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);
    }

    {
      SpannableString spannableString = new SpannableString("Tip-tap 60s");
      // Same span rule as the 30s button: indexes 7–9 of "Tip-tap 60s" are coloured, which is "
      // 60".
      spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 7, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      mTrain60sBtn.setText(spannableString);
      mTrain60sBtn.setTextColor(mContext.getResources().getColor(R.color.white));
      mTrain60sBtn.toNorwesterReqular();
      mTrain60sBtn.setBackgroundResource(R.drawable.sl_stroke_blue_btn);
    }

    mTrainTypeImg.setBackgroundResource(R.mipmap.pf2_pic_tiptap_l);
  }

  @Override
  public int getTrainTitleResId() {
    return R.string.title_tip_tap_l;
  }

  @Override
  public int getTrainInstroduceResId() {
    return R.string.title_tip_tap_introduce;
  }

  @Override
  public int getTrainTypeResId() {
    return R.mipmap.pic_tiptap_l;
  }

  @Override
  public int getTransitionNameResId() {
    return R.string.train_tiptap_transition;
  }

  @Override
  protected void onClickTutorialsAction() {
    super.onClickTutorialsAction();
    // Tutorials are indexed by train type.
    TrainTutorialsActivity.redirectTo(getContext(), Constant.TRAIN_TYPE_TIP_TAP);
  }

  public int getCurrentType() {
    return mCurrentType;
  }

  /**
   * Routes through updateTrainTypeSelect, so programmatic changes also update the button opacity
   * and notify the listener.
   */
  public void setCurrentType(int type) {
    mCurrentType = type;
    updateTrainTypeSelect(mCurrentType);
  }

  /**
   * Both buttons are first reset to 30% opacity, so exactly one ends fully opaque. Any select
   * other than 1 lights the 30s button, but the raw value is still stored and passed on.
   */
  protected void updateTrainTypeSelect(int select) {
    mCurrentType = select;
    mTrain30sBtn.setAlpha(0.3f);
    mTrain60sBtn.setAlpha(0.3f);
    if (select == 1) {
      mTrain60sBtn.setAlpha(1f);
    } else {
      mTrain30sBtn.setAlpha(1f);
    }

    // Fires on every call, even when the mode has not changed.
    if (mTrainTiptapTopViewListener != null) {
      mTrainTiptapTopViewListener.onClickSelectType(select);
    }
  }

  public void setTrainTiptapTopViewListener(
      TrainTiptapTopViewListener trainTiptapTopViewListener) {
    mTrainTiptapTopViewListener = trainTiptapTopViewListener;
  }

  /**
   * Receives the mode index after each selection: 0 or 1 from clicks, or whatever int was given to
   * setCurrentType.
   */
  public interface TrainTiptapTopViewListener {
    void onClickSelectType(int select);
  }
}
