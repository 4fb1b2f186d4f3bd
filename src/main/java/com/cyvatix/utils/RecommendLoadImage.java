/*
 * Loads avatar and photo bitmaps for tagged views on a five-thread pool, downloading a file when
 * no local copy exists. Each tag is type, separator, then path. loadImageByUrl sets the root view
 * and window width and queues a task unless that tag is loading. The task reads or downloads the
 * file, scales photos, stores the result in bitmapMap and posts to a TaskHandler on the caller's
 * thread. The handler looks up the view by tag, sizes photo views and their parents, and shows the
 * bitmap; destory ends the instance.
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
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.DetailPhotoModle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecommendLoadImage {

	public static final String SEPERATOR = "@:@";
	public static final String IMAGE_TYPE_AVATAR = "AVATAR";
	public static final String IMAGE_TYPE_PHOTO = "PHOTO";	
	private int windowWidth;
	private View mView;
	/**
	 * A map from the constructor is used directly, so its owner sees the sizes written here and
	 * loses them on destory.
	 */
	private Map<String,DetailPhotoModle> mPhotoModles = new HashMap<String,DetailPhotoModle>();
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Shared between pool threads that fill it and the handler's thread that drains it.
	 */
	private Map<String,Bitmap> bitmapMap = new ConcurrentHashMap<String,Bitmap>();
	private Vector<String> loadingImagesList = new Vector<String>();
	
	public RecommendLoadImage() {
		
	}
	
	public RecommendLoadImage(Map<String,DetailPhotoModle> photo)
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
			if(!bitmapMap.containsKey(url)) {
				String path = getPathByTag(url);
				// A tag without the separator makes getPathByTag throw; the catch below then
				// clears its loading mark.
				String type = getTypeByTag(url);
				Bitmap bitmap = getPhotoBitmap(path, false);
				if(bitmap != null) {
					// Only photos are scaled so their shorter side equals the window width; for
					// example 800x600 with width 1080 scales by 1.8 to 1440x1080. Avatars keep
					// their decoded size.
					if(type.equals(IMAGE_TYPE_PHOTO)) {
						int bitmapWidth = bitmap.getWidth();
						int bitmapHeight = bitmap.getHeight();
						float maxHeight = windowWidth;
						if(bitmapWidth > bitmapHeight) {
							bitmap = ajustBitmap(bitmap, maxHeight / bitmapHeight);
						} else {
							bitmap = ajustBitmap(bitmap, (float)windowWidth / bitmapWidth);
						}
					}
					
					bitmapMap.put(url, bitmap);
					// The empty message only wakes the handler, which holds the tag itself.
					handler.sendMessage(msg);
				} else {
					loadingImagesList.remove(url);
				}
			}
			} catch (Throwable t) {
				// Catching Throwable covers failed reads and OutOfMemoryError; no message is sent
				// and the tag can be retried.
				loadingImagesList.remove(url);
			}
			
			return url;
		}
		
	}
	
	/**
	 * Bound to the Looper of the thread that calls loadImageByUrl, which is where the view is
	 * touched.
	 */
	private class TaskHandler extends Handler {
		String url;
		
		public TaskHandler(String url) {
			this.url = url;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(mView != null) {
				// The view is found by tag at delivery, so one that now carries another tag is
				// skipped and the bitmap dropped.
				ImageView imageView = (ImageView) mView.findViewWithTag(url);
				if(imageView != null) {
					
					Bitmap bitmap = bitmapMap.get(url);
					int height = imageView.getHeight();
					if(bitmap != null) {
						// Avatar views keep their layout and scale type; only photo views are
						// resized.
						if(getTypeByTag(url).equals(IMAGE_TYPE_PHOTO)) {
							if(bitmap.getWidth() > bitmap.getHeight()) {							
								imageView.setScaleType(ImageView.ScaleType.CENTER);
							} else {							
								imageView.setScaleType(ImageView.ScaleType.CENTER);
							}
							
							// The first display of a photo tag makes the view a window-width
							// square and records that size; later ones size the parent with the
							// view's current height.
							if(mPhotoModles.get(url) == null)
							{
								height = windowWidth;
								setImageViewLayoutParams(imageView,windowWidth,height);
								mPhotoModles.put(url, new DetailPhotoModle(windowWidth, height));
							}	
							setImageViewLayoutParams((View) imageView.getParent(), windowWidth, height);
						} 
						
						// Each decoded bitmap is shown once; a reload decodes or downloads again.
						bitmapMap.remove(url);
						loadingImagesList.remove(url);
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


	public void loadImageByUrl(String url, View viewGroup) {
		// Each call replaces the root view used by every pending handler, so results of earlier
		// calls are looked up in the newest view. A null view or an empty tag does nothing.
		if(viewGroup != null) {
			mView = viewGroup;
			if(!StringUtils.isNullOrEmpty(url)) {
				WindowManager wm = (WindowManager) mView.getContext().getSystemService(Context.WINDOW_SERVICE); 
				windowWidth = wm.getDefaultDisplay().getWidth();
				loadImage(url);
			}
		}
		
	}

	private void loadImage(String url) {
		// A tag that is already queued or running is not submitted a second time.
		if(!isLoading(url)) {
			loadingImagesList.add(url);
			executorService.submit(new TaskWithResult(new TaskHandler(url), url));
		}
	}

	/*
	 * Format: type + SEPERATOR + picPath
	 */
	public static String getPathByTag(String tag) {
			// "PHOTO@:@a/b.jpg" yields "a/b.jpg"; a tag without the separator throws
			// ArrayIndexOutOfBoundsException.
			String[] str = tag.split(SEPERATOR);
			
			return str[1];
	}
	
	public static String getTypeByTag(String tag) {
		// Without the separator the whole tag is returned, which matches neither type constant.
		String[] str = tag.split(SEPERATOR);
		
		return str[0];
	}
	
	/*
	 * get bitmap for this photo, downloading it when there is no local copy
	 */ 	
	public static Bitmap getPhotoBitmap(String path, boolean canRotate) {
		
		Bitmap photoBitmap = null;
		// The remote path maps to a local cache file. If that file is missing it is downloaded
		// there first and then read, so this call blocks; a failed download gives null.
		String localPath = RecommendNotes.getLocalPhotoPath(path);
		if(FileUtils.isFileExists(localPath)) {
			photoBitmap = FileUtils.readAsBitmap(localPath);
		} else {
			boolean success = AsyncUtils.downloadBitmapFromQiNiu(path, localPath);
			if(success) {
				photoBitmap = FileUtils.readAsBitmap(localPath);
			}
		}
		
		// With canRotate, portrait and square bitmaps are turned by 90 degrees.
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
		// This overload skips the cache and download and reads from the photo directory.
		Photo photo = new Photo(path);
		if(photo != null && photo.getPath() != null)
			photoBitmap = FileUtils.readAsBitmap(FileUtils.getPhotoPath()+photo.getPath());
		
		return photoBitmap;
	}
	
	public  static boolean setImageViewLayoutParams(View view, int width, int height) {
		// Edits the view's existing layout params in place, so the view must already have them;
		// always returns true.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = width;
		view.setLayoutParams(layoutParams);
		return true;
	}
	
	private static Bitmap ajustBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	public void destory() {

		// Running tasks are interrupted and later submits are rejected, so the instance cannot
		// load again.
		executorService.shutdownNow();
		bitmapMap.clear();
		mPhotoModles.clear();
		loadingImagesList.clear();
		if(mView != null) {
			mView = null;
		}
	}
	
}
