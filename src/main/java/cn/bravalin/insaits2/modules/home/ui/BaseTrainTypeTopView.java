/*
 * Header view for a training type. It inflates a fixed layout into itself and fills the title, the
 * introduction, the type image and the shared-element transition name from four resource-id
 * getters. The introduction becomes tappable text that ends in a pointer icon. Subclasses supply
 * the ids and the tap action, and toSkin1Type restyles the view for the alternate skin.
 */
package cn.bravalin.insaits2.modules.home.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.CenteredImageSpan;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

public class BaseTrainTypeTopView extends LinearLayout{
    protected MyriadProBoldTextView mTrainTitleTv;
    protected MyriadProRegularTextView mTrainIntroduceTv;
    protected LinearLayout mBottomLayout;
    protected ImageView mTrainTypeImg;
    protected Context mContext;
    protected View mRectBgView;
    protected View mContentImg;

    public BaseTrainTypeTopView(Context context) {
        this(context,null);
    }

    public BaseTrainTypeTopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,-1);
    }

    @SuppressLint("WrongViewCast")
    public BaseTrainTypeTopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setLayoutParams(layParams);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // With attachToRoot set to true, the children are added to this LinearLayout and the call
        // returns this view, so the lookups below search its own children.
        View v = LayoutInflater.from(context).inflate(R.layout.item_train_type_top_view,this,true);
        mRectBgView = v.findViewById(R.id.view_rect_bg);
        mTrainTypeImg = v.findViewById(R.id.img_train_type);
        mTrainTitleTv = v.findViewById(R.id.tv_train_title);
        mTrainIntroduceTv = v.findViewById(R.id.tv_train_instroduce);
        mBottomLayout = v.findViewById(R.id.layout_bottom_content);
        mContentImg = v.findViewById(R.id.img_train_type_top_bg);
        // The getters are called during construction, before any subclass fields are initialized,
        // so overrides must return constants. The base versions return 0, so a subclass has to
        // override them.
        mTrainTitleTv.setText(getTrainTitleResId());
        String text =getContext().getResources().getString(getTrainInstroduceResId());
        addImage(mTrainIntroduceTv,text,R.mipmap.ic_point_down,5);
        mTrainIntroduceTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTutorialsAction();
            }
        });
        mTrainTypeImg.setBackgroundResource(getTrainTypeResId());
        // setTransitionName exists only from API 21, so older devices get no shared-element name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTrainTypeImg.setTransitionName(getContext().getString(getTransitionNameResId()));
        }
    }

    public void toSkin1Type() {
        mTrainTitleTv.setTextColor(mContext.getResources().getColor(R.color.white));
        mTrainTitleTv.toNorwesterReqular();
        mTrainIntroduceTv.setTextColor(mContext.getResources().getColor(R.color.white_E5EDEF));
        mTrainIntroduceTv.toAriaNarrow();
        // The whole introduction is rebuilt through addImage with a literal word substitution,
        // because setting the text alone would lose the trailing icon. The title text and the type
        // image are kept.
        String text =getContext().getResources().getString(getTrainInstroduceResId()).replaceAll("PILAFoot","INSAIT");
        addImage(mTrainIntroduceTv,text,R.mipmap.ic_point_down,5);
        mContentImg.setBackgroundResource(R.drawable.bg_train_instroduce_white_bg);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public int getTrainTitleResId() {
        return 0;
    }

    public int getTrainInstroduceResId() {
        return 0;
    }

    public int getTrainTypeResId() {
        return 0;
    }

    public int getTransitionNameResId() {
        return 0;
    }

    /**
     * Runs when the introduction is tapped. It is empty here, for subclasses to override.
     */
    protected void onClickTutorialsAction() {

    }

    // Appends an image span after the text in place of a trailing "*"
    private void addImage(TextView tv, String text, int resImgId,int maxLine) {
        tv.setMaxLines(maxLine);
        CenteredImageSpan span = new CenteredImageSpan(getContext(), resImgId);
        String imgStr =text + " *";
        SpannableString ss = new SpannableString(imgStr);
        // For example, "Go" becomes "Go *" with length 4, so the span covers index 3 to 4, which
        // is exactly the asterisk.
        ss.setSpan(span,imgStr.length()-1, imgStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
    }
}
