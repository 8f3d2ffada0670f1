package cn.bravalin.cropimage.camera.gallery;

import android.net.Uri;

import java.util.HashMap;

/*
 An interface baseclass for a list of Image objects.
 */
public interface IImageList {
    boolean isEmpty();
    int getCount();
    boolean removeImage(IImage image);
    boolean removeImageAt(int i);
    HashMap<String, String> getBucketIds();

    int getImageIndex(IImage image);
    IImage getImageAt(int i);
    void close();
    IImage getImageForUri(Uri uri);
}
