/*
 * Builds a memo picture with LongWeibo from its content, photo, weather icon and emotion icon, and
 * saves it to a cache file. It then posts the picture with shortened text to Sina and/or Tencent
 * weibo. run only shares when generateLongWeibo reports that the save worked. Sina completes
 * through this object's RequestListener callbacks, while Tencent posts synchronously. Each
 * returned post id is upserted into the memo's Memo_weibo row and may trigger
 * AsyncDataUtils.updateNoteFromLocal. Results reach the user as toasts through a Handler keyed by
 * string resource id.
 */
package com.cyvatix.threads;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.LongWeibo;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.WeiboSinaUtil;
import com.cyvatix.utils.WeiboTencentUtil;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 分享到长微博的线程，用于生成长微博图片以及分享至微博
 *
 */
public class LongWeiboShareThread extends Thread implements RequestListener{

	private Memo mCurrentMemo = null;
	private Memo_weibo mCurrMemo_weibo = null;
	private Memo_extra mCurrentMemo_extra = null;
	
	private String mWeiboContent = null;
	/**
	 * Static, so it is read from resources when the class first initialises, which needs JijiApp's
	 * context to be ready at that point.
	 */
	private static final String FIXED_CONTENT = JijiApp.getContext().getString(R.string.weibo_share_title_extra);  //固有尾部
	
	private Handler mHandler = null;
	
	private OAuthV2 oAuth;
	
