/*
 * A slide-to-confirm control: a horizontal drag over a BatteryProgressBar that fills the layout is
 * turned into a progress percentage. Releasing past 80% of the bar's width fills the bar, latches
 * mCloseFlag and calls onLocked() on the listener. A shorter or backward release starts
 * mCountDownTimer, which drains the bar back to zero. While latched, moves and releases are
 * ignored until resetButton() clears the flag.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

public class LockSeekButton extends RelativeLayout{
	private int mDelX;// 按下与放开的差值x
	/**
	 * Set by a successful slide; until resetButton() it blocks touches from changing the progress.
	 */
	private boolean mCloseFlag = false;// 是否已经滑到极限的标志
	private int mScrollWidth;// 滑动的宽度
	private Scroller mScroller;// 平滑滚动
	private int mLastDownX = 0;// 手指放下的x
	private int mCurryX;// 手指当前的x
	private Handler mHandler = new Handler();
	protected OnLockSeekButtonListener mOnLockSeekButtonListener;
	/**
	 * Drain animation of about 20 ticks, 10 ms apart, each lowering progress by 5 and snapping to
	 * 0 once it is 10 or less; onFinish sets 0 whatever remains.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(200, 10) {
		@Override
		public void onTick(long millisUntilFinished) {
			if (mBatteryProgressBar.getProcess() > 10) {
				mBatteryProgressBar.setProcess(mBatteryProgressBar.getProcess() - 5);
			} else {
				mBatteryProgressBar.setProcess(0);
			}
		}

		@Override
		public void onFinish() {
			mBatteryProgressBar.setProcess(0);
		}
	};
	private BatteryProgressBar mBatteryProgressBar;

	public LockSeekButton(Context context) {
		this(context, null);
	}

	public LockSeekButton(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public LockSeekButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final Interpolator interpolator = new BounceInterpolator();
		mScroller = new Scroller(getContext(), interpolator);

		// The bar is created and added in the constructor, so children inflated from XML are added
		// after it and draw above it.
		mBatteryProgressBar = new BatteryProgressBar(getContext());
		LayoutParams pro = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mBatteryProgressBar.setLayoutParams(pro);
		addView(mBatteryProgressBar);

		mBatteryProgressBar.setMax(100);
		mBatteryProgressBar.setStartLeft(true);
		mBatteryProgressBar.setStrokeBg(true);
		int color = getContext().getResources().getColor(R.color.blue_47DFE4);
		mBatteryProgressBar.setBgColor(color);
		mBatteryProgressBar.setSectionColors(new int[]{ color, color });
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The skin change waits for inflation because toSkin1Type looks up the arrow and title
		// children by id.
		if (BaseApp.getInstance().getSkinType() == 1) {
			toSkin1Type();
		}
	}
	
	public void toSkin1Type() {
		resetProcessColor(getContext().getResources().getColor(R.color.blue_1d244c),
				getContext().getResources().getColor(R.color.blue_47DFE4));
		((ImageView) LockSeekButton.this.findViewById(R.id.img_arrow)).setImageResource(R.mipmap.pf2_ic_arrow);
		MyriadProBoldTextView titleBtnTv = this.findViewById(R.id.tv_lockbtn_title);
		titleBtnTv.toNorwesterReqular();
		titleBtnTv.setTextColor(getResources().getColor(R.color.white));
	}
	public void resetProcessColor(int bgColor, int processColor) {
		mBatteryProgressBar.setBgStrokeColor(bgColor);
		mBatteryProgressBar.setSectionColors(new int[]{ processColor, processColor });
	}

	public void setOnLockSeekButtonListener(OnLockSeekButtonListener onLockSeekButtonListener) {
		mOnLockSeekButtonListener = onLockSeekButtonListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Read on every event because the width is only known after layout.
		mScrollWidth = mBatteryProgressBar.getWidth();

		int action = motionEvent.getAction();
		// Any new touch stops a running drain so the bar follows the finger.
		mCountDownTimer.cancel();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Returning true on down is what lets the later move and up events arrive here.
			mLastDownX = (int) motionEvent.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mCloseFlag) {
				mCurryX = (int) motionEvent.getX();
				mDelX = mCurryX - mLastDownX;
				// Integer percentage of the bar width, floored at 20, e.g. a 120 px drag on 500 px
				// gives 24, and a 50 px or backward drag gives 20.
				float process = mDelX * 100 / mScrollWidth;
				if (process < 20) {
					process = 20;
				}
				mBatteryProgressBar.setProcess(process);
			}

			break;
		case MotionEvent.ACTION_UP:
			if (!mCloseFlag) {
				mCurryX = (int) motionEvent.getX();
				mDelX = mCurryX - mLastDownX;
				if (mDelX > 0) {
					// Success needs more than 80% of the width, e.g. over 400 px on a 500 px bar.
					if (Math.abs(mDelX) > mScrollWidth * 0.8) {
						mBatteryProgressBar.setProcess(100);
						mCloseFlag = true;
						if (mOnLockSeekButtonListener != null) {
							mOnLockSeekButtonListener.onLocked();
						}
					} else {
						mCountDownTimer.start();
					}
				} else {
					mCountDownTimer.start();
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Clears the latch and empties the bar so the control can be used again.
	 */
	public void resetButton() {
		mCloseFlag = false;
		mBatteryProgressBar.setProcess(0.0f);
	}
	
	public interface OnLockSeekButtonListener {
		void onLocked();
	}
}
