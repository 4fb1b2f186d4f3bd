/*
 * Runs a profile update off the UI thread. When a local avatar path is given, it first uploads
 * that image and keeps the returned key. It then sends the avatar key and nickname, with the token
 * and uid, and turns the server status into one of the message constants. The message and avatar
 * key are fields written in doInBackground and read later in onPostExecute, which hands them and
 * the task result to the feedback callback on the UI thread.
 */
package com.cyvatix.workers;

import android.os.AsyncTask;

import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.modules.async.AsyncImageRequest;
import com.cyvatix.modules.async.AsyncUpdateUserInfoRequest;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.utils.StringUtils;

public class AsyncUpdateInfoWorker extends AsyncTask< Void, Void, Boolean > {
	
	public static final String ASYNC_UPDATE_SUCCESS="com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_SUCCESS";
	
	public static final String ASYNC_UPDATE_FAILED="com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_FAILED";
	
	public static final String ASYNC_NET_ERROR="com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_NET_ERROR";
	
	public static final String ASYNC_UPDATE_FAILED_INVAILD_TOKEN="com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_FAILED_INVAILD_TOKEN";
	
	public static final String ASYNC_UPDATE_INVALID_USERNAME="com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_REGISTER_INVALID_USERNAME";
	
	public static final String ASYNC_UPDATE_AVATAR_FAILED="com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_AVATAR_FAILED";
	
	private AsyncFeedBack asyncFeedBack;
	
	private String uid;
	
	private String emailString;
	
	private String token;
	
	private String message;
	
	private String nicknameString;
	
	private String avatarString;
	
	/**
	 * Local image to upload, taken from the constructor's avatar argument; avatarString is not set
	 * by the constructor and stays null until an upload succeeds.
	 */
	private String avaterLocalPath;

	
	public AsyncUpdateInfoWorker(AsyncFeedBack asyncFeedBack,String email,String uid,String token,String nickname,String avatar) {
		this.asyncFeedBack = asyncFeedBack;
		this.uid = uid;
		this.emailString = email;
		this.token = token;
		this.nicknameString = nickname;
		this.avaterLocalPath = avatar;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		boolean res = false;

		if(HttpCommentStatus.isConnectingToInternet())
		{
			// A null or empty path skips the upload, so the profile request is built with a null
			// avatar key.
			if(!StringUtils.isNullOrEmpty(avaterLocalPath))
			{
				// A failed upload ends the task here with ASYNC_UPDATE_AVATAR_FAILED, before any
				// profile request is sent.
				if(!saveAvatarToQiNiu())
				{
					
					message = ASYNC_UPDATE_AVATAR_FAILED;
					
					return res;
				}
			}
			
			AsyncUpdateUserInfoRequest request = new AsyncUpdateUserInfoRequest(avatarString,
					nicknameString, token, uid);
			
			request.analyticsResponse();
			
			int statusCode = request.getStatusCode();
			
			// Status 0 maps to success, 20010 to the invalid-token message, 20022 to the
			// invalid-username message, and any other code to the generic failure.
			if(statusCode== 0)
			{
				message=ASYNC_UPDATE_SUCCESS;
				
			}
			else if(statusCode == 20010)
			{
				message=ASYNC_UPDATE_FAILED_INVAILD_TOKEN;
			}
			else if(statusCode == 20022)
			{
				message = ASYNC_UPDATE_INVALID_USERNAME;
			}
			else
			{
				message=ASYNC_UPDATE_FAILED;
			}
			
		}
		else
		{
			// With no connection, neither the upload nor the profile request is attempted.
			message = ASYNC_NET_ERROR;
		}
		
		return res;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if(asyncFeedBack != null)
		{
			asyncFeedBack.processFeedback(message,result,avatarString);
		}
	}
	
	private boolean saveAvatarToQiNiu()
	{
		// The image request gets the email, the label "avatar" and the current time in
		// milliseconds along with the local path.
		AsyncImageRequest imageRequest = new AsyncImageRequest(emailString, "avatar", 
				String.valueOf(System.currentTimeMillis()), avaterLocalPath);
		
		boolean result = imageRequest.uploadFileToQiNiu();
		
		if(result)
		{
			// The key is kept only when the upload succeeds; it is later sent with the profile
			// request and passed to the callback.
			this.avatarString = imageRequest.getUniqueKey();
		}
		
		return result;
	}
}
