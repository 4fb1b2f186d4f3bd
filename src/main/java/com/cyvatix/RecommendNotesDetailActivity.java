/*
 * Shows one recommended note from the app-wide note list and lets the user favour, report, comment
 * on and share it. initialize picks the list and the favourite DAO, and initView then shows the
 * note at the requested position. Every action reads the note through mCurrentPos. Favourites are
 * saved locally and sent to the server. Sharing goes either to WeChat as a web page link, or to
 * Sina Weibo as an image built from the note plus a text post. Results from the comment screen and
 * from Weibo authorisation come back through onActivityResult.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.cyvatix.fragments.RecommendFragment;
import com.cyvatix.models.db.RecommendFavor;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.models.share.WeChatConfig;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.modules.share.LongWeibo;
import com.cyvatix.modules.share.SinaWeibo;
import com.cyvatix.modules.share.WeiboSinaAuthDialogListener;
import com.cyvatix.threads.AsyncForbiddenThread;
import com.cyvatix.threads.RecommendNotesFavorThread;
import com.cyvatix.threads.RecommendNotesReportThread;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.RecommendLoadImage;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.UmengUtils;
import com.cyvatix.utils.WeiboSinaUtil;
import com.cyvatix.views.NavBar;
import com.cyvatix.views.RecommendDetailItem;
import com.cyvatix.views.RecommendNoteDetailItem;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 推荐页面笔记的详细信息界面
 */
