/*
 * Changes a user's password on a background thread. It checks connectivity, sends the uid, old and
 * new passwords and token in one request, and maps the returned status code to a message constant.
 * onPostExecute then passes that message, the task result and the View given to the constructor
 * back through the feedback callback on the UI thread.
 */
package com.cyvatix.workers;

import android.os.AsyncTask;
import android.view.View;

import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.modules.async.AsyncUpdatePassRequest;
import com.cyvatix.modules.share.HttpCommentStatus;

public class AsyncUpdatePasswordWorker extends
		AsyncTask<Void, Void, Boolean> {
	// the result with workers when running some background works
	public static final String ASYNC_UPDATE_SUCCESS = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_SUCCESS";

	public static final String ASYNC_UPDATE_FAILED = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_FAILED";

	public static final String ASYNC_UPDATE_NET_ERROR = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_ERROR";

	public static final String ASYNC_UPDATE_FAILED_INVAILD_TOKEN = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_FAILED_INVAILD_TOKEN";

	private AsyncFeedBack asyncFeedBack;

	private String uid;

	private String oldPassword;

	private String newPassword;

	private String token;

	/**
	 * Not touched by the background work; it is only handed back to the callback in onPostExecute.
	 */
	private View view;

	/**
	 * Assigned on every path of doInBackground and read in onPostExecute.
	 */
	private String message;

	public AsyncUpdatePasswordWorker(AsyncFeedBack feedback, String uid,
			String oldpassword, String newPassword, String token, View view) {

		this.asyncFeedBack = feedback;
		this.uid = uid;
		this.oldPassword = oldpassword;
		this.newPassword = newPassword;
		this.token = token;
		this.view = view;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		boolean res = false;

		if (HttpCommentStatus.isConnectingToInternet()) {

			AsyncUpdatePassRequest request = new AsyncUpdatePassRequest(
					uid, oldPassword, newPassword, token);

			request.analyticsResponse();

			int statusCode = request.getStatusCode();

			// 0 means success and 20010 the invalid-token message; every other code becomes
			// ASYNC_UPDATE_FAILED.
			if (statusCode == 0) {
				message = ASYNC_UPDATE_SUCCESS;
			} else {
				if (statusCode == 20010) {
					message = ASYNC_UPDATE_FAILED_INVAILD_TOKEN;
				} else {
					message = ASYNC_UPDATE_FAILED;
				}
			}
		} else {
			// Without a connection no request object is created or sent.
			message = ASYNC_UPDATE_NET_ERROR;
		}

		return res;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (asyncFeedBack != null) {
			// The view, not an avatar key as in the profile worker, is the third argument here.
			asyncFeedBack.processFeedback(message, result, view);
		}

	}

}
