/*
 * Fetches one page of comments on a shared memo from Sina Weibo and from Umeng and collects them
 * in one Vector for storage. The constructor reads the memo's Sina key and stored tokens. start()
 * runs the Sina request on this thread, then posts message 1001 so the Umeng request starts on the
 * main thread. Each callback appends parsed comments and sets its end flag, and failures also set
 * the flag with nothing added. The is...End methods report progress, and saveDataToDb writes the
 * collected comments to the database.
 */
package com.cyvatix.modules.share;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.cyvatix.JijiApp;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.WeiboSinaUtil;
import com.cyvatix.utils.WeiboTencentUtil;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * A thread whose run asks Sina for the comments of a memo shared there, then posts to the main
 * Looper; the Umeng request runs on the main thread and its comments arrive through
 * FetchCommetsListener. Sina results arrive through RequestListener.
 */
public class WeiboCommentsRequest extends Thread implements RequestListener, SocializeListeners.FetchCommetsListener {

	private Memo_weibo memo_weibo ;
	private boolean isTencComRequestEnd = false;
	private boolean isSinaComRequestEnd = false;
	private boolean isUmengRequestEnd = false;
	private boolean isFirstRequest = false;
	/**
	 * Page size requested from Sina.
	 */
	public static final int DEFAULT_ITEM = 5;
	/**
	 * 0 means the memo has no usable Sina key, which skips the Sina request.
	 */
	private long mSinaWeiboKey ;
	private String mTencWeiboKey ;
	private boolean isSinaActivite;//微博是否可用
	private boolean isTencActivite;//微博是否可用
    private DatabaseHelper dbHelper;
    private String memoUUid;
    private HttpCommentStatus sinaCommentStatus;
    private HttpCommentStatus tencCommentStatus;
    /**
     * Filled by both services' callbacks; a Vector's methods are synchronized.
     */
    private Vector<Weibo_comment> weiboCommentsForOneRequest = new Vector<Weibo_comment>();
	/**
	 * Bound to the main Looper whichever thread builds this object, so the Umeng call always
	 * starts on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		 @Override  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) { 
	            case 1001:
	            	requestForUmengComment();
	            	break;
	            }  
	        }  
	 };
    private OAuthV2 oAuth;
    private Oauth2AccessToken accessToken;
    private WeiboTencAccessToken weiboTencAccessToken ;
	/**
	 * isFirstRequest selects a fresh fetch that replaces stored comments, instead of continuing
	 * from the comments already stored.
	 */
	public WeiboCommentsRequest(Memo_weibo memo_weibo, DatabaseHelper dbHelper, boolean isFirstRequest, int currentPage, String memoUUid) {
		this.memo_weibo = memo_weibo ;
		initStatus();
		accessToken = Setting.readSinaWeiboAccessToken();
	    weiboTencAccessToken = Setting.readTencAccessToken();
	    oAuth = WeiboTencentUtil.getOAuthV2(weiboTencAccessToken);
		this.dbHelper=dbHelper;
		this.isFirstRequest = isFirstRequest ;
		sinaCommentStatus = new HttpCommentStatus();
		tencCommentStatus = new HttpCommentStatus();
		this.memoUUid = memoUUid;
	}
	
	/**
	 * A Sina key that is empty or not a long becomes 0. Both services start inactive, so their end
	 * checks report true until activated; Sina is activated when its request is made.
	 */
	private void initStatus(){
		if (memo_weibo != null ) {
			memo_weibo.weiboFromString() ;
			String sKey = memo_weibo.getWeiboSinaKey();
			if(StringUtils.isNullOrEmpty(sKey)) {
				mSinaWeiboKey = 0;
			} else  {
				try {
					mSinaWeiboKey = Long.parseLong(sKey);
				} catch (Exception e) {
					mSinaWeiboKey = 0;
				}
			}
			mTencWeiboKey = memo_weibo.getWeiboTencentKey();
		}
		setSinaActivite(false);
		setTencActivite(false);
	}
	
	private void performOneRequest(){
		// 分享到新浪且已授权时取新浪评论；之后的页从已存的最早一条（max_id）往前取
		if (mSinaWeiboKey != 0 && accessToken.isSessionValid()) {
			setSinaActivite(true);
			// Long.parseLong throws NumberFormatException if the stored comment id is not numeric.
			Weibo_comment last = isFirstRequest ? null : dbHelper.getLastComment("sina", String.valueOf(mSinaWeiboKey));
			new CommentsAPI(accessToken).show(mSinaWeiboKey, 0, last == null ? 0 : Long.parseLong(last.getCommentsid()),
					DEFAULT_ITEM, 1, WeiboAPI.AUTHOR_FILTER.ALL, this);
		}
		// Sent whether or not Sina was queried, so Umeng is always requested.
		handler.sendEmptyMessage(1001);
	}
	
