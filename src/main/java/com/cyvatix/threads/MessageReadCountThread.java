/*
 * Asks the server for the unread message count and avatar, using the cached user's id and token.
 * On status 0 it writes them back into the user cache and tells the app a message arrived. When
 * the count is positive, it also sends the MessageHandler a request to show a notification.
 */
package com.cyvatix.threads;

import com.cyvatix.JijiApp;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.modules.async.HttpApiGet;
import com.cyvatix.modules.message.MessageHandler;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 收到推送后向服务器获取未读消息数（count，以及最新消息的头像 avatar），
 * 存入用户缓存，通知界面刷新，并显示新消息通知。
 */
public class MessageReadCountThread extends Thread {

	@Override
	public void run() {
		final AsyncUser user = Setting.getAsyncUserCache();
		if (!user.isCachedValidate()) {
			return;
		}
		// One-element arrays let the anonymous request store results that run() reads after
		// analyticsResponse returns.
		final int[] count = { 0 };
		final String[] avatar = { "" };
		AsyncBaseRequest request = new AsyncBaseRequest() {
			@Override
			public HttpEntity sendRequest() {
				HttpApiGet apiGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.MESSAGE_UNREAD_COUNT);
				apiGet.addApiParams("uid", String.valueOf(user.getUserId()));
				apiGet.addApiParams("token", user.getTokenString());
				return apiGet.getData();
			}

			@Override
			public Object praserResponse(JSONObject json) {
				count[0] = getResponseValueFromJson("count", json, 0);
				avatar[0] = getResponseValueFromJson("avatar", json);
				return null;
			}
		};
		request.analyticsResponse();
		// Any non-zero status leaves the cache and the UI untouched.
		if (request.getStatusCode() != 0) {
			return;
		}
		user.setUnReadMessageCount(count[0]);
		user.setHasNewMessage(count[0] > 0);
		user.setMessageRelatedAvatar(avatar[0]);
		Setting.setAsyncUserCache(user);
		JijiApp.getInstance().sendMessageReceived();
		// A count of 0 still clears the new-message flag and refreshes the app, but shows no
		// notification.
		if (count[0] > 0) {
			JijiApp.getInstance().getMessageHandler()
					.obtainMessage(MessageHandler.MSG_NEW_MESSAGE, count[0], 0).sendToTarget();
		}
	}
}
