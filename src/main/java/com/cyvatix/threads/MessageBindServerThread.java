/*
 * Runs a single bind or unbind call to the server off the main thread for the user passed in. It
 * does nothing when that user is null or its session is not valid.
 */
package com.cyvatix.threads;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.modules.async.MessageBindDeviceRequest;

/**
 * 把推送token绑定到用户（operation 0），或在退出登录时解除绑定（operation 1）。
 */
public class MessageBindServerThread extends Thread {

	public static final int OPERATION_BIND = 0;
	public static final int OPERATION_REMOVE = 1;

	private AsyncUser mUser;
	private String mPushToken;
	private int mOperation;

	public MessageBindServerThread(AsyncUser user, String pushToken, int operation) {
		mUser = user;
		mPushToken = pushToken;
		mOperation = operation;
	}

	@Override
	public void run() {
		// The passed user is used, since on logout the cache is already cleared.
		if (mUser == null || !mUser.isSessionValidate()) {
			return;
		}
		if (mOperation == OPERATION_BIND) {
			// Binding sends the user id as decimal text, the session token and the push token. The
			// response is parsed but its result is not examined here.
			new MessageBindDeviceRequest(String.valueOf(mUser.getUserId()), mUser.getTokenString(), mPushToken)
					.analyticsResponse();
		} else if (mOperation == OPERATION_REMOVE) {
			// Any operation value other than 0 or 1 sends nothing.
			AsyncBaseRequest.postForStatus(HttpApiConst.MESSAGE_REMOVE_DEVICE, mUser);
		}
	}
}
