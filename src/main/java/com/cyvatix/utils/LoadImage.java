/*
 * Loads photo bitmaps for tagged ImageViews inside one root view on a five-thread pool and
 * delivers them on the thread that asked for them. loadImageByUrl records the window width and
 * queues a task unless the same tag is already loading. The task reads and scales the bitmap,
 * parks it in bitmapMap and posts to a TaskHandler. That handler finds the view whose tag equals
 * the key, sizes the view and its parent, and sets the image. Worker and handler threads share
 * loadingImagesList and bitmapMap; setRootView must come before loading, and destory ends the
 * instance.
 */
package com.cyvatix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyvatix.models.db.Photo;
import com.cyvatix.models.others.DetailPhotoModle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadImage {

	public static final String SEPERATOR = ":";
	private int windowWidth;
	private View mView;
	/**
	 * Holds the size recorded per tag on first display. A map passed to the constructor is used
	 * directly, so the caller's map sees these writes and is cleared by destory.
	 */
	private Map<String,DetailPhotoModle> mPhotoModles = new HashMap<String,DetailPhotoModle>();
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Written by pool threads and read on the handler's thread, hence the synchronized wrapper. An
	 * entry lives only from decode until the handler consumes it.
	 */
	private Map<String,Bitmap> bitmapMap = Collections.synchronizedMap(new HashMap<String,Bitmap>());
	/**
	 * Tags that are queued or in flight. A tag leaves this list once it is shown or its loading
	 * fails, and only then can it be requested again.
	 */
	private Vector<String> loadingImagesList = new Vector<String>();
	
	public LoadImage() {
		
	}
	
	public LoadImage(Map<String,DetailPhotoModle> photo)
	{
		this();
		mPhotoModles = photo;
	}

	private class TaskWithResult implements Callable<String> {
		private String url;
		private Handler handler;
		
		public TaskWithResult(Handler handler, String url) {
			this.url = url;
			this.handler = handler;
		}
		
		@Override
		public String call() throws Exception {
			
			Message msg = new Message();
			try {
			// A tag whose bitmap is still waiting to be consumed is not decoded again.
			if(!bitmapMap.containsKey(url)) {
				Bitmap bitmap = getPhotoBitmap(url, false);
				if(bitmap != null) {
					// Scaling makes the shorter side equal the window width. With a width of 1080,
					// a 2000x1000 image gets scale 1080/1000 = 1.08 and becomes 2160x1080, and a
					// 1000x2000 image becomes 1080x2160.
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					float maxHeight = windowWidth;
					if(bitmapWidth > bitmapHeight) {
						bitmap = ajustBitmap(bitmap, maxHeight / bitmapHeight);
					} else {
						bitmap = ajustBitmap(bitmap, (float)windowWidth / bitmapWidth);
					}
					bitmapMap.put(url, bitmap);
					handler.sendMessage(msg);
				} else {
					// No bitmap means no message; clearing the mark lets a later call retry.
					loadingImagesList.remove(url);
				}
			}
			} catch (Throwable t) {
				// Catching Throwable also covers OutOfMemoryError while decoding or scaling; only
				// the loading mark is cleared.
				loadingImagesList.remove(url);
			}
			
			return url;
		}
		
	}
	
	/**
	 * Created on the thread that calls loadImageByUrl, so handleMessage runs on that thread's
	 * Looper, which must exist. The message carries nothing; the tag is held here.
	 */
	private class TaskHandler extends Handler {
		String url;
		
		public TaskHandler(String url) {
			this.url = url;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(mView != null) {
				// The view is looked up by tag at delivery time, so if it now carries another tag
				// it is not found and the bitmap is dropped.
				ImageView imageView = (ImageView) mView.findViewWithTag(url);
				if(imageView != null) {
					
					Bitmap bitmap = bitmapMap.get(url);
					int height = imageView.getHeight();
					if(bitmap != null) {					
						if(bitmap.getWidth() > bitmap.getHeight()) {							
							imageView.setScaleType(ImageView.ScaleType.CENTER);
						} else {							
							imageView.setScaleType(ImageView.ScaleType.CENTER);
						}
						
						// Only the first display of a tag forces the view to a window-width square
						// and records that size. Later displays size the parent with the view's
						// current height.
						if(mPhotoModles.get(url) == null)
						{
							height = windowWidth;
							setImageViewLayoutParams(imageView,windowWidth,height);
							mPhotoModles.put(url, new DetailPhotoModle(windowWidth, height));
						}
						
						// The bitmap is removed before display, so each decoded bitmap is shown
						// once and a reload decodes it again.
						bitmapMap.remove(url);
						loadingImagesList.remove(url);
						setImageViewLayoutParams((View) imageView.getParent(),windowWidth, height);
						imageView.setImageBitmap(bitmap);
						
					} else {
						bitmapMap.remove(url);
						loadingImagesList.remove(url);
					}
					
				} else {
					bitmapMap.remove(url);
					loadingImagesList.remove(url);
				}
			}

		}
		
	}

	private boolean isLoading(String url) {
		int count = Collections.frequency(loadingImagesList, url);
		return count > 0;
	}


	public void setRootView(View viewGroup) {
		// A null argument is ignored and keeps the previous root view.
		if(viewGroup != null) {
			mView = viewGroup;
		}
	}	

	public void loadImageByUrl(String url) {
		// Needs a root view from setRootView, because the window width is read through its
		// context. Null or empty tags are ignored.
		if(!StringUtils.isNullOrEmpty(url)) {
			WindowManager wm = (WindowManager) mView.getContext().getSystemService(Context.WINDOW_SERVICE); 
			windowWidth = wm.getDefaultDisplay().getWidth();
			loadImage(url);
		}
	}

	private void loadImage(String url) {
		// Deduplicates by tag: a second request while the first is queued or running is dropped.
		if(!isLoading(url)) {
			loadingImagesList.add(url);
			executorService.submit(new TaskWithResult(new TaskHandler(url), url));
		}
	}

	/*
	 * Format: prefix + SEPERATOR + picPath
	 */
	public static String getPathByTag(String tag) {
			// Returns the piece after the first separator, so "x:a.jpg" yields "a.jpg" and "x:a:b"
			// yields only "a". A tag without a separator throws ArrayIndexOutOfBoundsException.
			String[] str = tag.split(SEPERATOR);
			
			return str[1];
	}
	
	/*
	 * get bitmap for this photo
	 */ 	
	public static Bitmap getPhotoBitmap(String path, boolean canRotate) {
		
		Bitmap photoBitmap = null;
		// Takes a tag, not a path: the file part is cut out and read from the photo directory
		// given by FileUtils.getPhotoPath().
		Photo photo = new Photo(getPathByTag(path));
		if(photo != null && photo.getPath() != null)
			photoBitmap = FileUtils.readAsBitmap(FileUtils.getPhotoPath()+photo.getPath());
		// With canRotate, portrait and square bitmaps are turned by 90 degrees; landscape ones are
		// returned as read.
		if(canRotate && photoBitmap != null) {
			int height = photoBitmap.getHeight();
			int width = photoBitmap.getWidth();
			if(height >= width)
			{
				photoBitmap = FileUtils.RotateBitmap(photoBitmap, 90);
			}
		}
		
		return photoBitmap;
	}
	
	/*
	 * get bitmap for this photo
	 */ 	
	public static Bitmap getPhotoBitmap(String path) {
		
		Bitmap photoBitmap = null;
		// Unlike the two-argument overload, the argument is already the file part and is not
		// split.
		Photo photo = new Photo(path);
		if(photo != null && photo.getPath() != null)
			photoBitmap = FileUtils.readAsBitmap(FileUtils.getPhotoPath()+photo.getPath());
		
		return photoBitmap;
	}
	
	/*
	 * get bitmap for this photo
	 */ 	
	public static Bitmap getPhotoBitmapByRawPath(String path) {
		
		Bitmap photoBitmap = null;
		// Reads the path as given, with no photo directory prefix, and returns null when no file
		// exists there.
		if(FileUtils.isFileExists(path))
		{
			photoBitmap = FileUtils.readAsBitmap(path);
		}		
		
		return photoBitmap;
	}
	
	public  static boolean setImageViewLayoutParams(View view, int width, int height) {
		// Changes the view's existing layout params in place, so the view must already have them;
		// the result is always true.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = width;
		view.setLayoutParams(layoutParams);
		return true;
	}
	
	private static Bitmap ajustBitmap(Bitmap bitmap, float scale) {
		// Scales both axes by the same factor with filtering, keeping the aspect ratio.
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	public void destory() {

		// shutdownNow interrupts running tasks, and later submits are rejected, so this instance
		// cannot load again.
		executorService.shutdownNow();
		bitmapMap.clear();
		mPhotoModles.clear();
		loadingImagesList.clear();
		if(mView != null) {
			mView = null;
		}
	}
	
}
