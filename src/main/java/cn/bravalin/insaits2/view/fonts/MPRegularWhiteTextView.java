/*
 * A Myriad Pro Regular text view whose switch to the ArialNarrow font also sets the text color to
 * the white resource.
 */
package cn.bravalin.insaits2.view.fonts;

import android.content.Context;
import android.util.AttributeSet;

import cn.bravalin.insaits2.R;

public class MPRegularWhiteTextView extends MyriadProRegularTextView {
    public MPRegularWhiteTextView(Context context) {
        super(context);
    }

    public MPRegularWhiteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MPRegularWhiteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent's init calls this under skin type 1, so views inflated from XML with that skin
     * start white. The one- and three-argument constructors skip init.
     */
    @Override
    public void toAriaNarrow() {
        super.toAriaNarrow();
        setTextColor(getResources().getColor(R.color.white));
    }
}