	@Override
	public void run(){
		// This Thread has no Runnable, so super.run() does nothing; the work is done in
		// performOneRequest.
		super.run();
		performOneRequest();
	}

	public void saveDataToDb() {
		Vector<Weibo_comment> weiboCommentsForDb = new Vector<Weibo_comment>();
		try {
			Dao<Weibo_comment, Integer> dao = dbHelper.getWeiboCommentDao();
			if(isFirstRequest) {
				// Runs before any insert, so on a first request the memo's old stored comments
				// give way to this round's.
				dbHelper.deleteWeiboComment(memoUUid);//先用新数据覆盖老数据
			}
			for(Weibo_comment weibo_comment: weiboCommentsForOneRequest) {
				if(! dbHelper.checkCommentExisit(weibo_comment.getCommentsid()) ) {//数据已经存在就不存了
					dao.create(weibo_comment);
					weiboCommentsForDb.add(weibo_comment);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}	
	

	private void requestForUmengComment() {
		if( ! isUmengRequestEnd ) {
			Weibo_comment lastWeibo_comment=dbHelper.getLastComment("umeng", memoUUid);
			long sinceTime = -1;
			// A first request or a missing stored Umeng comment passes -1. Otherwise the stored
			// comment's time string, written by the Umeng onComplete as a millisecond number, is
			// parsed back.
			if(!isFirstRequest && lastWeibo_comment != null ) {
				 sinceTime = Long.parseLong(lastWeibo_comment.getCommentstime());
			}
			// The listener is this object, so results arrive in the Umeng onComplete below.
			UMServiceFactory.getUMSocialService(memoUUid, RequestType.SOCIAL).getComments(JijiApp.getContext(), this, sinceTime);
		}
	}

	public void setTencActivite(boolean isTencActivite) {
		this.isTencActivite = isTencActivite;
	}
	public void setSinaActivite(boolean isSinaActivite) {
		this.isSinaActivite = isSinaActivite;
	}
	
	public boolean isTencComRequestEnd() {
		// Tencent is never activated in this class, so this is true unless setTencActivite(true)
		// is called from outside.
		return isTencComRequestEnd || !isTencActivite;//微博数据还得考虑这个
	}
	public boolean isSinaComRequestEnd() {
		// Sina left inactive (no key or an invalid session) counts as ended from the start.
		return isSinaComRequestEnd || !isSinaActivite;//微博数据还得考虑这个
	}
	public boolean isUmengCommentRequestEnd() {
		return isUmengRequestEnd ;
	}

	@Override
	public void onComplete(String response) {
		Vector<Weibo_comment> weiboCommentsForDb = WeiboSinaUtil.getWeiboComments(response, memo_weibo,sinaCommentStatus, memoUUid);
		//非首次请求时，只返回一条评论则不加入
		if( (weiboCommentsForDb != null ) && ( (isFirstRequest) || (weiboCommentsForDb.size() != 1 ) ) )
			weiboCommentsForOneRequest.addAll(weiboCommentsForDb);
		// Set even when parsing returned null or a single comment was skipped.
		isSinaComRequestEnd = true;
	}

	@Override
	public void onError(WeiboException e) {
		// An error ends the Sina request with no comments, which the flags cannot tell apart from
		// an empty page.
		isSinaComRequestEnd = true;
		
	}

	@Override
	public void onIOException(IOException e) {
		isSinaComRequestEnd = true;
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onComplete(int arg0,List<UMComment> listUMComment,	SocializeEntity arg2) {
		// 友盟评论挂在以日记uuid为标识的实体上，时间为毫秒
		for (int i = 0; listUMComment != null && i < listUMComment.size(); i++) {
			UMComment c = listUMComment.get(i);
			// The id is the memo uuid, "@" and the comment time, e.g. "m1@12345"; saveDataToDb
			// checks this id for duplicates.
			weiboCommentsForOneRequest.add(new Weibo_comment(-1, memoUUid, memoUUid + "@" + c.mDt, c.mUname,
					c.mText, String.valueOf(c.mDt), c.mUserIcon, Weibo_comment.TYPE_UMENG, memoUUid));
		}
		// A null list still ends the Umeng request.
		isUmengRequestEnd = true;
	}

	public Vector<Weibo_comment> getWeiboCommentsForOneRequest() {
		// Returns the live Vector, not a copy, so later callbacks keep adding to it.
		return weiboCommentsForOneRequest;
	}

}
