/*
 * A Myriad Pro Bold text view whose switch to the norwester font also sets the text color to the
 * white color resource.
 */
package cn.bravalin.insaits2.view.fonts;

import android.content.Context;
import android.util.AttributeSet;

import cn.bravalin.insaits2.R;

public class MPBoldWhiteTextView extends MyriadProBoldTextView {
    public MPBoldWhiteTextView(Context context) {
        super(context);
    }

    public MPBoldWhiteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MPBoldWhiteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent's init calls this under skin type 1, so the override runs during construction and
     * such views start out white.
     */
    @Override
    public void toNorwesterReqular() {
        super.toNorwesterReqular();
        setTextColor(getResources().getColor(R.color.white));
    }
}
