/*
 * Loads bitmaps for tagged ImageViews inside one parent view on a five-thread pool and hands them
 * back to the thread that asked. Each tag string carries a prefix and the image URL joined by
 * SEPERATOR. A worker looks for the URL's MD5-named file in the weibo cache, downloads and caches
 * the image when it is absent, and parks the result in bitmapMap. A per-URL Handler then finds the
 * ImageView whose tag equals the full string, sets the bitmap and drops both the map entry and the
 * in-flight mark in loadingImagesList. destory shuts down the pool and clears this shared state.
 */
package com.cyvatix.modules.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvatix.models.db.Photo;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Replaced on every loadImageByUrl call, so handlers search only the most recently passed
     * view.
     */
    private ViewGroup mView; 
    private ExecutorService executorService = Executors.newFixedThreadPool(5); 
    private Map<String,Bitmap> bitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>( ));
    /**
     * Tags currently queued or downloading. A tag is added before its task is submitted and
     * removed once it is displayed, discarded or failed, so repeat requests in between are
     * ignored.
     */
    private Vector<String> loadingImagesList = new Vector<String>();
    public static final String SEPERATOR = "@:@";

	private boolean isLoading(String imageUrl) {
    	int freq = Collections.frequency(loadingImagesList, imageUrl );
    	return freq > 0 ;
	}
    
    /**
     * Takes the full tag string (prefix, SEPERATOR, URL), not a bare URL. A null view returns
     * before mView is replaced, while an empty tag returns after it.
     */
    public void loadImageByUrl(String imageUrl, ViewGroup view) {
    	if(view == null ) return;
    	mView = view;
    	if(StringUtils.isNullOrEmpty(imageUrl) ) return;
    	loadImage(imageUrl);
    }
    
    private void loadImage(String imageUrl) {
    	if(isLoading(imageUrl))	return;
    	loadingImagesList.add(imageUrl);
    	// The TaskHandler is built on the calling thread, so it binds to that thread's Looper and
    	// the view update runs there; the caller therefore needs a Looper.
    	executorService.submit(new TaskWithResult(new TaskHandler(imageUrl), imageUrl));
    }

    
    private Bitmap getBitmap(String path) {
    	// The tag's URL part is both the download address and, once hashed, the cache file name,
    	// matching what getBitmapFromNet saves.
    	String key = getPathByTag(path);
    	Bitmap bitmap = getPhotoBitmap(getMD5Str(key));
		if(bitmap == null) {
			bitmap = getBitmapFromNet(key);
		}
		 
		return bitmap;
	}
    
    private Bitmap getBitmapFromNet(String path) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL weiboUrl =new URL(path);
			conn = (HttpURLConnection)  weiboUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			// Saved under the same MD5 name that getBitmap looks up, so the next request for this
			// URL reads from disk.
			FileUtils.saveBitmap(bitmap, FileUtils.getWeiboCachePath(), getMD5Str(path));
		    is.close();
		} catch(Exception expt) {  
		} finally {
			if(is != null) {
				try { is.close(); } catch(Exception e) { }
			}
			if(conn != null) conn.disconnect();
		}
		return bitmap;
	}
    
    /**
     * 用split()取得path
     */
    public static String getPathByTag(String  id) {
    	// split takes a regex, but SEPERATOR has no special characters, so it matches literally.
    	// "7@:@img/a.jpg" yields "img/a.jpg"; a string with no separator throws
    	// ArrayIndexOutOfBoundsException.
    	String[] target = id.split(SEPERATOR);
    	return target[1];
    }
    
    
    public static Bitmap getPhotoBitmap(String id, boolean rotation ) {
    	
		// Looks the record up by the hashed URL part of the tag, the same key the cache uses.
		Photo photoInfo = new Photo(getMD5Str(getPathByTag(id)));
		Bitmap bitmap = null;
		
		if(photoInfo != null && photoInfo.getPath() != null ) {
			String photoPath = FileUtils.getPhotoPath() +  photoInfo.getPath();
			bitmap = FileUtils.readAsBitmap(photoPath);
		}
		if(rotation && bitmap != null) {
			int height = bitmap.getHeight();
			int width  = bitmap.getWidth();
			// Portrait or square images are turned 90 degrees, so a 300x400 bitmap is rotated
			// while a 400x300 one is left as is.
			if( height >= width ) {
				bitmap = FileUtils.RotateBitmap(bitmap, 90);
			}
		}
		
		return bitmap ;
		 
	}
    
    public static Bitmap getPhotoBitmap(String path ) {
    	Bitmap bitmap = null;
    	if(!StringUtils.isNullOrEmpty(path) ) { 
	    	// path is expected to be an MD5 file name from getMD5Str; null or empty returns null
	    	// without touching disk.
	    	String photoPath = FileUtils.getWeiboCachePath() +  path;
	    	bitmap = FileUtils.readAsBitmap(photoPath);
    	} 
    	return bitmap ;	
    }
    
    
    
    private static String getMD5Str(String plainText) {
        MessageDigest algorithm = null;
		try {
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   
        byte messageDigest[] = algorithm.digest();  
        
        StringBuffer md5StrBuff = new StringBuffer();  
        for (int i = 0; i < messageDigest.length; i++) {   
            if (Integer.toHexString(0xFF & messageDigest[i])  
                            .length() == 1) {  
                md5StrBuff.append("0").append(  
                        Integer.toHexString(0xFF & messageDigest[i]));  
            } else {  
                md5StrBuff.append(Integer.toHexString(0xFF & messageDigest[i]));  
            }  
    } 
        
        // The 16-byte digest gives 32 hex digits, each byte padded to two. Characters 8 through 23
        // are kept, giving a 16-character uppercase name.
        return md5StrBuff.substring(8,24).toString().toUpperCase() ;
    }
    
    private class TaskWithResult implements Callable<String> {  
        private Handler handler;  
        private String url;  
        
        public TaskWithResult(Handler handler, String url) {  
            this.url = url;  
            this.handler = handler;  
        }  
  
        @Override
        public String call() throws Exception {  
            // The message is empty because the handler already knows its URL and reads the bitmap
            // from bitmapMap.
            Message msg = new Message(); 
            try {
            // A tag already in bitmapMap is waiting for its handler, so no second fetch is
            // started.
            if(!bitmapMap.containsKey(url)) {
	            Bitmap bitmap = getBitmap(url);
	            if( bitmap != null) {
		            bitmapMap.put(url, bitmap);
		            handler.sendMessage(msg);
	            } else {
	            	// Clearing the mark on a miss lets a later call retry this tag.
	            	loadingImagesList.remove(url);
	            }
            }
            } catch (Exception e) {
            	e.printStackTrace();
            	loadingImagesList.remove(url);
            	throw e;
            }
            return url;  
        }  
    } 
    
    
    private class TaskHandler extends Handler {  
    	String url;  
        
        public TaskHandler(String url) {
        	 this.url = url;
        }  
  
        @Override  
        public void handleMessage(Message msg) { 
        	if(mView == null ) return ;
        	ImageView imageView = (ImageView)mView.findViewWithTag(url);
        	// The tagged view may no longer be in mView; the bitmap is then dropped rather than
        	// held.
        	if( imageView == null) {
        		bitmapMap.remove(url);
        		loadingImagesList.remove(url);
        		return;
        	}
        	Bitmap bitmap = bitmapMap.get(url);
        	if( bitmap != null) {
        		imageView.setImageBitmap(bitmap);
        		// Removed once shown, so the map holds bitmaps only between download and display.
        		bitmapMap.remove(url);
            	loadingImagesList.remove(url);
        	} else {
        		loadingImagesList.remove(url);
        	}
        	
        }  
    }

	public void destory() {
		executorService.shutdownNow();
		bitmapMap.clear();
		loadingImagesList.clear();
		if(mView != null) mView = null;
	}  
}
