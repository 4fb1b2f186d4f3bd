/*
 * Starts the camera, the memo photo screen or a gallery chooser for a result, and estimates scale
 * factors from an image file's size.
 */
package com.cyvatix.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvatix.CreateMemoPhotoActivity;

import java.io.File;

public class PictureUtils {
	public static final int MB = 1<<20;
	public static final int KB = 1<<10;
	private static final String TAG = PictureUtils.class.getSimpleName();
	
	public static void  startCamera(Activity activity){
		Log.d(TAG, "start Camera from activity " + activity);
		try {
			// The camera app does not create the folder of its output file.
			new File("/sdcard/5jiji").mkdirs();
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/5jiji/CameraCache.jpg")));
			// All three starters use request code 1, so the caller's result handler cannot tell
			// them apart by code alone.
			activity.startActivityForResult(i, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void  startImage(Activity activity, Uri uri){
		Log.d(TAG, "start Camera from activity " + activity);
		try {
	       Intent i = new Intent(activity,CreateMemoPhotoActivity.class);
	       // The receiving activity must read the Uri under this exact extra key.
	       i.putExtra("com.cyvatix.DaysMemoPhotosActivity.uri", uri);
		   activity.startActivityForResult(i, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void startAlbum(Activity activity){
		Log.d(TAG, "start Album from activity " + activity);
        // 调用图库
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType("image/*");
        // The chooser has no title, so the system shows its default.
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        activity.startActivityForResult(wrapperIntent, 1);
	}
	
	public static int getSampleSize(File file) {
		// Bytes are divided by 20 KB in integer arithmetic and then square-rooted. A 2 MB file
		// gives 2097152/20480 = 102, whose root truncates to 10; files under 20 KB give 0.
		return (int) Math.sqrt(file.length()/(20*KB));
	}
	
	public static int getStandardSize(File file) {
		// Same scheme against 500 KB: a 2 MB file gives 2097152/512000 = 4, root 2, and files
		// under 500 KB give 0.
		return (int) Math.sqrt(file.length()/(500*KB));
	}
}
