/*
 * Downloads an image from a URL into a local file on a background thread and broadcasts whether it
 * worked. run does nothing, and sends no broadcast, when the URL is null or empty or the target
 * file already exists; otherwise the result of downloadAvatar becomes the broadcast value.
 */
package com.cyvatix.threads;

import android.util.Log;

import com.cyvatix.JijiApp;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * 下载用户头像至本地，并广播下载结果。
 */
public class AutoRequestAvatarThread extends Thread{
	String urlString;
	String fileName;
	
	public AutoRequestAvatarThread(String url,String localFile){
		this.urlString = url;
		this.fileName = localFile;
	}

	@Override
	public void run() {
		super.run();
			if(!StringUtils.isNullOrEmpty(urlString) && !FileUtils.isFileExists(fileName)){
					JijiApp.getInstance().sendAvatarCompleteBroadcast(downloadAvatar(this.urlString));				
			}		
	}
	
	
	/**
	 * download the avatar at the given url into fileName
	 * @param url
	 * @return whether the download succeeded
	 */
	private boolean downloadAvatar(String url){
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try { 
			 URL imageUrl = new URL(url);  
			 connection = (HttpURLConnection) imageUrl.openConnection();  
			 connection.setDoInput(true);  
			 connection.connect();  
			 inputStream = connection.getInputStream(); 
			 
			 BufferedInputStream bis = new BufferedInputStream(inputStream);
			 
			 fos = new FileOutputStream(new File(fileName));
			 
			 int length = 0 ;
			 
			 
			 int readBytes = 0;
			 
			 byte[] buffer = new byte[32 * 1024];
			 
			 // Copies the body in 32 KB chunks until read returns -1 at end of stream.
			 do{
				 readBytes = bis.read(buffer);
				 if(readBytes == -1)
					 break;
				 
				 length += readBytes;
				 fos.write(buffer,0,readBytes);
			 }while(true);
			 
			 fos.close();
			 bis.close();
			 
		} catch (Exception e) {   
			Log.d("AutoRequestAvatarThread", "Fail to decode file to bitmap.");
			// Once the output file exists, a failure closes it and deletes the partial file, so a
			// later run does not see it through the exists check and skip the download.
			if(fos != null){
				Util.closeSilently(fos);
				new File(fileName).delete();
			}
			return false; 
		} finally {
			// Runs on both success and failure, releasing the stream and connection on either
			// path.
			Util.closeSilently(fos);
			Util.closeSilently(inputStream);
			if(connection != null)
				connection.disconnect();
		}
		return true;
	}
}
