/*
 * Downloads one file over HTTP into a local path on an AsyncTask worker thread and reports to a
 * DownFileDialogListener. doInBackground opens the connection and checks the status code and
 * content length. readData then streams the body into a RandomAccessFile and publishes byte
 * counts, which onProgressUpdate forwards together with mTotalSize. The task always returns null;
 * success or failure is reported only through loadEnd and loadFail, which run on the worker
 * thread.
 */
package cn.bravalin.insaits2.modules.upgrade;

import android.os.AsyncTask;

import cn.bravalin.insaits2.utils.Logger;
import cn.bravalin.insaits2.utils.TelephoneUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeAsyncTask extends AsyncTask<String, Integer, String> {
    private String TAG = UpgradeAsyncTask.class.getSimpleName();
    protected String mDownUrl;
    private String mLocalDownPath;
    private int mResponseCode;
    /**
     * Expected byte count, taken from Content-Length on a 200 response; it sizes the file and is
     * the divisor for percentages.
     */
    protected int mTotalSize;
    protected DownFileDialogListener mDownFileDialogListener;

    public UpgradeAsyncTask(String downUrl, String localDownPath) {
        this.mDownUrl = downUrl;
        this.mLocalDownPath = localDownPath;
    }

    public void setDownFileDialogListener(DownFileDialogListener downFileDialogListener) {
        this.mDownFileDialogListener = downFileDialogListener;
    }

    @Override
    protected void onPreExecute() {
        Logger.e(TAG, "onPreExecute");
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream is = null;
        HttpURLConnection conn = createHttpURLConnection();
        // the failure was already reported while creating the connection
        if (conn == null) {
            return null;
        }
        try {
            // getResponseCode sends the request, so an I/O error here is reported as a failed
            // download.
            mResponseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            loadFail();
            return null;
        }
        Logger.d(TAG, "mResponseCode=" + mResponseCode);

        try {
            if (mResponseCode == HttpURLConnection.HTTP_OK) {// 200请求 整个文件的长度
                // The file is preallocated to this length, so a 200 response needs a positive
                // Content-Length; otherwise the download is reported as failed.
                if (conn.getContentLength() > 0) {
                    mTotalSize = conn.getContentLength();
                    readData(conn.getInputStream());
                } else {
                    this.loadFail();
                }
            } else if (mResponseCode == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 response that has a body is also streamed by readData, without reading a
                // new total from it.
                if (conn.getContentLength() > 0) {
                    readData(conn.getInputStream());
                } else {
                    this.loadFail();
                }
            } else {
                // For any other status, failure is reported only while the network is available;
                // the outcome is logged either way.
                if (TelephoneUtils.isNetworkAvailable()) {
                    this.loadFail();
                }
                Logger.d(TAG, "connect fail");
            }
        } catch (IOException e) {
            e.printStackTrace();
            loadFail();
        } finally {
            Logger.d(TAG, "doInBackground() finally()");
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            conn.disconnect();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Logger.d(TAG,"onProgressUpdate");
        // values[0] is the byte count read so far; with mTotalSize the listener gets, for example,
        // 512000 of 1024000.
        updateProcess(values[0], mTotalSize);
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.d(TAG,"onPostExecute");
    }

    private void updateProcess(long precess, long total) {
        if (mDownFileDialogListener != null) {
            mDownFileDialogListener.updateProcess(precess, total);
        }
    }

    /**
     * Sets 25-second connect and read timeouts. On a malformed URL or an open error the failure is
     * reported here and null is returned, and doInBackground then returns without reporting again.
     */
    private HttpURLConnection createHttpURLConnection() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mDownUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(25000);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            loadFail();
        } catch (IOException e) {
            e.printStackTrace();
            loadFail();
        }
        return conn;
    }

    private void readData(InputStream is) {
        RandomAccessFile randomFile = null;
        boolean completed = false;
        try {
            // Reads the body 10 KiB at a time.
            int bufLen = 10 * 1024;
            long readedLength = 0;
            int len = 0;
            int persent = 0;
            int times = 0;

            try {
                // If opening fails, the file is created and opened once more; a second failure
                // becomes an IOException caught below.
                randomFile = new RandomAccessFile(mLocalDownPath, "rw");
            } catch (FileNotFoundException e) {
                File file = new File(mLocalDownPath);
                file.createNewFile();
                randomFile = new RandomAccessFile(mLocalDownPath, "rw");
                e.printStackTrace();
            }
            // Truncates or extends the file to the expected size and writes from offset 0,
            // overwriting earlier contents at those offsets.
            randomFile.setLength(this.mTotalSize);
            randomFile.seek(0);
            byte[] byteArray = new byte[bufLen];

            while ((len = is.read(byteArray)) != -1) {
                randomFile.write(byteArray, 0, len);
                readedLength += len;
                if (times > 70) {
                    Logger.d(TAG, "publishProgress times=>" + times);
                }

                // The product 100 * readedLength is computed as a long. times is the next
                // percentage to announce and rises by one per publish. For 10,240,000 bytes each
                // 10 KiB chunk adds 0.1 percent, so after the first chunk a publish happens about
                // every tenth chunk.
                persent = (int) (100 * readedLength / mTotalSize);
                if (persent >= times) {
                    times = times + 1;
                    publishProgress((int) readedLength);
                }

                // The last chunk is always published, so the listener sees the full total even
                // when that percentage was already announced.
                if (readedLength == mTotalSize) {
                    publishProgress((int) readedLength);
                }
            }
            // completed is true only when exactly mTotalSize bytes arrived, or when no positive
            // total was known; a short read or an I/O error leaves it false.
            completed = mTotalSize <= 0 || readedLength == mTotalSize;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.d(TAG, "readData() IOException ()");
        } finally {
            Logger.d(TAG, "readData() finally()");
            try {
                if (is != null) {
                    is.close();
                }
                if (randomFile != null) {
                    randomFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is reported only after both handles are closed, so a listener told of
            // success sees a file that has been closed.
            if (completed) {
                this.loadEnd();
            } else {
                this.loadFail();
            }
        }
    }

    private void loadFail() {
        Logger.d(TAG, "loadFail()");
        if (mDownFileDialogListener != null) {
            mDownFileDialogListener.onLoadFail();
        }
    }

    private void loadEnd() {
        Logger.d(TAG, "loadEnd()");
        if (mDownFileDialogListener != null) {
            mDownFileDialogListener.onDownFileFinish(mLocalDownPath);
        }
    }


    public interface DownFileDialogListener {

        void updateProcess(long precess, long total);

        void onDownFileFinish(String savePath);

        void onLoadFail();

    }

}
