/*
 * Sends one comment or reply from the text box to the chosen platform, and closes with the text
 * once the platform reports success. sendComment checks that there is text and a network, shows a
 * progress dialog, and runs postComment on a worker thread. The outcome is posted back to the UI
 * thread, which dismisses the dialog and then either finishes or keeps the screen open for another
 * try. postComment turns each platform's call into a boolean. The Sina and Umeng calls answer
 * through callbacks, so the worker thread waits on a latch until the callback has stored the
 * outcome.
 */
package com.cyvatix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.WeiboTencentUtil;
import com.cyvatix.views.NavBar;
import com.tencent.weibo.api.TAPI;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.net.RequestListener;


import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * 写评论或回复评论。平台类型：0 腾讯微博，1 新浪微博，2 友盟（日记的评论），3 推荐日记（应用服务器）；
 * 模式：10 新评论，11 回复评论。发送成功后以 RESULT_OK 返回，extra "data" 为评论内容。
 */
public class WeiboCommentActivity extends BaseActivity {

	public static final String WEIBO_WEIBO_ID = "WeiboCommentActivity.WEIBO_WEIBO_ID";
	public static final String WEIBO_COMMENT_MODE = "WeiboCommentActivity.WEIBO_COMMENT_MODE";
	public static final String WEIBO_COMMENT_ID = "WeiboCommentActivity.WEIBO_COMMENT_ID";
	/**
	 * The same key string as WeiboAccountActivity.KEY_WEIBO_TYPE, with the same 0 and 1 values.
	 */
	public static final String WEIBO_TYPE = "com.cyvatix.weibo.type";

	public static final int TYPE_TENC = 0;
	public static final int TYPE_SINA = 1;
	public static final int TYPE_UMENG = 2;
	public static final int TYPE_RECOMMEND = 3;
	public static final int MODE_COMMENT = 10;
	public static final int MODE_REPLY = 11;

	// 友盟接口的成功状态码
	private static final int UMENG_STATUS_SUCCESS = 200;

