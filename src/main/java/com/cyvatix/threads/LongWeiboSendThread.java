/*
 * Posts the given text with a cached image to the Sina and/or Tencent weibo service, as selected
 * on the memo's weibo record, then stores the returned post id and reports the outcome. The Sina
 * branch passes this object as its RequestListener, so onComplete, onError or onIOException finish
 * it. The Tencent branch posts synchronously through TAPI. Either save method upserts the
 * Memo_weibo row by memo id and may then call AsyncDataUtils.updateNoteFromLocal. Every outcome is
 * sent as a string resource id to a Handler that shows it as a toast.
 */
package com.cyvatix.threads;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.WeiboSinaUtil;
import com.cyvatix.utils.WeiboTencentUtil;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 用于长微博分享时非特殊分享平台的微博的发送
 * The thread for general weibo share in long weibo
 *
 */
public class LongWeiboSendThread extends Thread implements RequestListener{

	private Memo mCurrentMemo = null;
	private Memo_weibo mCurrMemo_weibo = null;
	private Memo_extra mCurrentMemo_extra = null;
	private String uploadContent = null;
	private Handler mHandler = null;
	private OAuthV2 oAuth;

	public LongWeiboSendThread(Memo_extra memo_extra,Memo currMemo,Memo_weibo currMemo_weibo,String content){
		mCurrentMemo = currMemo;
		mCurrentMemo_extra = memo_extra;
		mCurrMemo_weibo = currMemo_weibo;
		uploadContent = content;

		// The no-argument Handler binds to the Looper of the thread running the constructor, not
		// this worker, so the caller needs a Looper and handleMessage runs on that thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ToastUtil.showMessage(JijiApp.getContext(),JijiApp.getContext().getString(msg.what));
				
				// Only the two success ids log analytics events and send the status broadcast with
				// the memo id; failure toasts cause no broadcast.
				if(msg.what == R.string.weibo_long_weibo_async_sina_success 
						|| msg.what == R.string.weibo_long_weibo_async_tenc_success){
					MobclickAgent.onEvent(JijiApp.getContext(), "124");
					boolean flagSina = (msg.what == R.string.weibo_long_weibo_async_sina_success);
					boolean flagTenc = (msg.what == R.string.weibo_long_weibo_async_tenc_success);
					
					if(flagSina){
						MobclickAgent.onEvent(JijiApp.getContext(), "118");
					}
					if(flagTenc){
						MobclickAgent.onEvent(JijiApp.getContext(), "120");
					}
					
					Intent intent = new Intent();
					intent.setAction("common_status_broadcast_weibo");
					intent.putExtra("common_status_broadcast_weibo_id", mCurrentMemo.getId().intValue());
					//用于发送微博的状态变化
					JijiApp.getContext().sendBroadcast(intent);
				}
				
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * The id must be a string resource, because handleMessage passes it straight to getString.
	 */
	private void sendMessageToUi(int resStringId){
		Message msgMessage = new Message();
		msgMessage.what = resStringId;
		mHandler.sendMessage(msgMessage);
	}
	
	@Override
	public void run() {
		super.run();
		
		sendWeibo();
	}
	
	/**
	 * The two branches are independent; with both flags set, both services are tried and each
	 * reports its own toast.
	 */
	private void sendWeibo(){
		if(mCurrMemo_weibo.isAsyncSina()){
			//sina
			Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
			if (accessToken.isSessionValid()) {
				StatusesAPI api = new StatusesAPI(accessToken);
				// The image path is fixed, so the picture must already be written there before the
				// thread starts.
				api.upload(uploadContent,"/sdcard/5jiji/WeiboCache.jpg","","",this);
			}
			else{
				sendMessageToUi(R.string.weibo_sina_oauth_error);
			}
		}
	
		if(mCurrMemo_weibo.isAsyncTenc()){
			//tenc
			final WeiboTencAccessToken weiboTencAccessToken = Setting.readTencAccessToken();
			if(weiboTencAccessToken.isSessionValid()){
				// Kept in a field so sendTencWeibo can read it.
				oAuth = WeiboTencentUtil.getOAuthV2(weiboTencAccessToken);
				sendTencWeibo();
			}else {
				sendMessageToUi(R.string.weibo_tenc_oauth_error);
			}
		}
	}
	
	/**
	 * Blocks this worker until addPic returns. Any exception from the call, the parsing or the
	 * save gives the Tencent failure toast, and shutdownConnection runs on both outcomes because
	 * the exception is caught.
	 */
	private void sendTencWeibo(){
		TAPI mTapi = new TAPI("2.a");
		
		String rString = "";
		
		try {
			rString = mTapi.addPic(oAuth, "json", uploadContent, "127.0.0.1", "/sdcard/5jiji/WeiboCache.jpg");
			if(saveTencMemoWeiboToDb(rString) == false){
				sendMessageToUi(R.string.weibo_long_weibo_async_tenc_fail);
			}else {
				sendMessageToUi(R.string.weibo_long_weibo_async_tenc_success);
			}
			
		} catch (Exception e) {
			sendMessageToUi(R.string.weibo_long_weibo_async_tenc_fail);
		}
		mTapi.shutdownConnection();
	}
	
	/**
	 * Upsert keyed by memo id: when a row exists, its id is copied onto mCurrMemo_weibo so update
	 * overwrites that row instead of creating a second one. Only SQLException turns the result
	 * into false.
	 */
	private boolean saveMemoWeiboToDb(String resString){
		boolean result = true;
		
		String wKey = WeiboSinaUtil.getResponseValue("id", resString);
		mCurrMemo_weibo.setWeiboSinaKey(wKey);
		
		DatabaseHelper dbHelper = new DatabaseHelper(JijiApp.getContext());
		try {
			Memo_weibo mMemo_weibo = dbHelper.getWeiboByMemoId(mCurrMemo_weibo.getMemoId().toString());
			if(mMemo_weibo==null)
				dbHelper.getMemoWeiboDao().create(mCurrMemo_weibo);
			else{
				mCurrMemo_weibo.setId(mMemo_weibo.getId());
				dbHelper.getMemoWeiboDao().update(mCurrMemo_weibo);
			}
			
			// A cached-user email other than "0" selects the call with true; otherwise only a memo
			// email other than "0" leads to the call with false, and when both are "0" no update
			// is made.
			if(!Setting.getAsyncUserCache().getEmail().equals("0"))
				AsyncDataUtils.updateNoteFromLocal(mCurrentMemo, mCurrentMemo_extra, mCurrMemo_weibo, true);
			else{
				if(!mCurrentMemo.getUseremail().equals("0"))
					AsyncDataUtils.updateNoteFromLocal(mCurrentMemo, mCurrentMemo_extra, mCurrMemo_weibo, false);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			
			return false;
		} finally {
			// A new helper is opened on each call, so it is closed here on every path.
			dbHelper.close();
		}
		
		return result;
	}
	
	/**
	 * Same flow as saveMemoWeiboToDb, but it parses the Tencent response and sets the Tencent key.
	 */
	private boolean saveTencMemoWeiboToDb(String resString){
		boolean result = true;
		
		String wKey = WeiboTencentUtil.getResponseValue("id", resString);
		mCurrMemo_weibo.setWeiboTencentKey(wKey);
		
		DatabaseHelper dbHelper = new DatabaseHelper(JijiApp.getContext());
		try {
			Memo_weibo mMemo_weibo = dbHelper.getWeiboByMemoId(mCurrMemo_weibo.getMemoId().toString());
			if(mMemo_weibo==null)
				dbHelper.getMemoWeiboDao().create(mCurrMemo_weibo);
			else{
				mCurrMemo_weibo.setId(mMemo_weibo.getId());
				dbHelper.getMemoWeiboDao().update(mCurrMemo_weibo);
			}
			
			if(!Setting.getAsyncUserCache().getEmail().equals("0"))
				AsyncDataUtils.updateNoteFromLocal(mCurrentMemo, mCurrentMemo_extra, mCurrMemo_weibo, true);
			else{
				if(!mCurrentMemo.getUseremail().equals("0"))
					AsyncDataUtils.updateNoteFromLocal(mCurrentMemo, mCurrentMemo_extra, mCurrMemo_weibo, false);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			
			return false;
		} finally {
			dbHelper.close();
		}
		
		return result;
	}

	@Override
	public void onComplete(String arg0) {
		// Receives the Sina response body, from which the post id is read.
		if(saveMemoWeiboToDb(arg0))
			sendMessageToUi(R.string.weibo_long_weibo_async_sina_success);
		else
			sendMessageToUi(R.string.weibo_long_weibo_async_sina_fail);
	}

	@Override
	public void onError(WeiboException arg0) {
		// The error code is read from the exception message. If parsing fails, codeString is set
		// to null, so the first test short-circuits and code keeps -999 without being consulted. A
		// numeric code for which isNeedReOauth is true clears the stored Sina token and shows the
		// authorisation error; any other case shows the generic failure.
		String status = arg0.getMessage();
		String codeString = WeiboSinaUtil.getResponseValue("error_code",status);
		
		int code = -999;
		
		try{
			code = Integer.valueOf(codeString);
		}catch(Exception e){
			codeString = null;
		}
		
		if(StringUtils.isNullOrEmpty(codeString) || !WeiboSinaUtil.isNeedReOauth(code))
			sendMessageToUi(R.string.weibo_long_weibo_async_sina_fail);
		else{
			Setting.clearSinaWeiboAccessToken();
			sendMessageToUi(R.string.weibo_sina_oauth_error);
		}
		
	}

	@Override
	public void onIOException(IOException arg0) {
		// Network failures never clear the token; they only show the generic Sina failure.
		sendMessageToUi(R.string.weibo_long_weibo_async_sina_fail);
	}

}
