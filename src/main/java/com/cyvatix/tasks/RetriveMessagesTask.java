/*
 * Loads one page of messages for the cached async user on a background thread. onPostExecute
 * passes a status string, a success flag and the list to an AsyncFeedBack. Without connectivity no
 * request is made. A non-zero status code from MessageListRequest gives the net-error status with
 * a null result.
 */
package com.cyvatix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.MessageListRequest;
import com.cyvatix.modules.message.MessageModel;
import com.cyvatix.modules.share.HttpCommentStatus;

import java.util.List;

public class RetriveMessagesTask extends AsyncTask<Void, Void, Object> {
	public static final int INVALID_VALUE = -1;
	public static final  String RETRIVE_MESSAGES_SUCCESS_NO_DATA = "com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_SUCCESS_NO_DATA";
	public static final  String RETRIVE_MESSAGES_SUCCESS = "com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_SUCCESS";
	public static final  String RETRIVE_MESSAGES_FAILED = "com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_FAILED";
	public static final String RETRIVE_MESSAGES_NO_NET = "com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_NO_NET";
	public static final String RETRIVE_MESSAGES_NET_ERROR = "com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_NET_ERROR";
	/**
	 * Stays false on every path that returns null, so the flag and the status string agree.
	 */
	private boolean requestResult = false;
	private String message;
	
	private int pageNum;
	private int pageSize;
	
	private AsyncFeedBack mFeedBack;
	
	/**
	 * The constructor takes pageSize before pageNum, while MessageListRequest takes pageNum first.
	 */
	public RetriveMessagesTask(Context mContext,AsyncFeedBack mFeedBack,DatabaseHelper dbHelper,int pageSize,int pageNum) {
		this.mFeedBack = mFeedBack;
		this.pageSize = pageSize;
		this.pageNum = pageNum;
	}
	@Override
	protected Object doInBackground(Void... params) {
		if (HttpCommentStatus.isConnectingToInternet()) {
			
			// The token and user id for the request both come from this cached user.
			AsyncUser user = Setting.getAsyncUserCache();
			
			MessageListRequest request = new MessageListRequest(pageNum, pageSize, user.getTokenString(),String.valueOf(user.getUserId()));
			// The status code and message list are read from the request only after
			// analyticsResponse() has run.
			request.analyticsResponse();
			
			// Status 0 counts as success; both branches return the same list and differ only in
			// the status string.
			if(request.getStatusCode()== 0)
			{
				List<MessageModel> messages = request.getMessages();
				if(messages.isEmpty()) {
					message = RETRIVE_MESSAGES_SUCCESS_NO_DATA;
					requestResult = true;
					return messages;
				} else{
					message = RETRIVE_MESSAGES_SUCCESS;
					requestResult = true;
					return messages;
				}
			}
			else
			{//在请求时间内,网络不给力
				message = RETRIVE_MESSAGES_NET_ERROR;
			}
		} else {//无网络连接,不需要向服务器发送请求
			message = RETRIVE_MESSAGES_NO_NET;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mFeedBack != null) {
			mFeedBack.processFeedback(message, requestResult, result);
		}
	}
}
