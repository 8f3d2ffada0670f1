/*
 * Keeps the file of the current step in fields between an outgoing request and its result:
 * startCamera sets mCameraFile, startCrop sets mCropFile, and onActivityResult reads them when the
 * answer arrives, chaining camera or album into crop. The host forwards its results here, so the
 * three request codes must differ from the host's own. Images go to timestamped JPEG files in
 * FileUtils' image directory.
 */
package cn.bravalin.insaits2.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera or picks one from the album, then has it cropped to a square.
 * The host activity hands its results to onActivityResult; each step reports its file through
 * CameraToolCallback, the crop last (afterCrop).
 */
public class CameraTool {
    public static final int REQUEST_CAMERA = 10011;
    public static final int REQUEST_ALBUM = 10012;
    public static final int REQUEST_CROP = 10013;
    /**
     * Crop output size in pixels, the same for width and height because the aspect is 1:1.
     */
    private static final int CROP_SIZE = 300;

    private Activity mActivity;
    private File mCameraFile;
    private File mCropFile;
    private CameraToolCallback mCameraToolCallback;

    public CameraTool(Activity activity) {
        mActivity = activity;
    }

    public void setCameraToolCallback(CameraToolCallback cameraToolCallback) {
        mCameraToolCallback = cameraToolCallback;
    }

    public void startCamera() {
        // The camera app writes the full picture into this file through EXTRA_OUTPUT, so the file
        // has to be remembered until the result comes back.
        mCameraFile = newImageFile("camera");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Cancelled steps and request codes of others are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (mCameraToolCallback != null) {
                    mCameraToolCallback.afterCamera(mCameraFile);
                }
                // The camera result carries no data; the file to crop was fixed in startCamera.
                startCrop(mCameraFile);
                break;
            case REQUEST_ALBUM:
                // An album answer without a Uri, or a copy that fails, ends the chain quietly,
                // with no crop and no callback.
                if (data != null && data.getData() != null) {
                    File imgFile = copyToFile(data.getData());
                    if (imgFile != null) {
                        if (mCameraToolCallback != null) {
                            mCameraToolCallback.afterAlbum(imgFile);
                        }
                        startCrop(imgFile);
                    }
                }
                break;
            case REQUEST_CROP:
                // Reports the file chosen in startCrop, which the crop app wrote through
                // EXTRA_OUTPUT because return-data is false.
                if (mCameraToolCallback != null) {
                    mCameraToolCallback.afterCrop(mCropFile);
                }
                break;
        }
    }

    protected void startCrop(File imgFile) {
        // Set before the request so that the REQUEST_CROP result can report it.
        mCropFile = newImageFile("crop");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(imgFile), "image/*");
        // The extras ask for a 1:1 square scaled to 300 by 300 pixels, written as JPEG into
        // mCropFile rather than returned inside the intent.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile));
        // Lets the crop app read the source Uri and write to the output Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * The album answers with a content Uri; its bytes are copied to a file of our own.
     */
    private File copyToFile(Uri uri) {
        File file = newImageFile("album");
        try {
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (IOException e) {
            Logger.e("CameraTool", "Could not read the picked image", e);
            return null;
        }
    }

    private File newImageFile(String prefix) {
        // The millisecond timestamp keeps the camera, album and crop files of one run apart, for
        // example crop_ followed by the milliseconds and .jpg.
        return new File(FileUtils.getDirByType(FileUtils.DIR_TYPE_IMAGE), prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * 0 for a missing file.
     */
    public static long getFileSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    public interface CameraToolCallback {
        void afterCamera(File photoFile);

        void afterAlbum(File imgFile);

        void afterCrop(File cropFile);
    }
}
