/*
 * Uploads a local file to the configured S3 bucket as a publicly readable object and reports the
 * outcome through one registered callback. The constructor obtains a TransferUtility from the
 * context. uploadFile names the object from the logged-in user id and the current second, then
 * attaches an UploadListener holding that name. The listener turns a completed transfer into the
 * object's address and an error into null. Both reach onSaveResult, so the callback must be set
 * before the transfer finishes or the result is lost.
 */
package cn.bravalin.insaits2.modules.user.helper;

import android.content.Context;
import android.net.Uri;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.utils.AwsUtil;
import cn.bravalin.insaits2.utils.Logger;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.util.List;

public class AwsS3UploadHelper
{
    private static final String TAG = "AwsS3UploadHelper";

    private Context mContext;
    private TransferUtility transferUtility;
    private List<TransferObserver> observers;
    private AwsS3UploadHelperCallback mAwsS3UploadHelperCallback;

    public AwsS3UploadHelper(Context context) {
        mContext = context;
        transferUtility = AwsUtil.getTransferUtility(mContext);
    }

    /**
     * Returns false only for a null file, after reporting null to the callback; true means the
     * upload was started, not that it succeeded.
     */
    public boolean uploadFile(File file)
    {
        if (file == null) {
            if(mAwsS3UploadHelperCallback!=null){
                mAwsS3UploadHelperCallback.onSaveResult(null);
            }
            return false;
        }
        String fName = getFileName();
        TransferObserver observer = transferUtility.upload(ApiBaseUrl.getAWSBucketName(), fName, file, CannedAccessControlList.PublicRead);
        observer.setTransferListener(new UploadListener(fName));

        return true;
    }

    /**
     * Key is login user id followed by whole seconds, for example id "42" at 12345678 ms gives
     * "4212345.jpg".
     */
    public String getFileName()
    {
        long time = System.currentTimeMillis() / 1000;
        return BaseApp.getInstance().getLoginUserId() + time + ".jpg";
    }

    public void setAwsS3UploadHelperCallback(AwsS3UploadHelperCallback awsS3UploadHelperCallback)
    {
        mAwsS3UploadHelperCallback = awsS3UploadHelperCallback;
    }

    /**
     * Remembers the key chosen in uploadFile, because transfer events carry only a numeric id and
     * the key is needed to build the final address.
     */
    private class UploadListener implements TransferListener
    {
        private String fileName;

        public UploadListener(String fileName)
        {
            this.fileName = fileName;
        }

        @Override
        public void onError(int id, Exception e)
        {
            // Errors are logged and passed on as a null address, the same signal the callback gets
            // for a null file.
            Logger.e(TAG, "Error during upload: " + id,e);

            if (mAwsS3UploadHelperCallback != null) {
                mAwsS3UploadHelperCallback.onSaveResult(null);
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
        {
            Logger.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
        }

        @Override
        public void onStateChanged(int id, TransferState newState)
        {
            Logger.d(TAG, "onStateChanged: " + id + ", " + newState);
            // Other states are only logged; the callback fires once, on COMPLETED.
            if (newState == TransferState.COMPLETED && mAwsS3UploadHelperCallback != null) {
                // The object's address is endpoint/bucket/key on the endpoint the upload went to.
                Uri endpoint = Uri.parse(System.getProperty(AwsUtil.ENDPOINT_PROPERTY, AwsUtil.DEFAULT_ENDPOINT));
                mAwsS3UploadHelperCallback.onSaveResult(Uri.withAppendedPath(endpoint, ApiBaseUrl.getAWSBucketName() + "/" + fileName).toString());
            }
        }
    }

    /**
     * Receives the public address of the uploaded object, or null when the upload could not start
     * or failed.
     */
    public interface AwsS3UploadHelperCallback {
        void onSaveResult(String imgUrl);
    }
}
