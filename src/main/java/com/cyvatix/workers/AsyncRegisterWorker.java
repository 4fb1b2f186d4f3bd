/*
 * Registers a new account off the UI thread in two stages: first it optionally uploads a local
 * avatar image, then it sends the register request with the uploaded key as avatar URL. The status
 * code becomes one of the message constants. On success it builds an AsyncUser and passes it to
 * the application object, as login does. onPostExecute reports the message and result to the
 * feedback object without any view.
 */
package com.cyvatix.workers;

import android.os.AsyncTask;

import com.cyvatix.JijiApp;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.modules.async.AsyncImageRequest;
import com.cyvatix.modules.async.AsyncRegisterRequest;
import com.cyvatix.modules.share.HttpCommentStatus;

public class AsyncRegisterWorker extends AsyncTask<Void, Void, Boolean> {
	public static final String ASYNC_REGISTER_REPEAT_EMAIL = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_REPEAT_EMAIL";
	public static final String ASYNC_REGISTER_EXCEPTION = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_EXCEPTION";
	public static final String ASYNC_REGISTER_FAILED = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_FAILED";
	public static final String ASYNC_REGISTER_INVALID_USERNAME = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_INVALID_USERNAME";
	public static final String ASYNC_REGISTER_SUCCESS = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_SUCCESS";
	public static final String ASYNC_REGISTER_NET_ERROR = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_ERROR";
	/**
	 * Registration succeeded but the chosen avatar could not be uploaded.
	 */
	public static final String ASYNC_REGISTER_SUCCESS_NO_AVATAR = "com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_SUCCESS_NO_AVATAR";

	private AsyncFeedBack asyncFeedBack;

	private String message;

	private String email;
	private String password;
	private String nickname;

	private String avaterLocalPath;
	/**
	 * Starts as an empty string and is replaced only by a successful upload, so the register
	 * request sends "" when there is no avatar or the upload fails.
	 */
	private String avaterUrl;
	private boolean hasAvatar;

	public AsyncRegisterWorker(AsyncFeedBack asyncFeedBack, String email, String password, String nickname,
			String avaterLocalPath, boolean hasAvatar) {
		this.asyncFeedBack = asyncFeedBack;
		this.email = email;
		this.password =password;
		this.nickname = nickname;
		this.avaterLocalPath = avaterLocalPath;
		this.hasAvatar = hasAvatar;
		this.avaterUrl = "";
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean res = false;
		boolean saveRet = false;

		if (HttpCommentStatus.isConnectingToInternet()) {

			// Stage 1, upload user avatar to qni yun.
			if (hasAvatar) {
				// saveRet stays false when hasAvatar is false, which is why the no-avatar message
				// also checks hasAvatar.
				saveRet = saveAvatarToQiNiu();
			}

			// Stage 2 request register.
			AsyncRegisterRequest registerRequest = new AsyncRegisterRequest(email, password, nickname, avaterUrl);
			registerRequest.analyticsResponse();
			int retCode = registerRequest.getStatusCode();
			// Status codes handled: 0 success, 20024 repeated email, 20022 invalid username; any
			// other value maps to the failed key.
			if (retCode == 0) {

				// Initializing basic user info
				AsyncUser asyncUser = new AsyncUser(nickname, password, email, avaterUrl, "/sdcard/5jiji/UserAvatar.jpg",
						registerRequest.getUid());
				asyncUser.setExpireTime(registerRequest.getExpire());
				asyncUser.setTokenString(registerRequest.getToken());


				// Process message
				if (hasAvatar && saveRet == false)
					message = ASYNC_REGISTER_SUCCESS_NO_AVATAR;
				else
					message = ASYNC_REGISTER_SUCCESS;

				// Update Model.
				JijiApp.getInstance().doAsyncLogin(asyncUser);
				// Register failed but server side
			} else if (retCode == 20024) {
				message = ASYNC_REGISTER_REPEAT_EMAIL;
			} else if (retCode == 20022) {
				message = ASYNC_REGISTER_INVALID_USERNAME;
			} else {
				message = ASYNC_REGISTER_FAILED;
			}

			// Register failed but client side
		} else {
			message = ASYNC_REGISTER_NET_ERROR;
		}
		return res;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (asyncFeedBack != null) {
			// Passes null as the view, unlike the login and reset workers.
			asyncFeedBack.processFeedback(message, result, null);
		}
	}

	private boolean saveAvatarToQiNiu() {

		// The request is built from the email, the literal "avatar", the current time in
		// milliseconds and the local file path.
		AsyncImageRequest imageRequest = new AsyncImageRequest(email, "avatar", String.valueOf(System
				.currentTimeMillis()), avaterLocalPath);

		boolean result;
		result = imageRequest.uploadFileToQiNiu();

		if (result) {
			// The upload's unique key becomes the avatar URL sent in stage 2; on failure avaterUrl
			// keeps its empty value.
			avaterUrl = imageRequest.getUniqueKey();
		}

		return result;
	}
}