public class RecommendNotesDetailActivity extends BaseActivity implements
		RecommendNoteDetailItem.OnLoadImageWidget, RequestListener {
	/**
	 * Intent extra holding the index of the note to show within the app-wide note vector; it
	 * defaults to 0 when absent.
	 */
	public static final String KEY_RECOMMEND_NOTE_POS = "com.cyvatix.RecommendNotesDetailActivity.POS";

	/**
	 * Request code for the comment screen; onActivityResult matches it to add the posted comment
	 * locally.
	 */
	public static final int REQUEST_SEND_COMMENT = 0;

	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog to build the share-platform
	 * dialog.
	 */
	public static final int SHARE_DIALOG = 14;

	// the share page; the system property jiji.server (e.g. http://127.0.0.1:8080) replaces the host
	public static final String SHARE_NOTE_URL = System.getProperty("jiji.server", "http://api.notes.example")
			+ "/notesapi/share/share_note?nid=";

	// POS
	private int itemPos;

	// RecommendNoteDetailItem
	private RecommendDetailItem mCurRecommendNoteDetailWidget;

	// load image
	private RecommendLoadImage loadImage;
	/**
	 * Photo models keyed by string, handed to RecommendLoadImage when getLoadTool first creates
	 * it.
	 */
	private Map<String, DetailPhotoModle> mPhotoModles = new HashMap<String, DetailPhotoModle>();

	// recommendNotes
	private Vector<RecommendNotes> mRecommendNotes;

	// DetailWidget
	private ViewGroup mViewFlipper;

	/**
	 * Index into mRecommendNotes for the note on screen; every action and the result sent back on
	 * exit read it.
	 */
	private int mCurrentPos = 0;

	/**
	 * Local table of favourited note ids; a row for the current nid means the favour button starts
	 * in the liked state.
	 */
	private Dao<RecommendFavor, Integer> mRecFavorDao;

	/**
	 * Rebuilt on each WeChat share because the app id is looked up from the package name every
	 * time.
	 */
	private IWXAPI wxApi;

	// share dialog
	protected Dialog mDialog;
	/**
	 * Content view of the share dialog, inflated once in onCreateDialog.
	 */
	private View mDialogView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_notes_item_detail_activity);
		// initialize may call finish, but finish does not stop this method, so the isFinishing
		// check below is what skips building the views.
		initialize();
		// initialize finishes the screen when there is no note to show
		if (!isFinishing()) {
			initView();
		}
	}

	/**
	 * 初始化
	 */
	private void initialize() {
		Intent intent = getIntent();
		if (intent != null) {
			itemPos = intent.getIntExtra(KEY_RECOMMEND_NOTE_POS, 0);

			// Uses the shared vector from the application rather than a copy, so favour-count
			// changes made here show wherever that vector is read.
			mRecommendNotes = JijiApp.getInstance().getRecommendNotesVector();
			if (mRecommendNotes == null || mRecommendNotes.isEmpty()) {
				// Nothing to show, so the screen closes; onCreate then skips initView because
				// isFinishing is true.
				finish();
			}
		} else {
			finish();
		}

        try {
            // If the DAO cannot be opened, mRecFavorDao stays null and later favour queries will
            // fail.
            mRecFavorDao = getHelper().getRecFavorDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

	/**
	 * 显示当前位置的笔记
	 */
	private void initViewFlipper() {
		mViewFlipper = (ViewGroup) findViewById(R.id.memo_view_flipper);
		// Clamps a position past the end to the last note; for example itemPos 5 with three notes
		// shows index 2.
		mCurrentPos = itemPos;
		if (!mRecommendNotes.isEmpty()) {
			if (mCurrentPos >= mRecommendNotes.size()) {
				mCurrentPos = mRecommendNotes.size() - 1;
			}

			mCurRecommendNoteDetailWidget = new RecommendDetailItem(mRecommendNotes.get(mCurrentPos), this);
			mViewFlipper.addView(mCurRecommendNoteDetailWidget);
		} else {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 返回
	 */
	@Override
	public void onBackPressed() {
		Intent backIntent = new Intent(RecommendNotesDetailActivity.this, RecommendFragment.class);
		// Returns the position and the current comment count so the caller can update that row;
		// result code 100 is the same one used by the nav-bar back button.
		backIntent.putExtra("pos", mCurrentPos);
		backIntent.putExtra("comment_num", mRecommendNotes.get(mCurrentPos).
                getWexcommentcount());
		this.setResult(100, backIntent);

		super.onBackPressed();
	}

	/**
	 * init view files
	 */
	private void initView() {

		// Left nav button acts like back and sends the same result; the right button is hidden on
		// this screen.
		NavBar mNarbar = new NavBar(this);
		ImageButton imageBtn = (ImageButton) this
				.findViewById(R.id.nav_left_image_btn);
		ImageButton rightImageBtn = (ImageButton) this
				.findViewById(R.id.nav_right_image_btn);
		imageBtn.setImageResource(ThemeUtils.getHeaderReturnButton());
		imageBtn.setVisibility(View.VISIBLE);
		rightImageBtn.setVisibility(View.GONE);
		imageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent finishIntent = new Intent(
						RecommendNotesDetailActivity.this,
						RecommendFragment.class);
				finishIntent.putExtra("pos", mCurrentPos);
				finishIntent.putExtra("comment_num",
						mRecommendNotes.get(mCurrentPos).getWexcommentcount());
				setResult(100, finishIntent);
				finish();
			}
		});

		// init ViewFlipper daysMemoWidget
		initViewFlipper();

		// Read after initViewFlipper, because that method may have clamped mCurrentPos.
		RecommendNotes recommendNotes = mRecommendNotes.get(mCurrentPos);

		mNarbar.setHeaderTitle(recommendNotes.getTitle());

        Map<String,Object> map = new HashMap<String, Object>();
        map.put("nid", mRecommendNotes.get(mCurrentPos).getNid());
        try {
            // Any stored favourite row for this nid switches the button to the liked icon; with no
            // rows the button keeps its default layout state and a null tag.
            List<RecommendFavor> favors = mRecFavorDao.queryForFieldValues(map);
            if(favors != null && favors.size() > 0){
                freshFavorView(true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

	}

	@Override
	protected void onDestroy() {
		if (mViewFlipper != null) {
			// Detaches the detail widget before the image loader is destroyed.
			mViewFlipper.removeAllViews();
		}
		if (loadImage != null) {
			loadImage.destory();
		}
		loadImage = null;
		super.onDestroy();
	}

	/**
	 * 点击笔记--图片，进入超大图片
	 */
	public void showImageDetail(View v) {
		String photoPathString = mRecommendNotes.get(mCurrentPos).getPhotourl();
		String localPhotoPathString = RecommendNotes
				.getLocalPhotoPath(photoPathString);
		// Only an already downloaded local copy is opened full-size; if the file is missing the
		// tap does nothing.
		if (FileUtils.isFileExists(localPhotoPathString)) {
			Intent detailPhotoIntent = new Intent(this,
					RecommendDetailPhotoActivity.class);
			detailPhotoIntent.putExtra(
					"com.cyvatix.DaysMemoPhotosActivity.url",
					localPhotoPathString);
			startActivity(detailPhotoIntent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHARE_DIALOG:
			// The share dialog is kept in mDialog so that each share handler can cancel it after
			// sending.
			mDialog = new Dialog(this, R.style.common_dialog_style);
			LayoutInflater factory = LayoutInflater.from(this);
			mDialogView = factory.inflate(R.layout.share_platform, null);
			mDialog.setContentView(mDialogView);

			dialog = mDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 举报
	 * 
	 * @param v
	 */
	public void reportNotes(View v) {
        // Reporting needs a valid session and a network connection; a logged-out user is sent to
        // the login screen instead.
        if (!Setting.getAsyncUserCache().isSessionValidate()) {
            ToastUtil.showMessage(JijiApp.getContext(), R.string.async_check_auth_not_login);
            Intent intent = new Intent(this, AsyncLoginActivity.class);
            startActivity(intent);
        }
        else if (!HttpCommentStatus.isConnectingToInternet()) {
            ToastUtil.showMessage(JijiApp.getContext(), JijiApp.getContext().getString(R.string.weibo_comment_no_net));
        }
        else {
            ToastUtil.showMessage(
                    JijiApp.getContext(),
                    JijiApp.getContext().getString(
                            R.string.recommend_note_report_prompt));
            // The report goes off on a background thread, and the prompt toast appears before any
            // server answer.
            new RecommendNotesReportThread(mRecommendNotes.get(mCurrentPos)
                    .getNid()).start();
        }
    }

	/**
	 * 收藏
	 * 
	 * @param v
	 */
	public void favorNotes(View v) {
        String nid = mRecommendNotes.get(mCurrentPos).getNid();
        // The tag set by freshFavorView records the current state; a null tag, meaning the note
        // was never marked, counts as not favoured.
        Boolean favorNotes = (Boolean) v.getTag();
        if(favorNotes != null && favorNotes){
            try {
                // Removing a favourite needs neither login nor network: it deletes every local row
                // for this nid and lowers the shown count by one.
                DeleteBuilder<RecommendFavor,Integer> db = mRecFavorDao.deleteBuilder();
                db.where().eq("nid",nid);
                mRecFavorDao.delete(db.prepare());
                RecommendNotes n = mRecommendNotes.get(mCurrentPos);
                n.setWexfavourcount(n.
                        getWexfavourcount() - 1);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            mCurRecommendNoteDetailWidget.refresh();
            // The widget is refreshed with the new count and the button is flipped to the unliked
            // icon.
            freshFavorView(false);

        }else{
            // Adding a favourite needs a valid session and a network connection, because the
            // server is told through RecommendNotesFavorThread.
            if (!Setting.getAsyncUserCache().isSessionValidate()) {
                ToastUtil.showMessage(JijiApp.getContext(), R.string.async_check_auth_not_login);
                Intent intent = new Intent(this, AsyncLoginActivity.class);
                startActivity(intent);
            }
            else if (!HttpCommentStatus.isConnectingToInternet()) {
                ToastUtil.showMessage(JijiApp.getContext(), JijiApp.getContext().getString(R.string.weibo_comment_no_net));
            }
            else {
                try {
                    mRecFavorDao.create(new RecommendFavor(nid));
                    RecommendNotes n = mRecommendNotes.get(mCurrentPos);
                    // The count rises only after the local insert succeeds; the widget refresh and
                    // icon change run either way.
                    n.setWexfavourcount(n.getWexfavourcount() + 1);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                mCurRecommendNoteDetailWidget.refresh();
                freshFavorView(true);
                // 通知服务器收藏
                new RecommendNotesFavorThread(nid).start();

            }
        }


	}

	private void freshFavorView(boolean favor){
        Button fv = (Button) findViewById(R.id.recommend_favor);
        // The tag stores the new state so that the next tap in favorNotes knows which way to
        // toggle.
        fv.setTag(new Boolean(favor));
        if(favor){
            fv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_btn_share_liked, 0, 0, 0);
        }else{
            fv.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getAddFavorButton(), 0, 0, 0);
        }
    }

	/**
	 * 跳转到评论界面
	 * 
	 * @param v
	 */
	public void gotoCommentPage(View v) {

		gotoCommentPage();

	}
	
	public void btnClickComment(View v) {
        // The analytics event is sent with the note title even when the user is sent to login
        // rather than to the comment screen.
        gotoCommentPage();
        // 友盟评论数量统计
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("recommend_detail_title", mRecommendNotes.get(mCurrentPos)
                .getTitle());
        MobclickAgent.onEvent(this, "116",
                paramsMap);
	}


	private void gotoCommentPage() {
		// 需判断是否登录
		if (!Setting.getAsyncUserCache().isSessionValidate()) {
			ToastUtil.showMessage(JijiApp.getContext(),
					R.string.async_check_auth_not_login);
			Intent intent = new Intent(this, AsyncLoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, WeiboCommentActivity.class);
			// Checks the index and the note first; if either fails, a logged-in user's tap opens
			// nothing.
			if (mCurrentPos < mRecommendNotes.size()
					&& mRecommendNotes.get(mCurrentPos) != null) {
				intent.putExtra("WeiboCommentActivity.WEIBO_WEIBO_ID", mRecommendNotes
						.get(mCurrentPos).getNid());
				intent.putExtra("com.cyvatix.weibo.type",
						WeiboCommentActivity.TYPE_RECOMMEND);
				intent.putExtra("WeiboCommentActivity.WEIBO_COMMENT_MODE",
						WeiboCommentActivity.MODE_COMMENT);
				// Started for a result so that onActivityResult can add the posted comment to this
				// screen.
				startActivityForResult(intent, REQUEST_SEND_COMMENT);
			}
		}
	}

	/**
	 * 评论界面返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SEND_COMMENT:
			if (resultCode == RESULT_OK) {
				// 向UI添加当前评论
				String strPost = data
						.getStringExtra("data");
				// Time in whole seconds, used for both time fields of the local comment.
				long time = Calendar.getInstance().getTimeInMillis() / 1000;
				String id = String.valueOf(Setting.getAsyncUserCache()
						.getUserId());
				String avatar = Setting.getAsyncUserCache().getAvatorUrl();
				// Builds a local comment from the cached user id and avatar so it shows at once
				// without reloading from the server.
				Weibo_comment weibo_comment = new Weibo_comment(-2, "0",
						String.valueOf(time), id, strPost, String.valueOf(time),
						avatar, "jiji", mRecommendNotes.get(mCurrentPos)
								.getNid());
				mCurRecommendNoteDetailWidget.addOneComment(weibo_comment);
				mCurRecommendNoteDetailWidget.refresh();
			}
			break;
		case SinaWeibo.REQUEST_AUTHORIZE: // 应用回调页面
			if (resultCode == SinaWeibo.RESULT_AUTHORIZED) {
				// Runs after the Weibo authorisation flow has saved a token and user id.
				Oauth2AccessToken accessToken = Setting
						.readSinaWeiboAccessToken();
				String userIdString = Setting.readSinaWeiboUserId();

				UsersAPI usersAPI = new UsersAPI(accessToken);
				if (StringUtils.isNullOrEmpty(userIdString)) {
					ToastUtil.showMessage(JijiApp.getContext(),
							R.string.weibo_get_userinfo_fail);
				} else {
					// The saved id must be numeric; a non-numeric value would throw
					// NumberFormatException here.
					long weiboUserId = Long.parseLong(userIdString);
					// Final so the anonymous listener can read it once the user lookup finishes.
					final boolean isNeedAttentionSina = data.getBooleanExtra(
							"weiboattention", false);
					usersAPI.show(weiboUserId, new RequestListener() {

						@Override
						public void onIOException(IOException arg0) {
							ToastUtil.showMessage(JijiApp.getContext(),
									R.string.weibo_get_userinfo_fail);
						}

						@Override
						public void onError(WeiboException arg0) {
							ToastUtil.showMessage(JijiApp.getContext(),
									R.string.weibo_get_userinfo_fail);
						}

						@Override
						public void onComplete(String response) {
							// Only the "name" field of the user response is stored; its presence
							// later allows sendWeibo to post.
							String userNameString = WeiboSinaUtil
									.getResponseValue(
											"name",
											response);

							Setting.saveSinaWeiboUser(userNameString);

							ToastUtil.showMessage(JijiApp.getContext(),
									R.string.weibo_auth_success);

							// 添加关注
							if (isNeedAttentionSina) {
								((JijiApp) JijiApp.getContext())
										.doWeiboAttention(true, false);
							}

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
								}

							});

						}

					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public RecommendLoadImage getLoadTool() {
		// Created lazily on the first call, then reused until onDestroy destroys it and clears it.
		if (loadImage == null) {
			loadImage = new RecommendLoadImage(getModelsMap());
		}
		return loadImage;
	}

	@Override
	public Map<String, DetailPhotoModle> getModelsMap() {
		// Recreates the map if it is null, so callers never get null.
		if (mPhotoModles == null) {
			mPhotoModles = new HashMap<String, DetailPhotoModle>();
		}
		return mPhotoModles;
	}

	/**
	 * 分享笔记
	 * 
	 * @param view
	 */
	public void shareNotes(View view) {
		// The share dialog is built by onCreateDialog on the first call.
		showDialog(SHARE_DIALOG);
	}

	/**
	 * 分享微信联系人
	 * 
	 * @param view
	 */
	public void shareWeChat(View view) {
		// Type 0 sends to a WeChat chat; the dialog is closed after the request is handed to
		// WeChat.
		wechatShare(0);
		MobclickAgent.onEvent(this, "134");
		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	/**
	 * 分享微信朋友圈
	 * 
	 * @param view
	 */
	public void shareWeCircle(View view) {
		// Type 1 sends to the WeChat timeline.
		wechatShare(1);
		MobclickAgent.onEvent(this, "132");
		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	/**
	 * 分享微博
	 * 
	 * @param view
	 */
	public void shareWeibo(View view) {
		SinaWeibo mWeibo = SinaWeibo.getInstance(
				"YOUR_SINA_APP_KEY",
				"http://sns.whalecloud.com/sina2/callback");
		Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
		// With a valid token the long-Weibo image is built and posted; without one the user is
		// sent to authorise, and onActivityResult handles the return.
		if (accessToken.isSessionValid()) {

			// 获得长微博的图片再发送
			generateLongWeibo();

			MobclickAgent.onEvent(this, "133");
			if (mDialog != null) {
				mDialog.cancel();
			}

		} else {
			mWeibo.authorize(this, new WeiboSinaAuthDialogListener()); // 跳转到应用
		}
	}

	/**
	 * 微信分享 主线程中分享
	 * 
	 * @param shareType
	 *            0:微信 1:朋友圈
	 */
	private void wechatShare(int shareType) {
		// 每个APPID对应不同的分享签名，注意核查签名
		String appID = WeChatConfig.getWeChatAPPID(JijiApp.getContext()
				.getPackageName());
		// A new API object is created and registered on each call, with the app id looked up from
		// the package name.
		wxApi = WXAPIFactory.createWXAPI(this, appID);

		// 将APPID注册到wx中
		wxApi.registerApp(appID);

		// 判断客户端是否安装微信
		if (UmengUtils.isWXAppInstalledAndSupported(this, wxApi)) {

			// 分享到微信
			RecommendNotes recommendNotes = mRecommendNotes.get(mCurrentPos);

			String nid = recommendNotes.getNid();
			// The platform code in the link is 1 for a chat and 2 for the timeline; for example
			// nid "42" with type 0 gives SHARE_NOTE_URL + "42&platform=1".
			String url = new StringBuilder()
					.append(SHARE_NOTE_URL)
					.append(nid).append("&platform=")
					.append(shareType == 0 ? "1" : "2").toString();
			// 首先判断是否是朋友圈 朋友列表
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;

			WXMediaMessage msg = new WXMediaMessage(webpage);
			// For a chat the title is a fixed string and the description is the first 50
			// characters from getTopContent; for the timeline those 50 characters become the title
			// and the description is blank.
			if (shareType == 0) {
				msg.title = "\u4e00\u7bc7\u6084\u6084\u5206\u4eab\u7684\u65e5\u8bb0";
				msg.description = recommendNotes.getTopContent(50);
			} else {
				msg.title = recommendNotes.getTopContent(50);
				msg.description = "";
			}

			// Falls back to the default drawable when the note has no thumbnail URL or the local
			// thumbnail file cannot be read.
			Bitmap thumb = null;
			// 没有图片调用默认的缩略图
			if (StringUtils.isNullOrEmpty(recommendNotes.getThumburl())) {
				thumb = BitmapFactory.decodeResource(getResources(),
						R.drawable.wechat_default);
			} else {
				// 截取微信分享缩略图
				thumb = FileUtils.readAsBitmap(RecommendNotes
						.getLocalThumbPath(recommendNotes.getThumburl()));
				if (thumb == null) {
					thumb = BitmapFactory.decodeResource(getResources(),
							R.drawable.wechat_default);
				}
			}
			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// A millisecond timestamp gives each request its own transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = shareType == 0 ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;

			// 调用api发送到微信
			wxApi.sendReq(req);
		}
	}

	/**
	 * 分享微博 主线程中分享
	 */
	public void sendWeibo(RecommendNotes recommendNotes) {
		String strTitle = recommendNotes.getRawTitle();
		// A non-empty raw title gets a " -- " separator; a null title adds nothing after the
		// prefix.
		if (!StringUtils.isNullOrEmpty(strTitle)) {
			strTitle = strTitle + " -- ";
		}
		strTitle = getString(R.string.weibo_share_title_pre_extra) + (strTitle == null ? "" : strTitle);
		strTitle = strTitle + recommendNotes.getContent();

		/*
		 * 标题和内容超过100字符时截断
		 */
		if (strTitle.length() > 100) {
			// Only prefix, title and content are cut to 100 characters; the link and suffix are
			// added afterwards, so they are never cut.
			strTitle = strTitle.substring(0, 100);
		}

		String nid = recommendNotes.getNid();
		// Platform code 0 in the link marks a Weibo share.
		String url = SHARE_NOTE_URL + nid + "&platform=0 ";
		strTitle += url;
		strTitle = strTitle + getString(R.string.weibo_share_title_simple_extra);

		if (TextUtils.isEmpty(strTitle)) {
			ToastUtil.showMessage(this,
					getString(R.string.weibo_share_content_empty_tip));
		} else {
			/**
			 * 下面是第三方API接入方式。 注意：现在需要用户登录后才能发微博。
			 */
			Oauth2AccessToken accessToken = Setting
					.readSinaWeiboAccessToken();
			// 对已经登录微博
			if (accessToken.isSessionValid()
					&& !StringUtils.isNullOrEmpty(Setting.readSinaWeiboUser())) {
				// 发微博需要用户登录才可以使用。
				StatusesAPI statusesAPI = new StatusesAPI(accessToken);
				// The upload sends the image file at this path with the post text.
				String strWeiboPic = "/sdcard/5jiji/WeiboCache.jpg";
				// The post is sent only when the token is valid and a Weibo user name is saved;
				// otherwise this call does nothing.
				statusesAPI.upload(strTitle, strWeiboPic, "", "",
						new RequestListener() {

							@Override
							public void onIOException(IOException arg0) {
								ToastUtil.showMessage(RecommendNotesDetailActivity.this,
										R.string.weibo_long_weibo_async_sina_fail);
							}

							@Override
							public void onError(WeiboException arg0) {
								ToastUtil.showMessage(RecommendNotesDetailActivity.this,
										R.string.weibo_long_weibo_async_sina_fail);
							}

							@Override
							public void onComplete(String arg0) {
								ToastUtil
										.showMessage(
												RecommendNotesDetailActivity.this,
												R.string.weibo_share_success);
							}
						});
			}
		}
	}

	/**
	 * 生成长微博
	 */
	public void generateLongWeibo() {

        // Posting with a delay of 0 runs the work on a later pass of this thread's message loop,
        // after shareWeibo has returned and cancelled the dialog.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                //execute the task
                RecommendNotes recommendNotes = mRecommendNotes.get(mCurrentPos);

                int emotionImage;
                // A missing or out-of-range emotion index falls back to image index 4.
                if (recommendNotes.getEmotion() != null
                        && recommendNotes.getEmotion() < Setting.emotionImgIds.length) {
                    emotionImage = Setting.emotionImgIds[recommendNotes
                            .getEmotion()];
                } else {
                    emotionImage = Setting.emotionImgIds[4];
                }

                int weatherImage;
                // A missing or out-of-range weather index falls back to image index 0.
                if (recommendNotes.getWeather() != null
                        && recommendNotes.getWeather() < Setting.weatherImgIds.length) {
                    weatherImage = Setting.weatherImgIds[recommendNotes
                            .getWeather()];
                } else {
                    weatherImage = Setting.weatherImgIds[0];
                }

                LongWeibo longWeiboItem = new LongWeibo(
                        RecommendNotesDetailActivity.this, weatherImage,
                        emotionImage, recommendNotes.getContent(),
                        RecommendNotes.getLocalPhotoPath(recommendNotes
                                .getPhotourl()), RecommendNotes
                        .getDate(recommendNotes.getCreatetime()));
                // The photo flag is true only when the note has a photo URL.
                Bitmap longWeiboImage = longWeiboItem
                        .getLongWeiboBitmap(
                                RecommendNotesDetailActivity.this,
                                !StringUtils.isNullOrEmpty(recommendNotes
                                        .getPhotourl()));
                // The Weibo post is sent only after the image is saved; if saving fails, a toast
                // is shown and nothing is posted.
                boolean isSuccess = longWeiboItem.saveOutput(longWeiboImage,
                        false);
                if (isSuccess) {
                    sendWeibo(recommendNotes);
                } else {
                    ToastUtil
                            .showMessage(RecommendNotesDetailActivity.this,
                                    R.string.weibo_long_weibo_fail);
                }
            }
        }, 0);

	}

	/**
	 * The activity's own Weibo callbacks ignore results; the requests in this file use their own
	 * anonymous listeners.
	 */
	@Override
	public void onIOException(IOException arg0) {
	}

	@Override
	public void onError(WeiboException arg0) {
	}

	@Override
	public void onComplete(String arg0) {
	}

	/**
	 * The menu is shown only for a non-null comment; with null, the builder is made but never
	 * shown.
	 */
	public void generateDialog(final Weibo_comment comment) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.forbidden_title);

		if (comment != null) {

			dialog.setItems(R.array.super_user_comment_menu,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Item 0 sends the comment id with code 1, and item 1 sends the
								// commenter with code 4; the dialog closes after either choice.
								new AsyncForbiddenThread(comment.getCommentsid(), 1).start();
								break;
							case 1:
								new AsyncForbiddenThread(comment.getCommentsuser(), 4).start();
								break;
							}
							dialog.cancel();
						}
					});

			dialog.create();
			dialog.show();
		}

	}
}
