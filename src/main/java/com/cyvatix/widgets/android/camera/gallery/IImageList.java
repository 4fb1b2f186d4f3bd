package com.cyvatix.widgets.android.camera.gallery;

import android.net.Uri;

import java.util.HashMap;

/**
 * An indexed list of images that can be looked up by URI and shrunk by removal. Call close when
 * finished with it.
 */
public interface IImageList {
    // Returns the number of images in this list.
    int getCount();

    // Returns the image at the given index.
    IImage getImageAt(int i);

    // Returns the image having the given uri.
    IImage getImageForUri(Uri uri);

    // Returns the index of the given image.
    int getImageIndex(IImage image);

    // Removes the image at the given index from the list.
    boolean removeImageAt(int i);

    // Removes the given image from the list.
    boolean removeImage(IImage image);

    // Closes this list.
    void close();

    // Returns whether this image list includes any images.
    boolean isEmpty();

    // Returns the bucket ids.
    HashMap<String, String> getBucketIds();
}
