/*
 * Base for full-screen guide overlays: a vertical, centered LinearLayout on a fixed ARGB
 * background, whose children a subclass builds. show hands the view to the shared GuidePopup,
 * which becomes mCallback, so clicks sent to this listener dismiss the popup.
 */
package cn.bravalin.insaits2.view.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public abstract class GuideView extends LinearLayout implements View.OnClickListener {

    protected GuideTouchedCallback mCallback;

    public GuideView(Context context) {
        super(context);
        init();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * This constructor skips init, so neither the layout setup nor setupViews runs.
     */
    public GuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final int BG_COLOR = Color.parseColor("#DD000000");

    protected void init() {
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);
        setOrientation(VERTICAL);
        setBackgroundColor(BG_COLOR);
        // setupViews runs from the superclass constructor, before subclass field initializers, so
        // subclasses must not rely on their own fields being set inside it.
        setupViews();
    }

    protected abstract void setupViews();

    public void setCallback(GuideTouchedCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            mCallback.onGuideTouched();
        }
    }

    public void show(Activity activity, boolean cancellable) {
        GuidePopup.getIntance().showAtLocation(activity, cancellable, this);
    }

}
