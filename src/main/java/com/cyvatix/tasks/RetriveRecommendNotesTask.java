/*
 * Fetches one page of recommended notes on a background thread and passes a status string, a
 * success flag and the notes to an AsyncFeedBack. A request is made only when connected. A null
 * result set or a non-zero status gives the net-error status and a null result.
 */
package com.cyvatix.tasks;

import android.os.AsyncTask;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.modules.async.AsyncRecommendNotesRequest;
import com.cyvatix.modules.share.HttpCommentStatus;

import java.util.ArrayList;
import java.util.List;

public class RetriveRecommendNotesTask extends AsyncTask<Void, Void, Object> {
	public static final int INVALID_VALUE = -1;
	public static final  String RETRIVE_NOTES_SUCCESS_NO_DATA = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_SUCCESS_NO_DATA";
	public static final  String RETRIVE_NOTES_SUCCESS = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_SUCCESS";
	public static final  String RETRIVE_NOTES_FAILED = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_FAILED";
	public static final String RETRIVE_NOTES_NO_NET = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_NO_NET";
	public static final String RETRIVE_NOTES_NET_ERROR = "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_NET_ERROR";
	/**
	 * Stays false on every path that returns null, so the flag and the status string agree.
	 */
	private boolean requestResult = false;
	private String message;
	
	private int pageNum;
	private int pageSize;
	
	private AsyncFeedBack mFeedBack;
	
	/**
	 * The constructor takes pageSize before pageNum, while AsyncRecommendNotesRequest takes
	 * pageNum first.
	 */
	public RetriveRecommendNotesTask(AsyncFeedBack mFeedBack,DatabaseHelper dbHelper,int pageSize,int pageNum) {
		this.mFeedBack = mFeedBack;
		this.pageSize = pageSize;
		this.pageNum = pageNum;
	}
	@Override
	protected Object doInBackground(Void... params) {
		if (HttpCommentStatus.isConnectingToInternet()) {
			
			AsyncRecommendNotesRequest request = new AsyncRecommendNotesRequest(pageNum,pageSize);
			request.analyticsResponse();
			AsyncRecommendNotesRequest.HttpRequestResults results = request.getResults();
			// Null results are checked before the status, so a missing response counts as a
			// network error instead of throwing.
			if(results != null && results.getStatus() == 0)
			{
				List<RecommendNotes> recNotes = results.getRecommendNotes();
				// The notes are copied into a fresh ArrayList, so the callback gets a list apart
				// from the one held by the results. On no data it receives this empty list rather
				// than null.
				List<RecommendNotes> recommendNotes = new ArrayList<RecommendNotes>();
				if(recNotes.isEmpty()) {
					message = RETRIVE_NOTES_SUCCESS_NO_DATA;
					requestResult = true;
					return recommendNotes;
				} else{
					message = RETRIVE_NOTES_SUCCESS;
					requestResult = true;
					recommendNotes.addAll(recNotes);
					return recommendNotes;
				}
			}
			else
			{//在请求时间内,网络不给力
				message = RETRIVE_NOTES_NET_ERROR;
			}
		} else {//无网络连接,不需要向服务器发送请求
			message = RETRIVE_NOTES_NO_NET;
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
