/*
 * Base screen for training results. setupCacheViews caches the close, retry, share and title
 * views, and hides the grade and bottom-button layouts until the entrance animations reveal them.
 * It must run before onActivityCreated, which binds the shared click listener to those views and
 * creates the Facebook CallbackManager and ShareHelper. The close and retry clicks go to abstract
 * hooks, and the share click opens a bottom dialog with Facebook and, if installed, Instagram
 * options. The Instagram path may first ask for storage permission, then shows a progress dialog
 * that the ShareHelper callback dismisses on the UI thread.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.common.ShareHelper;
import cn.bravalin.insaits2.utils.CheckApkExist;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

import com.facebook.CallbackManager;

public abstract class BaseTrainResultFragment extends BaseFragment {
    protected ImageView mCloseBtnImg;
    protected MyriadProBoldTextView mRetryTvBtn;
    protected MyriadProBoldTextView mShareTvBtn;
    protected View mGradeLayout;
    protected View mBottomBtnListLayout;
    protected MyriadProBoldTextView mTitleTv;

    /**
     * Created in onActivityCreated and null before then, which is why onActivityResult checks it
     * before forwarding results to it.
     */
    protected CallbackManager mFbCallBackManager;
    protected ShareHelper mShareHelper;
    /**
     * Non-null while the share dialog is open; showShareSelectDialog does nothing in that state,
     * and dismissShareDialogAnim resets it to null only after the slide-out ends.
     */
    protected Dialog mShareDialog;

    /**
     * A single listener dispatches by view id; any view other than the three handled ids is
     * ignored.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_close_btn:
                    onClickCloseBtnAction();
                    break;
                case R.id.btn_train_result_retry:
                    onClickRetryBtnAction();
                    break;
                case R.id.btn_train_result_share:
                    showShareSelectDialog();
                    break;
            }
        }
    };

    protected abstract void onClickCloseBtnAction();

    protected abstract void onClickRetryBtnAction();

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mCloseBtnImg = mCacheView.findViewById(R.id.img_close_btn);
        mRetryTvBtn = mCacheView.findViewById(R.id.btn_train_result_retry);
        mShareTvBtn = mCacheView.findViewById(R.id.btn_train_result_share);
        mTitleTv = mCacheView.findViewById(R.id.tv_result_title);

        mGradeLayout = mCacheView.findViewById(R.id.layout_grade_content);
        // Starts GONE so that showGradeEnterAnim can slide it into view; the same holds for the
        // button list below.
        mGradeLayout.setVisibility(View.GONE);

        mBottomBtnListLayout = mCacheView.findViewById(R.id.layout_bottom_button_list);
        mBottomBtnListLayout.setVisibility(View.GONE);
    }

    /**
     * Restyles the title and buttons for skin type 1; onActivityCreated calls it after the views
     * are cached and the listeners are bound.
     */
    protected void toSkin1Type() {
        mCloseBtnImg.setImageResource(R.mipmap.pf2_ic_close);

        mTitleTv.setTextColor(getResources().getColor(R.color.white));

        mRetryTvBtn.setBackgroundResource(R.drawable.sl_btn_47dee4);
        mRetryTvBtn.toNorwesterReqular();
        mRetryTvBtn.setTextColor(getResources().getColor(R.color.white));

        mShareTvBtn.setBackgroundResource(R.drawable.sl_btn_47dee4);
        mShareTvBtn.toNorwesterReqular();
        mShareTvBtn.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCloseBtnImg.setOnClickListener(mOnClickListener);
        mRetryTvBtn.setOnClickListener(mOnClickListener);
        mShareTvBtn.setOnClickListener(mOnClickListener);

        mFbCallBackManager = CallbackManager.Factory.create();
        // The helper is given the same CallbackManager that onActivityResult feeds, so the result
        // of a Facebook share can reach it.
        mShareHelper = new ShareHelper(getActivity(), mFbCallBackManager);
        mShareHelper.setShareHelperCallback(mShareHelperCallback);

        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * Calls onEnterAnimEnd exactly once per enter transition, whether or not a transition animation
     * exists; an exit transition does not call it.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim;
        // A non-zero nextAnim is an animation resource; onEnterAnimEnd fires from its end
        // listener, and only for enter transitions.
        if (nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (enter) {
                            onEnterAnimEnd();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } else {
            // With no animation, the call is posted so that it runs after the current lifecycle
            // step rather than while the transition is still being set up.
            mCacheView.post(new Runnable() {
                @Override
                public void run() {
                    if (enter) {
                        onEnterAnimEnd();
                    }
                }
            });
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    /**
     * Empty by default; subclasses override it to start work once the screen has fully entered.
     */
    public void onEnterAnimEnd() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFbCallBackManager != null) {
            mFbCallBackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // storage permission requested for the Instagram share
            case 10005:
                // Sharing goes ahead only if every returned result is PERMISSION_GRANTED; empty
                // arrays leave isPermission true, so the share still runs.
                boolean isPermission = true;
                int size = permissions.length;
                for (int i = 0; i < size; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermission = false;
                        break;
                    }
                }

                if (isPermission) {
                    shareInstagramAction();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void showGradeEnterAnim() {
        mGradeLayout.clearAnimation();
        // The Y offset goes from 5 times the layout's own height to 0, so a 100 px layout starts
        // 500 px below its place and rises into it over 300 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 5,
                Animation.RELATIVE_TO_SELF, 0
        );
        translateAnimation.setDuration(300);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        // Chaining through the end listener means the buttons only start appearing after the grade
        // layout has finished sliding in.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showButtonEnterAnim();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mGradeLayout.startAnimation(animationSet);
        // The layout was GONE, so it has to become visible for the started animation to be drawn.
        mGradeLayout.setVisibility(View.VISIBLE);
    }

    public void showButtonEnterAnim() {
        mBottomBtnListLayout.clearAnimation();
        // The fade from 0 to 1 and the rise from 2 own-heights below run together for 300 ms,
        // because both sit in one set.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 2,
                Animation.RELATIVE_TO_SELF, 0
        );
        translateAnimation.setDuration(300);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);

        mBottomBtnListLayout.startAnimation(animationSet);
        mBottomBtnListLayout.setVisibility(View.VISIBLE);
    }

    protected synchronized void shareFacebookAction() {
        if (!TelephoneUtils.isNetworkAvailable()) {//check is network available
            TipHelper.showTip(getActivity(), R.string.error_no_network);
            return;
        }
    }

    protected synchronized void shareInstagramAction() {
        if (!TelephoneUtils.isNetworkAvailable()) {//check is network available
            TipHelper.showTip(getActivity(), R.string.error_no_network);
            return;
        }

        // The progress dialog stays up until the ShareHelper callback dismisses it in onSuccess or
        // onCancel.
        TipHelper.showProgressDialog(getActivity(), R.string.LOADING, false);

        mShareHelper.shareToInstagramByView(getShareContentView());
    }

    /**
     * By default the whole cached root view is shared; subclasses can override this to share a
     * smaller part.
     */
    protected View getShareContentView() {
        return mCacheView;
    }

    protected ShareHelper.ShareHelperCallback mShareHelperCallback = new ShareHelper.ShareHelperCallback() {
        @Override
        public void onSuccess(final boolean isSuccess, final int errorResId) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipHelper.dismissProgressDialog();
                        // A warning is shown only for a failure that carries a non-zero string
                        // resource; a failure with 0 just closes the progress dialog.
                        if (!isSuccess && errorResId != 0) {
                            TipHelper.showWarnTip(getActivity(), errorResId);
                        }
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipHelper.dismissProgressDialog();
                    }
                });
            }
        }
    };

    protected void onClickShareInsBtnAction() {
        Activity activity = getActivity();
        // Runtime permission checks exist only from API 23; on older versions the share runs
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 10005 is the one onRequestPermissionsResult matches before it calls
                // shareInstagramAction.
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10005);
            } else {
                shareInstagramAction();
            }
        } else {
            shareInstagramAction();
        }
    }

    protected void showShareSelectDialog() {
        if (mShareDialog == null) {
            mShareDialog = new Dialog(getActivity(), R.style.MyDialog);
            mShareDialog.setCanceledOnTouchOutside(false);
            mShareDialog.setCancelable(false);

            final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_share_select_pop, null);

            contentView.findViewById(R.id.tv_cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissShareDialogAnim(contentView);
                }
            });

            contentView.findViewById(R.id.layout_share_fb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissShareDialogAnim(contentView);
                    shareFacebookAction();
                }
            });

            View instagramView = contentView.findViewById(R.id.layout_share_instagram);
            // The Instagram row is shown only if its package is installed; because the dialog is
            // rebuilt on each opening, this is checked each time.
            if (CheckApkExist.checkApkExist(BaseApp.getInstance(), CheckApkExist.instagramPkgName)) {
                instagramView.setVisibility(View.VISIBLE);
                instagramView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissShareDialogAnim(contentView);
                        onClickShareInsBtnAction();
                    }
                });
            } else {
                instagramView.setVisibility(View.GONE);
                instagramView.setOnClickListener(null);
            }

            mShareDialog.setContentView(contentView);
            Window dialogWindow = mShareDialog.getWindow();
            // Anchored at the bottom and as wide as the screen, with its height taken from
            // measure(0, 0), which measures the content unconstrained to get its natural height.
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            lp.y = 0;
            lp.width = getResources().getDisplayMetrics().widthPixels;
            contentView.measure(0, 0);
            lp.height = contentView.getMeasuredHeight();
            lp.alpha = 9.0f;
            dialogWindow.setAttributes(lp);
            mShareDialog.show();

            Animation inAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_plus_slide_in_bottom);
            // The slide-in animation starts on the content after show, so it plays inside the
            // visible dialog.
            contentView.startAnimation(inAnim);
        }
    }

    /**
     * Dismissal waits for the slide-out to end, while the Facebook and Instagram actions called
     * after this start at once, in parallel with the animation.
     */
    protected void dismissShareDialogAnim(View view) {
        Animation outAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_plus_slide_out_bottom);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mShareDialog.dismiss();
                mShareDialog = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(outAnim);
    }
}
