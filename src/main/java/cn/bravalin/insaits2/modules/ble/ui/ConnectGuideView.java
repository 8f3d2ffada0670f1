/*
 * Shows the Bluetooth-connect guide as a popup. showGuideOrIgnore passes the "connect_ble" key to
 * GuidePref before inflating and showing the view, and isRequstShow asks GuidePref about the same
 * key. A click on the get button tells the optional callback, then runs the inherited click
 * handling. Skin type 1 restyles the tip text, picture and background.
 */
package cn.bravalin.insaits2.modules.ble.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.guide.GuidePopup;
import cn.bravalin.insaits2.view.guide.GuidePref;
import cn.bravalin.insaits2.view.guide.GuideView;

/**
 * Connect Guide View
 */
public class ConnectGuideView extends GuideView {


    /**
     * Optional listener, told when the get button is clicked.
     */
    private ConnectGuideCallBack mConnectGuideCallBack;

    private TextView mGetTvBtn;

    /**
     * Passes the same "connect_ble" key that isRequstShow checks, then inflates the layout, whose
     * root must be a ConnectGuideView, and shows it.
     */
    public static ConnectGuideView showGuideOrIgnore(Activity context) {
        GuidePref.setNeedShowGuide(context, "connect_ble");
        ConnectGuideView guideView = (ConnectGuideView) View.inflate(context, R.layout.view_connect_ble_guide, null);
        GuidePopup.getIntance().showAtLocation(context, false, guideView);
        return guideView;

    }

    public static boolean isRequstShow(Context context) {

        return GuidePref.checkNeedShowGuide(context, "connect_ble");
    }


    public ConnectGuideView(Context context) {
        super(context);
    }


    public ConnectGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupViews() {
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The get button is the only view here that uses this view as its click listener.
        mGetTvBtn = findViewById(R.id.tv_guide_get_btn);
        mGetTvBtn.setOnClickListener(this);
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * Skin type 1 uses a narrower font and white colour for the tip text, an alternate picture,
     * and a black background on the root.
     */
    protected void toSkin1Type(){
        MyriadProBoldTextView guideTip = findViewById(R.id.tv_ble_guide_tips);
        guideTip.toAriaNarrow();
        guideTip.setTextColor(getResources().getColor(R.color.white));

        ((ImageView) findViewById(R.id.guide_deal_stage_desc)).setImageResource(R.mipmap.pf2_pic_ball_bounce);

        findViewById(R.id.guide_root).setBackgroundColor(Color.parseColor("#000000"));
    }

    /**
     * Runs the close callback before the inherited click handling.
     */
    @Override
    public void onClick(View v) {
        if (mConnectGuideCallBack != null) {
            mConnectGuideCallBack.onClickCloseWnd();
        }
        super.onClick(v);
    }

    public void setConnectGuideCallBack(ConnectGuideCallBack connectGuideCallBack) {
        mConnectGuideCallBack = connectGuideCallBack;
    }

    public interface ConnectGuideCallBack {
        public void onClickCloseWnd();
    }
}
