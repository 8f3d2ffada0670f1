/*
 * Shares training results to Facebook as a link and to Instagram as a screenshot image, and
 * reports outcomes through ShareHelperCallback. The constructor binds a ShareDialog to the given
 * CallbackManager under SHARE_REQUEST_CODE, so the host Activity has to pass its activity results
 * to that CallbackManager for mFacebookCallback to run. shareToFb turns a training type and record
 * id into a link path and hands it to shareImageUrl, which opens the dialog in web mode.
 * shareToInstagramByView renders a view on a worker thread into a bitmap, stores it in the media
 * store and sends its URI to Instagram's share activity.
 */
package cn.bravalin.insaits2.modules.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.datasync.SyncHelper;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.modules.user.helper.AwsS3UploadHelper;
import cn.bravalin.insaits2.utils.CheckApkExist;
import cn.bravalin.insaits2.utils.Logger;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TipHelper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * 游戏分享功能帮助类
 */
public class ShareHelper {
    public static final String TAG = ShareHelper.class.getSimpleName();
    protected AwsS3UploadHelper mAwsS3UploadHelper;

    protected String mImageUrl;
    protected ShareHelperCallback mShareHelperCallback;
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    private CallbackManager callBackManager;
    private ShareDialog shareDialog;
    private Activity mActivity;
    /**
     * Maps Facebook results onto ShareHelperCallback: success calls onSuccess(true, 0), cancel
     * calls onCancel, and an error also goes through onSuccess, with false and the share_failed
     * string id.
     */
    private FacebookCallback<Sharer.Result> mFacebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Logger.d(TAG, "share facebook onSuccess");
            if (mShareHelperCallback != null) {
                mShareHelperCallback.onSuccess(true, 0);
            }
        }

        @Override
        public void onCancel() {
            Logger.d(TAG, "share facebook onCancel");
            if (mShareHelperCallback != null) {
                mShareHelperCallback.onCancel();
            }
        }

        @Override
        public void onError(FacebookException error) {
            Logger.d(TAG, "share facebook onError=>" + error.getMessage());
            if (mShareHelperCallback != null) {
                mShareHelperCallback.onSuccess(false, R.string.share_failed);
            }
        }
    };

    /**
     * The CallbackManager uses this code (0x111, decimal 273) to route results back to this
     * dialog's callback.
     */
    public final static int SHARE_REQUEST_CODE = 0x111;

    /**
     * @param callBackManager Fb分享结果的回调管理
     */
    public ShareHelper(Activity activity, CallbackManager callBackManager) {
        mActivity = activity;
        this.callBackManager = callBackManager;
        shareDialog = new ShareDialog(mActivity);
        shareDialog.registerCallback(callBackManager, mFacebookCallback, SHARE_REQUEST_CODE);
    }

    /**
     * 通过View的截图进行Instagram分享
     */
    public synchronized void shareToInstagramByView(final View view) {
        // When Instagram is not installed, the progress dialog is dismissed and no callback is
        // invoked.
        if (!CheckApkExist.checkApkExist(mActivity, CheckApkExist.instagramPkgName)) {
            TipHelper.dismissProgressDialog();
        } else if (!TelephoneUtils.isNetworkAvailable()) {
            if (mShareHelperCallback != null) {
                mShareHelperCallback.onSuccess(false, R.string.NO_NETWORK);
            }
        } else {
            // Capture and saving run off the main thread, so the failure callback below is invoked
            // on this worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int width = ScreenUtil.getCurrentScreenWidth(BaseApp.getInstance());
                    // The bitmap is full screen width by 85% of screen height, truncated by the
                    // cast: a 1080x1920 screen gives 1080x1632.
                    int height = (int) (ScreenUtil.getCurrentScreenHeight(BaseApp.getInstance()) * 0.85);

                    // ARGB_8888 takes 4 bytes per pixel, so a 1080x1632 bitmap takes about 7 MB.
                    Bitmap bitmapTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmapTemp);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    // Filling with white first makes transparent parts of the view come out white
                    // in the saved image.
                    canvas.drawRect(0, 0, width, height, paint);
                    canvas.drawBitmap(bitmapTemp, 0, 0, null);
                    // The view draws at its own origin; any part beyond the bitmap's bounds is
                    // clipped.
                    view.draw(canvas);
                    // insertImage saves the bitmap to the shared media store and returns its
                    // content URI string, which Instagram then reads, or null when it cannot.
                    String url = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmapTemp, null, null);
                    if (url == null) {
                        if (mShareHelperCallback != null) {
                            mShareHelperCallback.onSuccess(false, R.string.share_failed);
                        }
                        return;
                    }
                    // The Instagram intent is started from this worker thread.
                    shareToInstagram(Uri.parse(url));
                }
            }).start();
        }
    }

    /**
     * Sends the image by explicit component to Instagram's share handler; any exception while
     * starting it shows the share_failed tip, and the progress dialog is dismissed in both cases.
     */
    protected void shareToInstagram(Uri imgUri) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND);
            ComponentName comp = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
            it.setComponent(comp);
            it.setType("image/*");
            it.putExtra(Intent.EXTRA_SUBJECT, "Share to");
            it.putExtra(Intent.EXTRA_STREAM, imgUri);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
            TipHelper.showTip(mActivity, R.string.share_failed);
        }
        TipHelper.dismissProgressDialog();
    }

    /**
     * Passing null clears the callback; every use of it checks for null first.
     */
    public void setShareHelperCallback(ShareHelperCallback shareHelperCallback) {
        mShareHelperCallback = shareHelperCallback;
    }

    /**
     * Picks a path segment by training type, for example TRAIN_TYPE_KICK with record "abc" gives
     * "kick/abc", which is then appended to the share base URL.
     */
    public void shareToFb(int type, String recordUuid) {
        String url = null;
        switch (type) {
            case Constant.TRAIN_TYPE_JUGGLE:
                url = "juggle/" + recordUuid;
                break;
            case Constant.TRAIN_TYPE_KICK:
                url = "kick/" + recordUuid;
                break;
            case Constant.TRAIN_TYPE_TIP_TAP:
                url = "tipTap/" + recordUuid;
                break;
            case Constant.TRAIN_TYPE_PULL_BACK:
                url = "pullBack/" + recordUuid;
                break;
            default:
                break;
        }


        // Any separator between base and path has to come from getShareBaseUrl itself.
        shareImageUrl(ApiBaseUrl.getShareBaseUrl() + url);
    }

    public void shareImageUrl(String imgUrl) {
        // A data sync is started only when the dialog can show link content, and before the dialog
        // opens; otherwise just the share_failed tip is shown.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            SyncHelper.getInstance().runSyncData(false);
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(imgUrl))
                    .build();
            // WEB mode opens the web-based share dialog rather than the native app share.
            shareDialog.show(linkContent, ShareDialog.Mode.WEB);
        } else {
            TipHelper.showTip(mActivity, R.string.share_failed);
        }
    }

    /**
     * 分享回调接口
     */
    public interface ShareHelperCallback {
        /**
         * On failure errorCode carries a string resource id (share_failed or NO_NETWORK); on
         * success it is 0.
         */
        void onSuccess(boolean isShareSuccess, int errorCode);

        void onCancel();
    }
}
