/*
 * Shows a result as three star images, choosing the blank and full drawables for the active skin
 * at construction.
 */
package cn.bravalin.insaits2.modules.home.ui;

import android.view.View;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class ResultGradeViewHelper {
    protected ImageView mStar1Img,mStar2Img,mStar3Img;
    protected int startNormResId ;

    protected int startFullResId ;

    public ResultGradeViewHelper(View v) {
        mStar1Img = v.findViewById(R.id.img_train_result_star1);
        mStar2Img = v.findViewById(R.id.img_train_result_star2);
        mStar3Img = v.findViewById(R.id.img_train_result_star3);

        startNormResId = R.mipmap.ic_star_blank;
        startFullResId = R.mipmap.ic_star_s;

        // Skin 1 swaps both drawables before any grade is set, so setResultGrade uses that skin's
        // pair.
        if(BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    public void toSkin1Type() {
        // Only the ids change here, and images already shown keep their drawables until
        // setResultGrade runs again.
        startNormResId = R.mipmap.pf2_ic_star_blank;
        startFullResId = R.mipmap.pf2_ic_star;
    }

    public void setResultGrade(int score) {
        int star1ResId = startNormResId;
        int star2ResId = startNormResId;
        int star3ResId = startNormResId;

        // Stars fill from the left: a score of 2 gives full, full, blank. Any score outside 1 to
        // 3, including 0 or a negative number, leaves all three blank.
        switch (score) {
            // 1星
            case 1:
                star1ResId = startFullResId;
                break;

            // 2星
            case 2:
                star1ResId = startFullResId;
                star2ResId = startFullResId;
                break;

            // 3星
            case 3:
                star1ResId = startFullResId;
                star2ResId = startFullResId;
                star3ResId = startFullResId;
                break;
        }

        mStar1Img.setImageResource(star1ResId);
        mStar2Img.setImageResource(star2ResId);
        mStar3Img.setImageResource(star3ResId);
    }
}
