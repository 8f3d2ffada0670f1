/*
 * A text view that uses Myriad Pro Regular, replaced by ArialNarrow under skin type 1, with
 * methods to switch to norwester, ArialNarrow or ArialNarrowBold.
 */
package cn.bravalin.insaits2.view.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.bravalin.insaits2.BaseApp;

public class MyriadProRegularTextView extends AppCompatTextView {
    public MyriadProRegularTextView(Context context) {
        super(context);
    }

    /**
     * Only the two-argument constructor, the one layout inflation calls, runs init. Views built in
     * code with the other constructors keep the default typeface.
     */
    public MyriadProRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyriadProRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the app-wide skin type once. toAriaNarrow may be overridden, as MPRegularWhiteTextView
     * does, and the override then runs during construction.
     */
    public void init() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadProRegular.otf");
        setTypeface(fontType);
        if(BaseApp.getInstance().getSkinType()== 1)
            toAriaNarrow();
    }

    public void toNorwesterReqular() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/norwester.ttf");
        setTypeface(fontType);
    }

    public void toAriaNarrow() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ArialNarrow.ttf");
        setTypeface(fontType);
    }

    public void toAriaNarrowBold() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ArialNarrowBold.ttf");
        setTypeface(fontType);
    }
}
