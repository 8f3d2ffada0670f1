/*
 * Shows a horizontal progress dialog that cannot be cancelled, as soon as it is constructed, then
 * downloads a file through UpgradeAsyncTask. startDown installs an adapter listener that turns
 * byte counts into bar progress. On finish or failure the adapter dismisses the dialog and
 * notifies this class's own DownFileDialogListener. That outer listener is read only when a result
 * arrives, so setDownFileDialogListener must be called before the task finishes for the result to
 * be passed on.
 */
package cn.bravalin.insaits2.modules.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.WindowManager;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.MyActivityManager;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.utils.TipHelper;

public class DownFileDialog {
    protected Activity mActivity;
    protected ProgressDialog mProgressDialog;
    protected UpgradeAsyncTask mUpgradeAsyncTask;
    protected DownFileDialogListener mDownFileDialogListener;
    protected String mSavePath;

    public DownFileDialog(Activity activity) {
        this.mActivity = activity;
        // The dialog is shown right away from the constructor, so build this only from a live
        // activity. Back presses and outside taps cannot close it; only the download callbacks
        // dismiss it.
        this.mProgressDialog = new ProgressDialog(activity, R.style.MyDimdialog);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setTitle(R.string.sensor_upgrade_file_downloading);
        this.mProgressDialog.setMax(100);
        this.mProgressDialog.setProgress(10);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = this.mProgressDialog.getWindow().getAttributes();
        this.mProgressDialog.getWindow().setGravity(Gravity.TOP);
        // Anchored to the top of the window and pushed 310 dp down, converted to pixels for the
        // device density.
        layoutParams.y = ScreenUtil.dip2px(BaseApp.getInstance(), 310F);
        this.mProgressDialog.getWindow().setAttributes(layoutParams);
        this.mProgressDialog.show();

    }

    public void startDown(String downFileUrl, String fileSavePath) {
        this.mUpgradeAsyncTask = new UpgradeAsyncTask(downFileUrl, fileSavePath);
        mUpgradeAsyncTask.setDownFileDialogListener(new UpgradeAsyncTask.DownFileDialogListener() {
            @Override
            public void updateProcess(final long precess, final long total) {
                // Progress and max are replaced by raw byte counts, so 51200 of 204800 bytes shows
                // a quarter-full bar. The update is posted to the owning activity's UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress((int) precess);
                        mProgressDialog.setMax((int) total);
                    }
                });
            }

            @Override
            public void onDownFileFinish(String savePath) {
                // The tip is shown on whichever activity is current when the download finishes,
                // which need not be mActivity.
                TipHelper.showTip(MyActivityManager.getInstance().getCurrentActivity(), R.string.download_file_finish);
                mProgressDialog.dismiss();
                if (mDownFileDialogListener != null) {
                    mDownFileDialogListener.onDownloadFinish(savePath);
                }
            }

            @Override
            public void onLoadFail() {
                mProgressDialog.dismiss();
                if (mDownFileDialogListener != null) {
                    mDownFileDialogListener.onDownloadFail();
                }
            }
        });
        // An AsyncTask can be executed only once, which is why each startDown call builds a new
        // task.
        mUpgradeAsyncTask.execute();
    }

    public void setDownFileDialogListener(DownFileDialogListener downFileDialogListener) {
        this.mDownFileDialogListener = downFileDialogListener;
    }

    public interface DownFileDialogListener {
        void onDownloadFinish(String savePath);

        void onDownloadFail();
    }
}
