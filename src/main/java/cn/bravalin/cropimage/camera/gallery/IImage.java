package cn.bravalin.cropimage.camera.gallery;

/**
 * One image of an {@link IImageList}.
 */
public interface IImage {
}
