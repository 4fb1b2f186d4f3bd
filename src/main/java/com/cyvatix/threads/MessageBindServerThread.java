package com.cyvatix.threads;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.modules.async.HttpApiPost;
import com.cyvatix.modules.async.MessageBindDeviceRequest;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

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
		final String uid = String.valueOf(mUser.getUserId());
		final String token = mUser.getTokenString();
		if (mOperation == OPERATION_BIND) {
			new MessageBindDeviceRequest(uid, token, mPushToken).analyticsResponse();
		} else if (mOperation == OPERATION_REMOVE) {
			new AsyncBaseRequest() {
				@Override
				public HttpEntity sendRequest() {
					HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.MESSAGE_REMOVE_DEVICE);
					apiPost.addApiParams("uid", uid);
					apiPost.addApiParams("token", token);
					return apiPost.postData();
				}

				@Override
				public Object praserResponse(JSONObject json) {
					return null;
				}
			}.analyticsResponse();
		}
	}
}