	private String mWeiboId;
	private String mCommentId;
	private int mType;
	private int mMode;
	private EditText mContentEdit;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_comment_activity);
		Intent intent = getIntent();
		mWeiboId = intent.getStringExtra(WEIBO_WEIBO_ID);
		mCommentId = intent.getStringExtra(WEIBO_COMMENT_ID);
		// With no extras, the screen posts a new comment to the recommended notes server.
		mType = intent.getIntExtra(WEIBO_TYPE, TYPE_RECOMMEND);
		mMode = intent.getIntExtra(WEIBO_COMMENT_MODE, MODE_COMMENT);

		NavBar navBar = new NavBar(this);
		navBar.setHeaderTitle(mMode == MODE_REPLY ? R.string.weibo_comment_reply_title : R.string.weibo_comment_title);
		ImageButton leftBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
		leftBtn.setImageResource(ThemeUtils.getHeaderReturnButton());
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mContentEdit = (EditText) findViewById(R.id.weibo_comment_content);
	}

	/**
	 * 发送按钮
	 */
	public void sendComment(View view) {
		// Text made only of spaces is trimmed to "" and rejected like empty text.
		final String content = mContentEdit.getText().toString().trim();
		if (StringUtils.isNullOrEmpty(content)) {
			ToastUtil.showMessage(this, R.string.weibo_comment_empty);
			return;
		}
		if (!HttpCommentStatus.isConnectingToInternet()) {
			ToastUtil.showMessage(this, R.string.weibo_comment_no_net);
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.async_wait));
		new Thread() {
			@Override
			public void run() {
				boolean success;
				try {
					success = postComment(content);
				} catch (Exception e) {
					success = false;
				}
				final boolean result = success;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs after a network call that may take a while, so the dialog is
						// checked before it is dismissed.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (result) {
							ToastUtil.showMessage(WeiboCommentActivity.this, R.string.weibo_comment_success);
							setResult(RESULT_OK, new Intent().putExtra("data", content));
							finish();
						} else {
							ToastUtil.showMessage(WeiboCommentActivity.this, R.string.weibo_comment_fail);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 在工作线程中发送，返回是否成功。
	 */
	private boolean postComment(final String content) throws Exception {
		switch (mType) {
		case TYPE_RECOMMEND:
			// A status of 0 from the server counts as success, and any other status as failure.
			return AsyncBaseRequest.postForStatus(HttpApiConst.ASYNC_COMMENTS, Setting.getAsyncUserCache(),
					"nid", mWeiboId, "content", content) == 0;
		case TYPE_TENC:
			WeiboTencAccessToken tencAccessToken = Setting.readTencAccessToken();
			// Without a valid stored session the call fails at once, with no network request.
			if (!tencAccessToken.isSessionValid()) {
				return false;
			}
			TAPI tapi = new TAPI("2.a");
			// A reply is addressed to the comment id and a new comment to the weibo id.
			String response = mMode == MODE_REPLY
					? tapi.reply(WeiboTencentUtil.getOAuthV2(tencAccessToken), "json", content, "127.0.0.1", mCommentId)
					: tapi.comment(WeiboTencentUtil.getOAuthV2(tencAccessToken), "json", content, "127.0.0.1", mWeiboId);
			tapi.shutdownConnection();
			// Success is judged by an "id" value in the JSON reply; a reply without one counts as
			// failure.
			return !StringUtils.isNullOrEmpty(WeiboTencentUtil.getResponseValue("id", response));
		case TYPE_SINA:
			Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
			if (!accessToken.isSessionValid()) {
				return false;
			}
			// One-element arrays let the anonymous listener write the outcome. The latch with a
			// count of one lets the worker wait for whichever of the three callbacks fires.
			final boolean[] sinaResult = { false };
			final CountDownLatch sinaLatch = new CountDownLatch(1);
			RequestListener listener = new RequestListener() {
				@Override
				public void onComplete(String response) {
					sinaResult[0] = true;
					sinaLatch.countDown();
				}

				@Override
				public void onIOException(IOException e) {
					sinaLatch.countDown();
				}

				@Override
				public void onError(WeiboException e) {
					sinaLatch.countDown();
				}
			};
			if (mMode == MODE_REPLY) {
				// Both ids must be numeric here; a null or non-numeric id throws
				// NumberFormatException, which sendComment treats as failure.
				new CommentsAPI(accessToken).reply(Long.parseLong(mCommentId), Long.parseLong(mWeiboId), content,
						false, false, listener);
			} else {
				new CommentsAPI(accessToken).create(content, Long.parseLong(mWeiboId), false, listener);
			}
			// Blocks only the worker thread, with no timeout, until the listener counts down.
			sinaLatch.await();
			return sinaResult[0];
		case TYPE_UMENG:
			UMComment comment = new UMComment();
			comment.mText = content;
			comment.mUname = Setting.getAsyncUserCache().getUserName();
			comment.mUserIcon = Setting.getAsyncUserCache().getAvatorUrl();
			// The status starts at 0, so it counts as failure unless onComplete stores the success
			// code.
			final int[] umengStatus = { 0 };
			final CountDownLatch umengLatch = new CountDownLatch(1);
			// The Umeng service is looked up by the item id, so the comment is attached to that
			// entity.
			UMServiceFactory.getUMSocialService(mWeiboId, RequestType.SOCIAL).postComment(this, comment,
					new SocializeListeners.MulStatusListener() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(MultiStatus multiStatus, int status, SocializeEntity entity) {
							umengStatus[0] = status;
							umengLatch.countDown();
						}
					});
			umengLatch.await();
			// Only the status 200 reported to onComplete counts as sent.
			return umengStatus[0] == UMENG_STATUS_SUCCESS;
		// Any type outside the four known values fails without sending.
		default:
			return false;
		}
	}
}
