/*
 * Runs a login request off the UI thread and turns its status code into one of the message
 * constants, then hands that message, the Boolean result and the tapped view to the feedback
 * object on the UI thread. On success it builds an AsyncUser from the response, starts a
 * background avatar download when needed, and passes the user to the application object.
 */
package com.cyvatix.workers;

import android.os.AsyncTask;
import android.view.View;

import com.cyvatix.JijiApp;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.modules.async.AsyncLoginRequest;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.threads.AutoRequestAvatarThread;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

public class AsyncLoginWorker extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * Message keys passed to AsyncFeedBack.processFeedback, which tell the caller which outcome
	 * occurred.
	 */
	public static final String ASYNC_LOGIN_EXCEPTION = "com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_EXCEPTION";
	public static final String ASYNC_LOGIN_FAILED = "com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_FAILED";
	public static final String ASYNC_LOGIN_SUCCESS = "com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_SUCCESS";
	public static final String ASYNC_LOGIN_EMAIL_INACTIVE = "com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_EMAIL_INACTIVE";
	public static final String ASYNC_LOGIN_REPEAT_EMAIL = "com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_REPEAT_EMAIL";
	public static final String ASYNC_LOGIN_NET_ERROR = "com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_ERROR";

	private AsyncFeedBack asyncFeedBack;

	// Request Data
	private String message;
	private String email;
	private String password;

	// Click View
	private View view;

	public AsyncLoginWorker(AsyncFeedBack feedback, String email, String password, View view) {
		this.asyncFeedBack = feedback;
		this.email = email;
		this.password = password;
		this.view = view;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		boolean res = false;

		// Without a connection no request is made and only the network error key is set.
		if (HttpCommentStatus.isConnectingToInternet()) {

			// Calling Login Module
			AsyncLoginRequest loginRequest = new AsyncLoginRequest(email, password);
			loginRequest.analyticsResponse();
			// Status codes handled: 0 success, 20050 inactive email, 20024 repeated email, -1
			// exception; any other value maps to the failed key.
			int retCode = loginRequest.getStatusCode();

			if (retCode == 0) {

				// The avatar file path is fixed, so every login shares one local avatar file.
				AsyncUser asyncUser = new AsyncUser(loginRequest.getNickName(), password, email,
						loginRequest.getAvatar(), "/sdcard/5jiji/UserAvatar.jpg", loginRequest.getUid());
				asyncUser.setExpireTime(loginRequest.getExpire());
				asyncUser.setTokenString(loginRequest.getToken());
				asyncUser.setSuperUser(loginRequest.isSuperUser());

				// There's something invalidate with user entity
				if (!asyncUser.isCachedValidate()) {

					message = ASYNC_LOGIN_FAILED;

				} else {
					String avatarString = asyncUser.getAvatorUrl();
					// The avatar is downloaded only when the server sent a non-empty URL and the
					// local file is absent, so an existing file is never re-fetched.
					if (!StringUtils.isNullOrEmpty(avatarString)
							&& !FileUtils.isFileExists(asyncUser.getAvatorFileName())) {
						AutoRequestAvatarThread thread = new AutoRequestAvatarThread(avatarString,
								asyncUser.getAvatorFileName());
						thread.start();
					}

					// Process message
					message = ASYNC_LOGIN_SUCCESS;
					// The success key is set before the user is handed to the application.
					JijiApp.getInstance().doAsyncLogin(asyncUser);
				}

				// Login failed but server side
			} else if (retCode == 20050) {
				message = ASYNC_LOGIN_EMAIL_INACTIVE;
			} else if (retCode == 20024) {
				message = ASYNC_LOGIN_REPEAT_EMAIL;
			}

			else {
				if (retCode == -1) {
					message = ASYNC_LOGIN_EXCEPTION;
				} else {
					message = ASYNC_LOGIN_FAILED;
				}
			}

			// Login failed but client side
		} else {

			message = ASYNC_LOGIN_NET_ERROR;

		}

		return res;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (asyncFeedBack != null) {
			// Runs on the UI thread; with a null feedback object the outcome is dropped.
			asyncFeedBack.processFeedback(message, result, view);
		}

	}
}
