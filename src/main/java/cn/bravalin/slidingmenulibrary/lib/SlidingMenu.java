package cn.bravalin.slidingmenulibrary.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A content view that slides to the right to uncover a menu lying behind it. While the menu is
 * open, the strip of content left on screen (the behind offset) closes the menu when touched.
 */
public class SlidingMenu extends FrameLayout {
	protected static final long SLIDE_DURATION = 250;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	protected FrameLayout mBehind;
	protected FrameLayout mAbove;
	protected int mBehindOffset;
	protected boolean mMenuShowing;
	protected OnOpenedListener mOnOpenedListener;
	protected OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		// The menu is added first and the content second, so the content is drawn on top and gets
		// touches first.
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Hidden while closed, so the menu can be neither seen nor touched through the content.
		mBehind.setVisibility(INVISIBLE);
	}

	public void setContent(View view) {
		// Replaces any content set before.
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view, ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(view, params);
	}

	public void setMenu(View view) {
		setMenu(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Width in pixels of the content that stays visible while the menu is open. */
	public void setBehindOffset(int behindOffset) {
		// Read by the next showMenu; a menu already open does not move.
		mBehindOffset = behindOffset;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		if (mMenuShowing) {
			return;
		}
		// The flag and the listener change at once, not when the slide ends.
		mMenuShowing = true;
		mBehind.setVisibility(VISIBLE);
		// E.g. width 1080 and offset 200 moves the content to 880; an offset wider than the view
		// is clamped to 0.
		mAbove.animate().translationX(Math.max(0, getWidth() - mBehindOffset)).setDuration(SLIDE_DURATION);
		if (mOnOpenedListener != null) {
			mOnOpenedListener.onOpened();
		}
	}

	public void showContent() {
		if (!mMenuShowing) {
			return;
		}
		// Cleared before the slide starts, so a showMenu during the slide can turn it around.
		mMenuShowing = false;
		mAbove.animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				// The slide may have been turned around by showMenu meanwhile.
				if (!mMenuShowing) {
					mBehind.setVisibility(INVISIBLE);
				}
			}
		});
		if (mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOnOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/**
	 * getX is in this view's coordinates, where the content's left edge sits at its translationX.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While open, a touch on the uncovered strip of content belongs to this view, not to the
		// content's children.
		return mMenuShowing && ev.getX() >= mAbove.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mMenuShowing) {
			return super.onTouchEvent(event);
		}
		// Only the lift closes the menu; returning true on the down keeps the rest of the gesture
		// coming here.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return true;
	}
}
