/*
 * Loads drawables for ImageViews off the calling thread. It tries a soft-reference memory cache
 * first, then a local file or URL, then a download into localPath when a url is given. All
 * requests for the same localPath share one worker thread: their views wait in mLoadingImage and
 * get the result through a Handler bound to the requesting thread. At most five workers run at
 * once, extra workers wait in first-in-first-out order, and each finishing worker starts the next.
 * loadingImage tags every view with its path, and the tag is checked on delivery so a reused view
 * does not get a stale image.
 */
package com.cyvatix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AsyncImageLoader {

    /**
     * Limit on workers running at once; the sixth request and any later ones wait in
     * mWaitingThread until a slot frees.
     */
    private static final int IMAGE_LOAD_RUNNING_THREAD_MAX_NUMBER = 5;
    /**
     * Used as a trim threshold in addLoadingImage; because the test is size greater than this, a
     * path's list holds up to 11 views.
     */
    private static final int IMAGE_VIEW_SIZE = 10;
    private static final int IMAGE_CALL_BACK_HANDLER_CODE = 0x0;

    /**
     * Keyed by localPath. The soft references let the VM reclaim bitmaps, so a present key can map
     * to a cleared reference and every read must null-check.
     */
    private HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();

    /**
     * Maps each path whose worker is still in flight to the views waiting for it; a key here means
     * no new worker is built for that path.
     */
    private HashMap<String, List<ImageView>> mLoadingImage = new HashMap<String, List<ImageView>>();

    /**
     * Both thread lists are read and changed only while holding the lock on mWaitingThread.
     */
    private List<Thread> mRunningThread = new ArrayList<Thread>();
    private List<Thread> mWaitingThread = new ArrayList<Thread>();

    public interface ImageCallback {
        public void imageLoaded(boolean bRet, String localPath);
    }

    private static AsyncImageLoader mAsyncImageLoader;

    private AsyncImageLoader() {

    }

    /**
     * Creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static AsyncImageLoader getInstance() {
        if (mAsyncImageLoader == null) {
            mAsyncImageLoader = new AsyncImageLoader();
        }
        return mAsyncImageLoader;
    }

    /**
     * The tag is set first because delivery only paints views whose tag still equals localPath, so
     * a view rebound to another path before the result arrives keeps its newer image.
     */
    public void loadingImage(ImageView imageView, String localPath, String url) {
        imageView.setTag(localPath);
        loadDrawable(imageView, localPath, url);
    }

    private void loadDrawable(final ImageView imageView, final String localPath, final String url) {
        // When external storage is unavailable nothing is cached, loaded or queued, and the view
        // keeps whatever drawable it already shows.
        if (imageView == null || !AsyncUtils.isExternalStorageAvailable()) {
            return;
        }

        // A Handler built with no Looper argument binds to the Looper of the thread calling
        // loadDrawable, so delivery runs on that thread, which must have a Looper.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case IMAGE_CALL_BACK_HANDLER_CODE:
                        Drawable drawable = null;
                        Object action = message.obj;
                        if (action != null && action instanceof Drawable) {
                            drawable = (Drawable) action;
                        }
                        if (drawable != null) {
                            List<ImageView> lImageView = mLoadingImage.get(localPath);
                            if (lImageView != null) {
                                Iterator<ImageView> iteImage = lImageView.iterator();
                                ImageView tmpImageView;
                                while (iteImage.hasNext()) {
                                    tmpImageView = iteImage.next();
                                    if (tmpImageView.getTag() != null
                                            && tmpImageView.getTag().toString().equals(localPath)) {
                                        tmpImageView.setImageDrawable(drawable);
                                    }
                                }
                            }
                        }
                        // The entry is removed even when the result was null, so a later request
                        // for a failed path builds a new worker instead of joining a finished one.
                        mLoadingImage.remove(localPath);
                        break;
                }
            }
        };

        // On a cache hit the image is set at once and no worker is built; a cleared reference is
        // removed and the request falls through to a reload.
        synchronized (mImageCache) {
            if (mImageCache.containsKey(localPath)) {
                SoftReference<Drawable> softReference = mImageCache.get(localPath);
                Drawable drawable = null;
                if (softReference != null) {
                    drawable = softReference.get();
                }
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                    return;
                } else {
                    mImageCache.remove(localPath);
                }
            }
        }
        try {
            // Only the first request for a path builds a worker; later requests arriving while it
            // runs just join that path's waiting list.
            if (!mLoadingImage.containsKey(localPath)) {
                Thread thread = new Thread() {
                    public void run() {
                        Drawable drawable = AsyncImageLoader.loadImageFromLocalPath(localPath);
                        // Downloading happens only when the local load failed and a url was given;
                        // the download writes to localPath and the file is then read back as a
                        // bitmap.
                        if (drawable == null && !StringUtils.isNullOrEmpty(url)) {
                            Bitmap bm = null;
                            if (AsyncUtils.downloadBitmapFromQiNiu(url, localPath)) {
                                bm = FileUtils.readAsBitmap(localPath);
                            }
                            if (bm != null) {
                                drawable = new BitmapDrawable(bm);
                            }
                        }
                        if (drawable != null) {
                            synchronized (mImageCache) {
                                mImageCache.put(localPath, new SoftReference<Drawable>(drawable));
                            }
                        }
                        // The message is sent even when drawable is null, so the handler still
                        // clears this path from mLoadingImage.
                        Message message = handler.obtainMessage(IMAGE_CALL_BACK_HANDLER_CODE,
                                drawable);
                        handler.sendMessage(message);
                        // This worker frees its slot and starts the oldest queued worker under the
                        // same lock used for enqueueing, so no more than five ever run.
                        synchronized (mWaitingThread) {
                            mRunningThread.remove(this);
                            if (!mWaitingThread.isEmpty()
                                    && mRunningThread.size() < IMAGE_LOAD_RUNNING_THREAD_MAX_NUMBER) {
                                Thread tmpThread = mWaitingThread.remove(0);
                                mRunningThread.add(tmpThread);
                                tmpThread.start();
                            }
                        }
                    }
                };
                // Registering the view also adds the path as a key, which marks it in flight
                // before the worker is started or queued.
                addLoadingImage(localPath, imageView);
                synchronized (mWaitingThread) {
                    if (mRunningThread.size() >= IMAGE_LOAD_RUNNING_THREAD_MAX_NUMBER) {
                        mWaitingThread.add(thread);
                    } else {
                        mRunningThread.add(thread);
                        thread.start();
                    }
                }
            } else {
                addLoadingImage(localPath, imageView);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Example of trimming: with 11 views waiting, a twelfth request drops the first one, so the
     * list stays at 11 and the earliest requester never receives the image.
     */
    private void addLoadingImage(String localPath, ImageView imageView) {
        List<ImageView> lLoadingImageView = mLoadingImage.get(localPath);
        if (lLoadingImageView == null) {
            lLoadingImageView = new ArrayList<ImageView>();
            lLoadingImageView.add(imageView);
        } else {
            if (lLoadingImageView.size() > IMAGE_VIEW_SIZE) {
                lLoadingImageView.remove(0);
            }
            lLoadingImageView.add(imageView);
        }
        mLoadingImage.put(localPath, lLoadingImageView);
    }

    /**
     * A read-only lookup that returns null for a missing or cleared entry; unlike loadDrawable, it
     * leaves a cleared entry in the map.
     */
    public Drawable getImageFromChache(String localPath) {
        Drawable drawable = null;
        synchronized (mImageCache) {
            if (mImageCache.containsKey(localPath)) {
                SoftReference<Drawable> softReference = mImageCache.get(localPath);
                if (softReference != null) {
                    drawable = softReference.get();
                }
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return null;
    }

    /**
     * Blocking and static, so it is called from the worker thread; a null or empty path returns
     * null without any I/O.
     */
    public static Drawable loadImageFromLocalPath(String localPath) {
        Drawable drawable = null;
        if (!StringUtils.isNullOrEmpty(localPath)) {
            Bitmap bm = BitmapFactory.decodeFile(localPath);
            if (bm != null) {
                drawable = new BitmapDrawable(bm);
            } else {
                // When the path does not decode as an image file, it is tried as a URL; a plain
                // file path throws MalformedURLException here, which is printed, and null is
                // returned.
                try {
                    URL aURL = new URL(localPath);
                    InputStream stream = (InputStream) aURL.getContent();
                    try {
                        drawable = Drawable.createFromStream(stream, "src");
                    } finally {
                        stream.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

}
