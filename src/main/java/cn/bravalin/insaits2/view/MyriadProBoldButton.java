/*
 * A radio button that loads the Myriad Pro Bold font from the app's assets when it is built, and
 * can later be switched to the norwester font.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class MyriadProBoldButton extends AppCompatRadioButton {

    public MyriadProBoldButton(Context context) {
        this(context, null);
    }

    public MyriadProBoldButton(Context context, AttributeSet attrs) {
        // Takes the theme's radio button style, as AppCompatRadioButton's own constructor does.
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public MyriadProBoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor reaches this through the three-argument one. It builds a new Typeface on
     * each call, and createFromAsset throws if the asset path is missing.
     */
    public void init(Context context) {
        Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadProBold.otf");
        setTypeface(fontType);
    }

    /**
     * Replaces the current typeface. Only calling init again brings Myriad Pro Bold back.
     */
    public void toNorwesterReqular() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/norwester.ttf");
        setTypeface(fontType);
    }
}
