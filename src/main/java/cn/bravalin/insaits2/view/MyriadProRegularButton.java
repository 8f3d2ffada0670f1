/*
 * A radio button that loads Myriad Pro Regular from assets when it is built, with a method to
 * switch it to norwester.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class MyriadProRegularButton extends AppCompatRadioButton {

    public MyriadProRegularButton(Context context) {
        this(context, null);
    }

    public MyriadProRegularButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MyriadProRegularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs for every constructor, since the one- and two-argument forms chain down to the
     * three-argument one.
     */
    public void init(Context context) {
        Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadProRegular.otf");
        setTypeface(fontType);
    }

    /**
     * Overwrites whatever typeface init set; the change lasts until another typeface is set.
     */
    public void toNorwesterReqular() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/norwester.ttf");
        setTypeface(fontType);
    }
}
