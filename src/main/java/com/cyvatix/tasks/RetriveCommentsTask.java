/*
 * Fetches one page of comments for a memo's weibo post on a background thread and reports the
 * outcome to an AsyncFeedBack. doInBackground starts a WeiboCommentsRequest and polls it once a
 * second until its three comment sources all report done or 30 polls pass. It then picks a status
 * string, and saves and returns the comments when any arrived. onPostExecute hands the message,
 * requestResult and result to the callback on the UI thread.
 */
package com.cyvatix.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.modules.share.WeiboCommentsRequest;

import java.util.Vector;

public class RetriveCommentsTask extends AsyncTask<Void, Void, Object> {

	public static final  String RETRIVE_COMMENTS_SUCCESS_NO_DATA = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_SUCCESS_NO_DATA";
	public static final  String RETRIVE_COMMENTS_SUCCESS = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_SUCCESS";
	public static final  String RETRIVE_COMMENTS_FAILED = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_FAILED";
	public static final String RETRIVE_COMMENTS_NO_NET = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_NO_NET";
	public static final String RETRIVE_COMMENTS_NET_ERROR = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_NET_ERROR";
	/**
	 * Poll limit; with the one-second sleep, waiting is capped at about 30 seconds.
	 */
	private static final int MAX_REQUEST_TIME = 30;
	
	/**
	 * Counts completed polls; reaching MAX_REQUEST_TIME is how the code detects a timeout.
	 */
	private int mTimeCount = 0;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the background
	 * work finishes.
	 */
	private boolean requestResult = false;
	private String message;
	
	private DatabaseHelper dbHelper;
	private AsyncFeedBack mFeedBack;
	
	private boolean isFirstRequest;
	private int currentPage;
	private String memoUUid;
	private Memo_weibo memo_weibo;
	
	public RetriveCommentsTask(DatabaseHelper helper,AsyncFeedBack mFeedBack,boolean isFirstRequest,int currentPage,String memoUUid,Memo_weibo memo_weibo){
		this.dbHelper = helper;
		this.mFeedBack = mFeedBack;
		this.isFirstRequest = isFirstRequest;
		this.currentPage = currentPage;
		this.memoUUid = memoUUid;
		this.memo_weibo = memo_weibo;
		this.message = "";
	}
	
	@Override
	protected Object doInBackground(Void... arg0) {//如果请求结束返回数据
		WeiboCommentsRequest request = new WeiboCommentsRequest(memo_weibo, dbHelper , isFirstRequest , currentPage , memoUUid);
		if (HttpCommentStatus.isConnectingToInternet()) {
			request.start();
			// An interrupted sleep is only printed and still counts as a poll.
			while(!isRequestEnd(request) && (mTimeCount<MAX_REQUEST_TIME)){
				Log.d("Comments Request", "Sina " + String.valueOf(request.isSinaComRequestEnd()));
				Log.d("Comments Request", "Tenc " + String.valueOf(request.isTencComRequestEnd()));
				Log.d("Comments Request", "Umeng " + String.valueOf(request.isUmengCommentRequestEnd()));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mTimeCount = mTimeCount + 1;
			}
			Vector<Weibo_comment> recNotes = request.getWeiboCommentsForOneRequest();
			// An empty list before the timeout means the request finished with nothing new, so
			// nothing is saved and null is returned.
			if(recNotes.isEmpty() && mTimeCount < MAX_REQUEST_TIME){//本地没有需要读取的
				message = RETRIVE_COMMENTS_SUCCESS_NO_DATA;
				requestResult = true;
			} else if(!recNotes.isEmpty() ||mTimeCount<MAX_REQUEST_TIME) {
				request.saveDataToDb();
				message = RETRIVE_COMMENTS_SUCCESS;
				requestResult = true;
				return recNotes;
			} else {//在请求时间内,网络不给力
				// Only an empty result after a timeout reaches this branch.
				message = RETRIVE_COMMENTS_NET_ERROR;
				requestResult = false;
			}
		} else {//无网络连接,不需要向服务器发送请求
			requestResult = false;
			message = RETRIVE_COMMENTS_NO_NET;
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
	
	/**
	 * True only when all three comment sources have finished.
	 */
	private boolean isRequestEnd(WeiboCommentsRequest request){
		return request.isSinaComRequestEnd() && request.isTencComRequestEnd() && request.isUmengCommentRequestEnd();
	}

}
