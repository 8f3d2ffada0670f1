/*
 * Home list of the four training programs. setupCacheViews caches each row and its image and
 * applies skin type 1, and onActivityCreated then binds one click listener to the rows. It also
 * gives every image a transition name and creates the RecordRecoveredHelper, which onResume
 * queries for sensor state and onDestroy unregisters. A click records the program's image as the
 * shared element, builds a BaseTrainFragment for that train type and asks MainActivity to switch
 * to it with the matching transition name. MainActivity can read that image back through
 * getSharedElement.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.helper.RecordRecoveredHelper;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

public class HomeTrainsListFragment extends BaseFragment implements ISharedFragment {
    private View mJuggleBtnV;
    private View mKickBtnV;
    private View mTiptapV;
    private View mPullbackV;
    private ImageView mTiptapImg;
    private ImageView mKickImg;
    private ImageView mJuggleImg;
    private ImageView mPullbackImg;

    /**
     * Image of the last clicked program; it is null until the first click and is what
     * getSharedElement returns.
     */
    private View mSharedElementView;

    /**
     * Created in onActivityCreated; onResume and onDestroy rely on it already existing.
     */
    protected RecordRecoveredHelper mRecordRecoveredHelper;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both stay null for an unmatched id, and the null check on fragment below then skips
            // the switch.
            String trainsitionName = null;
            Fragment fragment = null;
            // train types: 0 juggle, 1 kick, 2 tiptap, 3 pullback
            switch (v.getId()) {
                case R.id.layout_train_juggle:
                    // Set before switchFragment so that MainActivity, if it reads getSharedElement
                    // during the switch, gets this program's image.
                    mSharedElementView=mJuggleImg;
                    trainsitionName = getString(R.string.train_juggle_transition);
                    fragment = BaseTrainFragment.newInstance(Constant.TRAIN_TYPE_JUGGLE);
                    break;
                case R.id.layout_train_tiptap:
                    mSharedElementView=mTiptapImg;
                    trainsitionName = getString(R.string.train_tiptap_transition);
                    fragment = BaseTrainFragment.newInstance(Constant.TRAIN_TYPE_TIP_TAP);
                    break;
                case R.id.layout_train_kick:
                    mSharedElementView=mKickImg;
                    trainsitionName = getString(R.string.train_kick_transition);
                    fragment = BaseTrainFragment.newInstance(Constant.TRAIN_TYPE_KICK);
                    break;
                case R.id.layout_train_pullback:
                    mSharedElementView=mPullbackImg;
                    trainsitionName = getString(R.string.train_pullback_transition);
                    fragment = BaseTrainFragment.newInstance(Constant.TRAIN_TYPE_PULL_BACK);
                    break;
            }
            if (fragment != null) {
                switchFragment(fragment, trainsitionName);
            }
        }
    };

    public static HomeTrainsListFragment newInstance() {
        HomeTrainsListFragment fragment = new HomeTrainsListFragment();
        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train_list;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mJuggleBtnV = mCacheView.findViewById(R.id.layout_train_juggle);
        mJuggleImg = mCacheView.findViewById(R.id.img_train_program_juggle);

        mKickImg = mCacheView.findViewById(R.id.img_train_program_kick);
        mPullbackImg = mCacheView.findViewById(R.id.img_train_program_pullback);
        mTiptapImg = mCacheView.findViewById(R.id.img_train_program_tip_tap);

        mKickBtnV = mCacheView.findViewById(R.id.layout_train_kick);
        mPullbackV = mCacheView.findViewById(R.id.layout_train_pullback);
        mTiptapV = mCacheView.findViewById(R.id.layout_train_tiptap);

        // The skin is applied here, right after the views are found, before any listener is bound.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    protected void toSkin1Type() {
        ((ImageView) mCacheView.findViewById(R.id.img_train_juggle_bg)).setBackgroundResource(R.mipmap.pf2_bg_circle1);
        ((ImageView) mCacheView.findViewById(R.id.img_train_kick_bg)).setBackgroundResource(R.mipmap.pf2_bg_circle1);
        ((ImageView) mCacheView.findViewById(R.id.img_train_tiptap_bg)).setBackgroundResource(R.mipmap.pf2_bg_circle1);
        ((ImageView) mCacheView.findViewById(R.id.img_train_pullback_bg)).setBackgroundResource(R.mipmap.pf2_bg_circle1);

        mJuggleImg.setImageResource(R.mipmap.pf2_ic_juggle);
        mKickImg.setImageResource(R.mipmap.pf2_ic_kick);
        mPullbackImg.setImageResource(R.mipmap.pf2_pic_pullback_l);
        mTiptapImg.setImageResource(R.mipmap.pf2_pic_tiptap_l);

        MyriadProBoldTextView titleJuggleTv = mCacheView.findViewById(R.id.tv_train_juggle_title);
        titleJuggleTv.toNorwesterReqular();
        titleJuggleTv.setTextColor(getResources().getColor(R.color.white));

        MyriadProBoldTextView titleKickTv = mCacheView.findViewById(R.id.tv_train_kick_title);
        titleKickTv.toNorwesterReqular();
        titleKickTv.setTextColor(getResources().getColor(R.color.white));

        MyriadProBoldTextView titlePullbackTv = mCacheView.findViewById(R.id.tv_train_pullback_title);
        titlePullbackTv.toNorwesterReqular();
        titlePullbackTv.setTextColor(getResources().getColor(R.color.white));

        MyriadProBoldTextView titleTiptapTv = mCacheView.findViewById(R.id.tv_train_tiptap_title);
        titleTiptapTv.toNorwesterReqular();
        titleTiptapTv.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mJuggleBtnV.setOnClickListener(mOnClickListener);
        mKickBtnV.setOnClickListener(mOnClickListener);
        mPullbackV.setOnClickListener(mOnClickListener);
        mTiptapV.setOnClickListener(mOnClickListener);

        // Each name is built from the view id plus "_image", for example id 100 gives "100_image",
        // so the four names differ because their ids differ.
        ViewCompat.setTransitionName(mJuggleImg, mJuggleImg.getId() + "_image");
        ViewCompat.setTransitionName(mKickImg, mKickImg.getId() + "_image");
        ViewCompat.setTransitionName(mPullbackImg, mPullbackImg.getId() + "_image");
        ViewCompat.setTransitionName(mTiptapImg, mTiptapImg.getId() + "_image");

        mRecordRecoveredHelper = new RecordRecoveredHelper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, the sensor state is requested again.
        mRecordRecoveredHelper.sendGetSensorState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRecordRecoveredHelper.unRegisterListener();
    }

    @Override
    public boolean onClickKeyBack() {
        return false;
    }

    private void switchFragment(Fragment fragment, String trainsitionName) {
        // Switching is done only by MainActivity; when the fragment is detached or hosted
        // elsewhere, the click does nothing.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchTrainContentAnim(this, fragment, trainsitionName);
    }

    @Override
    public View getSharedElement() {
        // Null if no program has been clicked yet.
        return mSharedElementView;
    }
}
