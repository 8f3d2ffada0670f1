/*
 * Builds a training-programme entry by inflating a fixed item layout into itself and filling its
 * title, introduction, icon and icon background from resource ids given as XML attributes. The
 * constructor reads those ids and inflates the children. onFinishInflate then looks up the child
 * views and applies the ids, so the ids are read before any view is bound. The icon also gets a
 * transition name derived from its icon id, and getTrainTypeImg hands that same icon view to
 * callers.
 */
package cn.bravalin.insaits2.modules.home.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bravalin.insaits2.R;

public class TrainItemLinearLayout extends LinearLayout {

    private View mItemLayout;
    private TextView mTitleTv;
    private TextView mIntroduceTv;
    private ImageView mIconImg;
    private ImageView mIconBgImg;
    private int mTvTitleResId;
    private int mIconResId;
    private int mIconBgResId;
    private int mTvInstroduceResId;

    public TrainItemLinearLayout(Context context) {
        this(context, null);
    }

    public TrainItemLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public TrainItemLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Any attribute missing from the tag leaves its id at 0.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.HomeTrain, 0, 0);
        if (typeArray != null) {
            mTvTitleResId = typeArray.getResourceId(R.styleable.HomeTrain_train_title,0);
            mIconResId = typeArray.getResourceId(R.styleable.HomeTrain_train_icon,0);
            mIconBgResId = typeArray.getResourceId(R.styleable.HomeTrain_train_icon_bg,0);
            mTvInstroduceResId = typeArray.getResourceId(R.styleable.HomeTrain_train_introduce,0);
            typeArray.recycle();
        }

        setOrientation(LinearLayout.VERTICAL);
        // The layout is centred and vertical, fills the parent's width and wraps its content.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);

        // Because attachToRoot is true, the item layout's root is added as a child of this view,
        // so findViewById on this view can reach its children.
        LayoutInflater.from(context).inflate(R.layout.item_training_program_list, this, true);

    }

    /**
     * This callback is not called for a view created in code with new, so its child fields stay
     * null and getTrainTypeImg returns null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mItemLayout = findViewById(R.id.layout_item_root);
        mTitleTv = findViewById(R.id.tv_train_program_title);
        mIntroduceTv = findViewById(R.id.tv_train_program_introduce);
        mIconImg = findViewById(R.id.img_train_program_icon);
        mIconBgImg = findViewById(R.id.img_train_program_bg);

        mTitleTv.setText(mTvTitleResId);
        mIntroduceTv.setText(mTvInstroduceResId);
        mIconImg.setImageResource(mIconResId);
        mIconBgImg.setBackgroundResource(mIconBgResId);

        // The name is the icon resource id followed by a suffix: an icon id of 2131230850 gives
        // "2131230850_image". Two items with the same icon therefore share a transition name.
        ViewCompat.setTransitionName(mIconImg, mIconResId + "_image");
    }

    public View getTrainTypeImg() {
        return mIconImg;
    }
}
