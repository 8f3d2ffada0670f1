/*
 * Guide overlay for the sensor upgrade, inflated from a layout and shown through the GuidePopup
 * singleton. Closing it reports onGuideTouched to the callback inherited from GuideView. After
 * inflation, a skin-type check may swap the tip image.
 */
package cn.bravalin.insaits2.modules.upgrade;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.guide.GuidePopup;
import cn.bravalin.insaits2.view.guide.GuideView;

public class UpgradeGuideView extends GuideView {

    public static UpgradeGuideView showUpgradeGuideView(Activity actvitiy) {
        // The root of view_sensor_upgrade must be an UpgradeGuideView, or this cast throws
        // ClassCastException.
        UpgradeGuideView guideView = (UpgradeGuideView) View.inflate(actvitiy, R.layout.view_sensor_upgrade, null);
        GuidePopup.getIntance().showAtLocation(actvitiy, false, guideView);
        return guideView;
    }

    public UpgradeGuideView(Context context) {
        super(context);
    }

    public UpgradeGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupViews() {

    }

    public void onCloseView() {
        // mCallback comes from GuideView; when it is unset, closing does nothing here.
        if (this.mCallback != null) {
            this.mCallback.onGuideTouched();
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skin type 1 replaces the tip image; any other value keeps the image set in the layout.
        if (BaseApp.getInstance().getSkinType() == 1){
            ((ImageView) findViewById(R.id.img_upgrade_tip)).setImageResource(R.mipmap.pf2_pic_reset);
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