	public LongWeiboShareThread(Memo_extra memo_extra,Memo currMemo,Memo_weibo currMemo_weibo){
		mCurrentMemo = currMemo;
		mCurrentMemo_extra = memo_extra;
		mCurrMemo_weibo = currMemo_weibo;
		
		// Bound to the constructing thread's Looper; it only shows the toast, with no broadcast
		// after a success.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ToastUtil.showMessage(JijiApp.getContext(),JijiApp.getContext().getString(msg.what));
				super.handleMessage(msg);
			}
		};
	}
	
	@Override
	public void run() {
		super.run();
		
		if(generateLongWeibo()){
			sendWeibo();
		}
	}
	
	/**
	 * 生成个人日记长微博图片
	 * @return 生成的图片是否缓存成功
	 */
	private boolean generateLongWeibo(){
		
		//post-processing for temperid and weatherid
		int emotionRes = -1;
		// A null or too-large temperId falls back to index 4. For example, with 8 entries, id 3
		// selects entry 3 and id 12 selects entry 4.
		if(mCurrentMemo_extra.getTemperId()!=null &&
				mCurrentMemo_extra.getTemperId()<Setting.emotionImgIds.length){
			int emotionId = mCurrentMemo_extra.getTemperId();
			emotionRes = Setting.emotionImgIds[emotionId];
		}else {
			emotionRes = Setting.emotionImgIds[4];
		}
		
		int weatherRes = -1;
		// The same rule applies to weather, which falls back to index 0.
		if(mCurrentMemo_extra.getWeatherId()!=null &&
				mCurrentMemo_extra.getWeatherId()<Setting.weatherImgIds.length){
			int emotionId = mCurrentMemo_extra.getWeatherId();
			weatherRes = Setting.weatherImgIds[emotionId];
		}else {
			weatherRes = Setting.weatherImgIds[0];
		}
		
		LongWeibo longWeibo = new LongWeibo(JijiApp.getContext(),weatherRes,
								emotionRes,mCurrentMemo.getContent(),mCurrentMemo.getPhoto(),mCurrentMemo);

		mWeiboContent = mCurrentMemo.getContent();
		// Keeps at most 100 characters before the fixed tail, so a 250-character memo posts
		// characters 0 to 99 plus FIXED_CONTENT.
		if(mWeiboContent.length() > 100){
			mWeiboContent = mWeiboContent.substring(0, 100);
		}
		mWeiboContent += FIXED_CONTENT;
		
		Bitmap longWeiboImage = longWeibo.getLongWeiboBitmap(JijiApp.getContext(), mCurrentMemo.isPhotoExisted());
		// saveOutput is called even for a null bitmap, and its boolean alone decides whether run
		// goes on to share.
		boolean result = longWeibo.saveOutput(longWeiboImage, true);
		
		// A failed save of a real bitmap shows the generic failure, and a null bitmap shows only
		// the empty-content tip, so at most one message comes from here.
		if(longWeiboImage==null || result)
			{}
		else {
			sendMessageToUi(R.string.weibo_long_weibo_async_fail);
		}
		
		if(longWeiboImage==null)
			sendMessageToUi(R.string.weibo_share_empty_tip);
		
		return result;
	}
	
	/**
	 * 分享至微博平台
	 */
	private void sendWeibo(){
		if(mCurrMemo_weibo.isAsyncSina()){
			//sina
			Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
			if (accessToken.isSessionValid()) {
				StatusesAPI api = new StatusesAPI(accessToken);
				// sendTencWeibo uploads the same fixed cache file.
				api.upload(mWeiboContent,"/sdcard/5jiji/WeiboAsyncCache.jpg","","",this);
			}
			else{
				sendMessageToUi(R.string.weibo_sina_oauth_error);
			}
		}
	
		if(mCurrMemo_weibo.isAsyncTenc()){
			//tenc
			final WeiboTencAccessToken weiboTencAccessToken = Setting.readTencAccessToken();
			if(weiboTencAccessToken.isSessionValid()){
				oAuth = WeiboTencentUtil.getOAuthV2(weiboTencAccessToken);
				sendTencWeibo();
			}else {
				sendMessageToUi(R.string.weibo_tenc_oauth_error);
			}
		}
	}
	
	/**
	 * Blocks this worker until addPic returns. Any exception gives the Tencent failure toast, and
	 * the connection is shut down on both outcomes.
	 */
	private void sendTencWeibo(){
		TAPI mTapi = new TAPI("2.a");
		
		String rString = "";
		try {
			rString = mTapi.addPic(oAuth, "json", mWeiboContent, "127.0.0.1", "/sdcard/5jiji/WeiboAsyncCache.jpg");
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
	
	
	private void sendMessageToUi(int resStringId){
		Message msgMessage = new Message();
		msgMessage.what = resStringId;
		mHandler.sendMessage(msgMessage);
	}
	
	
	/**
	 * Synchronized on this object, so a Sina callback save and the Tencent save cannot change the
	 * shared mCurrMemo_weibo or upsert its row at the same moment. The shared helper from
	 * getInstance is not closed here.
	 */
	private synchronized boolean saveMemoWeiboToDb(String resString){
		boolean result = true;
		
		String wKey = WeiboSinaUtil.getResponseValue("id", resString);
		mCurrMemo_weibo.setWeiboSinaKey(wKey);
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(JijiApp.getContext());
		try {
			Memo_weibo mMemo_weibo = dbHelper.getWeiboByMemoId(mCurrMemo_weibo.getMemoId().toString());
			if(mMemo_weibo==null)
				dbHelper.getMemoWeiboDao().create(mCurrMemo_weibo);
			else{
				mCurrMemo_weibo.setId(mMemo_weibo.getId());
				dbHelper.getMemoWeiboDao().update(mCurrMemo_weibo);
			}
			
			// A cached-user email other than "0" syncs with true; otherwise a memo email other
			// than "0" syncs with false, and when both are "0" nothing is synced.
			if(!Setting.getAsyncUserCache().getEmail().equals("0"))
				AsyncDataUtils.updateNoteFromLocal(mCurrentMemo, mCurrentMemo_extra, mCurrMemo_weibo, true);
			else{
				if(!mCurrentMemo.getUseremail().equals("0"))
					AsyncDataUtils.updateNoteFromLocal(mCurrentMemo, mCurrentMemo_extra, mCurrMemo_weibo, false);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			
			return false;
		}
		
		return result;
	}
	
	/**
	 * Same upsert as saveMemoWeiboToDb, but with the Tencent key parsed from the Tencent response.
	 */
	private synchronized boolean saveTencMemoWeiboToDb(String resString){
		boolean result = true;
		
		String wKey = WeiboTencentUtil.getResponseValue("id", resString);
		mCurrMemo_weibo.setWeiboTencentKey(wKey);
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(JijiApp.getContext());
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
		}
		return result;
	}

	@Override
	public void onComplete(String arg0) {
		// Receives the Sina response body, which supplies the post id to store.
		if(saveMemoWeiboToDb(arg0)){
			sendMessageToUi(R.string.weibo_long_weibo_async_sina_success);
		}
		else {
			sendMessageToUi(R.string.weibo_long_weibo_async_sina_fail);
		}
	}

	@Override
	public void onError(WeiboException arg0) {
		// When the error code does not parse, codeString becomes null and the generic failure
		// shows. A numeric code for which isNeedReOauth is true clears the Sina token and shows
		// the authorisation error.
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
		// IO failures only show the generic Sina failure and keep the token.
		sendMessageToUi(R.string.weibo_long_weibo_async_sina_fail);
	}
}
