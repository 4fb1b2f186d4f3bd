/*
 * Shows memos one per page in a swipeable pager and offers edit, delete, photo-view and share
 * actions for the page in view. Each onResume rebuilds the header and action bar, then posts
 * loadMemoData and initViewPager to the main thread; an empty result closes the activity.
 * mInitMemoId names the memo to reopen after a reload, and is refreshed on pause, after the photo
 * view returns, and on a weibo broadcast. mListMemo and mListMemoExtra are parallel lists indexed
 * by pager position. Every share path goes through shareNote, whose thread listener then sends to
 * WeChat or builds and uploads a long weibo image.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvatix.adapter.ShareDialogAdapter;
import com.cyvatix.fragments.MemoDetailFragment;
import com.cyvatix.fragments.adapter.MemoDetailFragmentPagerAdapter;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.models.share.WeChatConfig;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.modules.share.LongWeibo;
import com.cyvatix.modules.share.SinaWeibo;
import com.cyvatix.modules.share.WeiboSinaAuthDialogListener;
import com.cyvatix.threads.ShareUnAsyncedNoteThread;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.UmengUtils;
import com.cyvatix.utils.WeiboSinaUtil;
import com.cyvatix.views.NavBar;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements OnLoadImageWidget so detail fragments can reach the shared LoadImage and photo model
 * map, and RequestListener with no-op callbacks.
 */
public class DaysMemoActivity extends BaseActivity
	implements MemoDetailFragment.OnLoadImageWidget, RequestListener {

	/**
	 * Intent extra holding the id of the memo to open first; when absent it reads as 0, and
	 * loadMemoData then finds no match, so mStartPos keeps its previous value (0 on the first
	 * load).
	 */
	public static final String KEY_MEMO_ID = "com.cyvatix.DayMemoActivity.id";
	private static final String LOG_TAG = "DayMemoActivity";

    /* Param */
	private NavBar mNarbar;
	private ViewPager mPager;
	private MemoDetailFragmentPagerAdapter mAdapter;

	/**
	 * Parallel to mListMemoExtra: loadMemoData adds exactly one extra per memo, so index i in both
	 * lists describes the same memo and the same pager page.
	 */
	private Vector<Memo> mListMemo = new Vector<Memo> ();
	private Vector<Memo_extra> mListMemoExtra = new Vector<Memo_extra> ();
	
	/**
	 * Pager index of the memo matching mInitMemoId in the last load; getCurrentPos returns it
	 * while no pager exists yet.
	 */
	private int mStartPos = 0;
	/**
	 * Id of the memo the next reload should open on; overwritten with the visible memo's id before
	 * each reload so the same memo stays on screen even if its position changes.
	 */
	private int mInitMemoId = 0;
	// opened from a Ta list: page through that @'s memos only
	private int mAtId = 0;
	/**
	 * Header and footer views are handed to the detail fragments through getDetailHeaderView and
	 * getDetailFooterView.
	 */
	private View mHeaderView;
	private View mFooterView;
	/**
	 * Created lazily by getLoadTool and destroyed and nulled in onPause and onDestroy, so each
	 * resume gets a fresh instance.
	 */
	private LoadImage loadImage;	

	/**
	 * Request code for DaysMemoPhotosActivity, matched in onActivityResult.
	 */
	public static final int PHOTO_VIEW = 11;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int ICON_LIST_DIALOG = 10;
	public static final int WEIBO_SINA_REPEAT_TIP_DIALOG = 12;
	public static final int WEIBO_TENC_REPEAT_TIP_DIALOG = 13;
	public static final int SHARE_DIALOG = 14;
	private static final int PROCESS_WAIT = 15;

	// Share
	public int shareItemId;
	/**
	 * Icons for the share list dialog; list row 0 leads to shareToOthers(1) and the Tencent check,
	 * row 1 to shareToOthers(2) and the Sina check.
	 */
	private int[] shareImgIds = { R.drawable.icon_tecent, R.drawable.icon_sina };
    /**
     * Recreated and registered on every wechatShare call.
     */
    private IWXAPI wxApi;
    /* Weichat share */
	protected Dialog mDialog;
	private View mDialogView;

    /**
     * Photo models keyed by string, shared with the LoadImage built in getLoadTool.
     */
    private Map<String, DetailPhotoModle> mPhotoModles = new HashMap<String, DetailPhotoModle>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the intent extras once here; later reloads rely on mInitMemoId, not the intent.
		setContentView(R.layout.days_memo_activity);
		
		initialize();
	}

	/**
	 * Also called directly by the delete handler and the broadcast handler as a way to reload the
	 * list and pager.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initView();
        initActionBar();
		// Loading is posted so it runs after onResume returns; with no memos the activity finishes
		// instead of building an empty pager.
		Handler nHandler = new Handler();
		nHandler.post(new Runnable() {
			@Override
			public void run() {
				loadMemoData();
				if (mListMemo.isEmpty()) {
					finish();
					return;
				}
				initViewPager();
			}
		});
	}
	
	@Override
	protected void onPause() {
		// Saving the visible memo's id lets the reload in the next onResume reopen that memo.
		if (mListMemo.isEmpty()) {
			finish();
		} else {
			mInitMemoId = mListMemo.get(getCurrentPos()).getId();
		}
		
		// The image loader is released while paused; getLoadTool builds a new one on the next
		// pager setup.
		if (loadImage != null ) {
			loadImage.destory();
		}
		loadImage = null;
		super.onPause();
	}
	
	/**
	 * Missing extras leave both ids at 0; mAtId 0 means no @ filter, since loadMemoData passes
	 * mAtId != 0 as the filter flag.
	 */
	private void initialize() {
		Intent intent = getIntent();
		if (intent != null) {
			mInitMemoId = intent.getIntExtra(DaysMemoActivity.KEY_MEMO_ID, 0);
			mAtId = intent.getIntExtra("com.cyvatix.message.key.at.id", 0);
		}
	}
	
	private void initView() {
		// Rebuilt on each resume, so the back button listener is attached again every time.
		mNarbar = new NavBar(this);
		ImageButton imageBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
		imageBtn.setBackgroundResource(ThemeUtils.getHeaderReturnButton());
		imageBtn.setVisibility(View.VISIBLE);
		imageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mHeaderView = findViewById(R.id.memo_item_header_content);
		mFooterView = findViewById(R.id.memo_item_action_content);	
	}
	
	/**
	 * Titles the nav bar with the current memo's date and weekday, e.g. "yyyy-MM-dd(E)" with the
	 * locale's short day name.
	 */
	private void updateDateTime() {
		Memo memo = mListMemo.get(getCurrentPos());
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so a stored month of 3 becomes Calendar month 2; the
		// hour and minute fields keep the current time and do not affect the title.
		c.set(memo.getAddyear(), memo.getAddmonth() - 1, memo.getAddday());
		String date = DateUtils.transform(c.getTime(), "yyyy-MM-dd");
		String weekDay = "(" + DateUtils.transform(c.getTime(), "E") + ")";
		mNarbar.setHeaderTitle(date + weekDay);
	}
	
	/**
	 * Runs on every reload, so each reload gets a new adapter over the freshly filled lists and
	 * jumps to mStartPos.
	 */
	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.detail_pager);
		// Points the image loader at the pager before the fragments it hosts are created.
		getLoadTool().setRootView(mPager);
		mAdapter = new MemoDetailFragmentPagerAdapter(getSupportFragmentManager(), 
				mListMemo, mListMemoExtra);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(mStartPos);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				// The title changes only when a swipe starts settling, not on every scroll
				// callback.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					updateDateTime();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int arg0) {}
        });     
        // Sets the title for the starting page, since no scroll event fires for it.
        updateDateTime();
	}
	
	@Override
	protected void onDestroy() {
		if (loadImage != null) {
			loadImage.destory();
		}
		loadImage = null;
		
		// mdialog exists only after PROCESS_WAIT has been shown once; dismissing it here keeps it
		// from outliving the activity.
		if(mdialog != null) {
			mdialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Shares the memo at shareItemId. resourceId 1 checks the stored Tencent key and 2 the Sina
	 * key; when the memo already has that key a confirm dialog is shown first, otherwise gotoShare
	 * starts directly. A memo with neither text nor an existing photo only gets a toast.
	 */
	protected void shareToOthers(int resourceId) {
		if (shareItemId >= 0 && shareItemId < mListMemo.size()) {
			Memo memo = mListMemo.get(shareItemId);
			if (!StringUtils.isNullOrEmpty(memo.getContent()) 
					|| (memo.hasPhoto() && memo.isPhotoExisted()) ) {
				// The Share Logic
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("memoid", memo.getId());
				Memo_weibo memo_weibo = null;
				// Looks up the memo's Memo_weibo row by memoid and uses the first match; if the
				// query throws, memo_weibo stays null and the memo is treated as not yet shared.
				try {
					List<Memo_weibo> memo_weibos = getHelper().getMemoWeiboDao()
							.queryForFieldValues(map);
					if (memo_weibos != null && memo_weibos.size() > 0) {
						memo_weibo = memo_weibos.get(0);
						memo_weibo.weiboFromString();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				switch (resourceId) {
				case 1:
					if (memo_weibo != null 
							&& !StringUtils.isNullOrEmpty(memo_weibo.getWeiboTencentKey())) {
						showDialog(WEIBO_TENC_REPEAT_TIP_DIALOG);
					} else {
						gotoShare(0);
					}
					break;
				case 2:
					if (memo_weibo != null 
							&& !StringUtils.isNullOrEmpty(memo_weibo.getWeiboSinaKey())) {
						showDialog(WEIBO_SINA_REPEAT_TIP_DIALOG);
					} else {
						gotoShare(1);
					}
					break;
				}
			} else {
				ToastUtil.showMessage(this, R.string.weibo_share_empty_tip);
			}
		}
	}

	/**
	 * type 0 is the Tencent path and 1 the Sina path, matching the callers in shareToOthers and
	 * the repeat-tip dialogs.
	 */
	private void gotoShare(int type) {
		Intent intent = new Intent(this, WeiboShareActivity.class);
		intent.putExtra("com.cyvatix.weibo.memoid", mListMemo.get(shareItemId).getId());
		intent.putExtra("com.cyvatix.weibo.type", type);
		startActivity(intent);
	}

	/**
	 * Android's managed dialogs call this once per id and reuse the result, so mDialog and mdialog
	 * are built only on the first showDialog of each id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ICON_LIST_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.share_to_select);
			BaseAdapter adapter = new ShareDialogAdapter(this, shareImgIds,
					R.array.base_memo_share);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shareToOthers(which + 1);
				}
			};
			builder.setAdapter(adapter, listener);
			dialog = builder.create();
			break;
		case WEIBO_SINA_REPEAT_TIP_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.weibo_share_repeat_tip)
					.setPositiveButton(R.string.str_verify,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming the repeat tip shares again through the same path
									// as a first share.
									gotoShare(1);
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case WEIBO_TENC_REPEAT_TIP_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.weibo_share_repeat_tip)
					.setPositiveButton(R.string.str_verify,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									gotoShare(0);
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case SHARE_DIALOG:
        	// The platform buttons inside share_platform call into shareWeChat, shareWeCircle or
        	// shareWeibo through their view argument.
        	mDialog = new Dialog(this, R.style.common_dialog_style);
        	LayoutInflater factory = LayoutInflater.from(this);
        	mDialogView = factory.inflate(R.layout.share_platform, null);
            mDialog.setContentView(mDialogView);
            dialog = mDialog;
            break;
        case PROCESS_WAIT:
        	mdialog = new ProgressDialog(this);
            mdialog.setMessage(getString(R.string.async_wait));
            dialog = mdialog;
            break;
		default:
			break;
		}
		return dialog;
	}

	private int getCurrentPos() {
		// Falls back to mStartPos before initViewPager has run, for example while the load is
		// still posted.
		return (mPager != null)? mPager.getCurrentItem() : mStartPos;
	}
	
	/**
	 * Opens the photo view for the current memo and passes the same @ filter; the chosen memo id
	 * comes back in onActivityResult.
	 */
	public void showImageDetail(View v) {
		int id = mListMemo.get(getCurrentPos()).getId();
		Intent intent = new Intent(this, DaysMemoPhotosActivity.class);
		intent.putExtra("com.cyvatix.DaysMemoPhotosActivity.id", id);
		intent.putExtra("com.cyvatix.message.key.at.id", mAtId);
		startActivityForResult(intent, PHOTO_VIEW);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PHOTO_VIEW:
			if (resultCode == RESULT_OK) {
				// A result without extras sets mInitMemoId to 0, so the reload keeps the previous
				// mStartPos.
				mInitMemoId = (data != null && data.getExtras() != null)? 
						data.getExtras().getInt("com.cyvatix.DaysMemoPhotosActivity.id") : 0;
			}
			break;
		case SinaWeibo.REQUEST_AUTHORIZE:
			// If Success Register Then Update User Name
			if (resultCode == SinaWeibo.RESULT_AUTHORIZED) {
				// After authorization, fetches the Sina user by the saved id to store the display
				// name; an empty stored id shows a failure toast instead.
				Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
				String sinaUserId = Setting.readSinaWeiboUserId();
				UsersAPI userAPI = new UsersAPI(accessToken);
				if (StringUtils.isNullOrEmpty(sinaUserId)) {
					ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
				} else {
					final long id = Long.parseLong(sinaUserId);
					// Read before the request so the callback can decide whether to also follow
					// the account through JijiApp.
					final boolean isNeedAttentionSina = data.getBooleanExtra("weiboattention", false);
					userAPI.show(id, new RequestListener(){
						@Override
						public void onIOException(IOException arg0) {
							ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
						}

						@Override
						public void onError(WeiboException arg0) {
							ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
						}

						@Override
						public void onComplete(String arg0) {
							// Takes the "name" field from the user response and saves it;
							// sendWeibo checks for that saved name before uploading.
							String name = WeiboSinaUtil.getResponseValue("name", arg0);
							Setting.saveSinaWeiboUser(name);
							ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_auth_success);
							if (isNeedAttentionSina) {
								((JijiApp) JijiApp.getContext()).doWeiboAttention(true, false);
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

	public void initActionBar() {
		Button btnDelete = (Button) findViewById(R.id.memo_item_delete);
		Button btnEdit = (Button) findViewById(R.id.memo_item_edit);
		Button btnShare = (Button) findViewById(R.id.memo_item_share);
		// Records the current position first so shareToOthers and gotoShare act on the memo that
		// was on screen when the dialog opened.
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareItemId = getCurrentPos();
				showDialog(SHARE_DIALOG);
			}
		});
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int mCurrentPos = getCurrentPos();
				// Guards against a position past the end of the list before opening the editor in
				// update mode.
				if (mCurrentPos < mListMemo.size() 
						&& mListMemo.get(mCurrentPos) != null) { 
					Intent intent = new Intent(DaysMemoActivity.this,
							CreateMemosActivity.class);
					intent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_UPDATE);
					intent.putExtra("com.cyvatix.CreateMemoActivity.memoId",
							mListMemo.get(mCurrentPos).getId());
					startActivity(intent);
				}
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder ad = new AlertDialog.Builder(
						DaysMemoActivity.this);
				ad.setIcon(android.R.drawable.ic_dialog_alert);
				ad.setTitle(R.string.str_tip);
				ad.setMessage(R.string.memo_list_sure_delete);
				ad.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Reads the position when the user confirms, not when the dialog
								// opened.
								int mCurrentPos = getCurrentPos();
								try {
									if (mCurrentPos < mListMemo.size()) {
										getHelper().deleteMemo(
												mListMemo.get(mCurrentPos).getId());
										// Flags the session so other screens know memos changed.
										JijiSession.getInstance().setHasUpdatedMemo(true);
										// When a sync user is signed in the note is passed to
										// deleteNoteFromLocal with true; otherwise, only if the
										// memo itself carries a user email, with false.
										if (!Setting.getAsyncUserCache().getEmail().equals("0")) {
											 AsyncDataUtils.deleteNoteFromLocal(mListMemo.get(mCurrentPos), 
													 null, null, true);
										} else if (!mListMemo.get(mCurrentPos).getUseremail().equals("0")) {
											 AsyncDataUtils.deleteNoteFromLocal(mListMemo.get(mCurrentPos), 
													 null, null, false);
										}
									}
								} catch (Exception e) {
									Toast.makeText(DaysMemoActivity.this, "Delete Fail.",
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								
								// The memo leaves the in-memory list even if the database delete
								// threw; onResume then reloads from the database, or the activity
								// closes once the list is empty.
								if (mCurrentPos < mListMemo.size()) {
									mListMemo.remove(mCurrentPos);
									if (mListMemo.size() != 0) {
										onResume();
									} else {
										finish();
									}
								}
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				ad.show();
			}
		});
	}

	@Override
	public LoadImage getLoadTool() {
		// The same LoadImage is returned until onPause or onDestroy clears it.
		if (loadImage == null) {
			loadImage = new LoadImage(getModelsMap());
		}
		return loadImage;
	}

	@Override
	public Map<String, DetailPhotoModle> getModelsMap() {
		// Built lazily so callers always get a non-null map.
		if (mPhotoModles == null) {
			mPhotoModles = new HashMap<String, DetailPhotoModle>();
		}
		return mPhotoModles;
	}
	
	/**
	 * Refills both lists from the database for the current and last sync user emails, filtered by
	 * mAtId when it is set.
	 */
	private void loadMemoData() {
		mListMemo.clear();
		mListMemoExtra.clear();
		List<Memo> memos = new ArrayList<Memo>();
		try {
			String email = Setting.getAsyncUserCache().getEmail();
			String lastEmail = Setting.getLastAsyncUserCache().getEmail();
			memos = getHelper().getAllMemosByAtId(mAtId, 
					mAtId != 0, email, lastEmail);
			for (int i = 0; i < memos.size(); ++i) {
				mListMemo.add(memos.get(i));
				Memo_extra mMemo_extra = new Memo_extra();
				Map<String, Object> map = new HashMap<String, Object>();
				int curId = memos.get(i).getId();
				// Records the index of the memo to open; if several memos matched, the last one
				// would win.
				if (curId == mInitMemoId) {
					mStartPos = i;
				}
				
				map.put("memoid", curId);
				List<Memo_extra> memo_extras = getHelper().getMemoExtraDao().queryForFieldValues(map);
				// Uses the first stored extra for the memo, or a blank Memo_extra, so both lists
				// keep equal length.
				if (memo_extras != null && memo_extras.size() > 0) {
					mMemo_extra = memo_extras.get(0);
				}
				mListMemoExtra.add(mMemo_extra);
			}
		} catch (SQLException e) {
			Log.v(LOG_TAG, "Load Memo Error.");
			mListMemo.clear();
			mListMemoExtra.clear();
		}
	}
	
	public View getDetailHeaderView() {
		return mHeaderView;
	}
	
	public View getDetailFooterView() {
		return mFooterView;
	}
	
	@Override
	public void onReceiveBroadcastHandler(Context context, Intent intent) {
		// On the weibo status broadcast, keeps the current memo and reloads so its share state is
		// refreshed.
		if (intent != null 
				&& intent.getAction().equals("common_status_broadcast_weibo")) {
			if (!mListMemo.isEmpty()) {
				mInitMemoId = mListMemo.get(getCurrentPos()).getId();
				onResume();
			}
		}
	}
	
    /* We Chat Share */ 
    public void shareWeChat(View view) {
    	// Shares to a WeChat chat once ShareUnAsyncedNoteThread reports success; each failure
    	// shows its own toast, and endAsyncNote closes the progress dialog.
    	ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener listener = new ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener() {
			@Override
			public void succeedAsyncedNote() {
				wechatShare(0);
				MobclickAgent.onEvent(DaysMemoActivity.this, "131");
			}

			@Override
			public void failAsyncPhoto() {
				ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_fail_photo);
			}

			@Override
			public void failAsyncNote() {
				ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_fail_note);
			}

			@Override
			public void endAsyncNote() {
				if (mdialog != null) {
					mdialog.cancel();
				}
			}
    	};
    	shareNote(listener);
		
		// The platform picker closes right after the share starts, whether or not shareNote
		// accepted the memo.
		if (mDialog != null) {
			mDialog.cancel();
		}
    }
    
    /* We Chat Share */ 
    public void shareWeCircle(View view) {
    	// Same flow as shareWeChat, but wechatShare(1) posts to the WeChat timeline.
    	ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener listener = new ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener() {
			@Override
			public void succeedAsyncedNote() {
				wechatShare(1);
				MobclickAgent.onEvent(DaysMemoActivity.this, "130");
			}

			@Override
			public void failAsyncPhoto() {
				ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_fail_photo);
			}

			@Override
			public void failAsyncNote() {
				ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_fail_note);
			}

			@Override
			public void endAsyncNote() {
				if (mdialog != null) {
					mdialog.cancel();
				}
			}
    	};
    	shareNote(listener);
		
		if (mDialog != null) {
			mDialog.cancel();
		}
    }
    
  /* Sina Share */
    public void shareWeibo(View view) {
        // With a valid saved Sina token the note is uploaded through the long weibo path;
        // otherwise authorization starts and no share happens on this click.
        SinaWeibo mWeibo = SinaWeibo.getInstance("YOUR_SINA_APP_KEY", "http://sns.whalecloud.com/sina2/callback");
		Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
		if(accessToken.isSessionValid()) {
			ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener listener = new ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener() {
				@Override
				public void succeedAsyncedNote() {
					generateLongWeibo();
					MobclickAgent.onEvent(DaysMemoActivity.this, "129");
				}

				@Override
				public void failAsyncPhoto() {
					ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_fail_photo);
				}

				@Override
				public void failAsyncNote() {
					ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_fail_note);
				}

				@Override
				public void endAsyncNote() {
					if (mdialog != null) {
						mdialog.cancel();
					}
				}
	    	};
	    	shareNote(listener);
			
			if (mDialog != null) {
				mDialog.cancel();
			}
		} else {
        	mWeibo.authorize(this, new WeiboSinaAuthDialogListener());
        }
    }
    
    /**
     * Shares only a memo with text or an existing photo; it shows the PROCESS_WAIT dialog and runs
     * the upload thread with the memo and its extra at the current position.
     */
    public void shareNote(ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener listener) {
    	int mCurrentPos = getCurrentPos();
    	Memo memo = mListMemo.get(mCurrentPos);
    	Memo_extra memo_extra = mListMemoExtra.get(mCurrentPos);
    	boolean isSatisfy = (!StringUtils.isNullOrEmpty(memo.getContent())
    			|| (memo.hasPhoto() && memo.isPhotoExisted()));
		if (!isSatisfy) {
			ToastUtil.showMessage(JijiApp.getContext(), R.string.share_note_reject_note);
		} else {	
			showDialog(PROCESS_WAIT);
			ShareUnAsyncedNoteThread thread = new ShareUnAsyncedNoteThread(
					memo, memo_extra, listener);
			thread.start();
		}
    }
    
    /**
     * Sends a webpage link for the current memo's uuid to WeChat: flag 0 targets a chat with
     * platform 1, any other flag targets the timeline with platform 2. Nothing is sent when the
     * WeChat app is missing or unsupported.
     */
    private void wechatShare(int flag) { // 0 : to Weixin 1 : to WeixinCircle
		// share to wechat
		String appidString = WeChatConfig.getWeChatAPPID(JijiApp.getContext().getPackageName());
		wxApi = WXAPIFactory.createWXAPI(this, appidString);
        wxApi.registerApp(appidString);
        if (UmengUtils.isWXAppInstalledAndSupported(this, wxApi)) {
			int mCurrentPos = getCurrentPos();
        	Memo memo = mListMemo.get(mCurrentPos);
			String nid = memo.getUuid();
			String contentUrl = RecommendNotesDetailActivity.SHARE_NOTE_URL + 
        			nid + "&platform=" + (flag == 0? "1" : "2");
			
			WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = contentUrl;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        // A chat uses a fixed title with the first 50 content characters as description; the
	        // timeline uses those 50 characters as the title.
	        if (flag == 0) { //share to weichat
	        	msg.title = "一篇我的日记";
	        	msg.description = memo.getTopContent(50);
	        } else {
	        	msg.title = memo.getTopContent(50);
	        	msg.description = "";
	        }
	        
	        Bitmap thumb;
			// Falls back to the bundled default image when the memo has no photo or its thumbnail
			// cannot be loaded.
			if (memo.hasPhoto() && memo.isPhotoExisted()) {
				thumb = memo.getPhotoThumbBitmap();
	        	if (thumb == null) {
	        		thumb = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_default);
	        	}
			} else {
				thumb = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_default);
			}
	        msg.setThumbImage(thumb);
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The current time gives each request its own transaction id.
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        req.message = msg;
	        req.scene = flag == 0? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	        wxApi.sendReq(req);
		}
	}
    
    /**
     * Builds the weibo text as prefix, optional note title with " -- ", and content, cut to 100
     * characters; the link and suffix are appended after the cut, so they are never truncated. For
     * example, a 130-character prefix plus content keeps its first 100 characters, then the link.
     */
    public void sendWeibo(Memo memo, Memo_extra memo_extra) {
    	String titleString = "";
    	
    	String noteTitleString = StringUtils.notNullString(memo_extra.getWextratitle());
    	if (!StringUtils.isNullOrEmpty(noteTitleString)) {
    		noteTitleString += " -- ";
    	}
		titleString += getString(R.string.weibo_share_title_pre_extra) 
				+ noteTitleString;
    	
		titleString += memo.getContent();
		if (titleString.length() > 100) {
			titleString = titleString.substring(0, 100);
		}
    	
		String nid = memo.getUuid();
    	String contentUrl = RecommendNotesDetailActivity.SHARE_NOTE_URL + 
    			nid + "&platform=" + 0 + " ";
    	titleString += contentUrl;
    	titleString += getString(R.string.weibo_share_title_simple_extra);
    	
    	if (TextUtils.isEmpty(titleString)) {
    		ToastUtil.showMessage(this, getString(R.string.weibo_share_content_empty_tip));
    	} else {
    		// Uploads the text with the image at this fixed cache path, and only when the token is
    		// valid and a Sina user name has been saved; otherwise nothing is sent.
    		String imgPath = "/sdcard/5jiji/WeiboCache.jpg";
    		Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
			if(accessToken.isSessionValid() 
					&& !StringUtils.isNullOrEmpty(Setting.readSinaWeiboUser())) {
				StatusesAPI api = new StatusesAPI(accessToken);
				api.upload(titleString, imgPath, "", "", new RequestListener() {
							@Override
							public void onComplete(String arg0) {
								ToastUtil.showMessage(DaysMemoActivity.this,
										R.string.weibo_share_success);
							}

							@Override
							public void onError(WeiboException arg0) {
								ToastUtil.showMessage(DaysMemoActivity.this,
										R.string.weibo_long_weibo_async_sina_fail);
							}

							@Override
							public void onIOException(IOException arg0) {
								ToastUtil.showMessage(DaysMemoActivity.this,
										R.string.weibo_long_weibo_async_sina_fail);
							}
		        });
    		}
    	}
    }
    
    /**
     * Renders the current memo as one long image with its weather and emotion icons, saves it,
     * then calls sendWeibo; a failed save shows a toast instead.
     */
    public void generateLongWeibo() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int mCurrentPos = getCurrentPos();
				Memo memo = mListMemo.get(mCurrentPos);
				Memo_extra memo_extra = mListMemoExtra.get(mCurrentPos);
	    	
				int emotionRes;
		    	// A missing or too-large mood id falls back to icon index 4.
		    	if (memo_extra.getTemperId() != null 
		    			&& memo_extra.getTemperId() < Setting.emotionImgIds.length) {
		    		int emotionId = memo_extra.getTemperId();
		    		emotionRes = Setting.emotionImgIds[emotionId];
		    	} else {
		    		emotionRes = Setting.emotionImgIds[4];
		    	}
		    	
		    	int weatherRes;
		    	// A missing or too-large weather id falls back to icon index 0.
		    	if (memo_extra.getWeatherId() != null 
		    			&& memo_extra.getWeatherId() < Setting.weatherImgIds.length) {
		    		int emotionId = memo_extra.getWeatherId();
		    		weatherRes = Setting.weatherImgIds[emotionId];
		    	} else {
		    		weatherRes = Setting.weatherImgIds[0];
		    	}
		    	
		    	LongWeibo longWeibo = new LongWeibo(DaysMemoActivity.this, 
		    			weatherRes, emotionRes, memo.getContent(), memo.getPhoto(), memo);
		    	Bitmap longWeiboImage = longWeibo.getLongWeiboBitmap(DaysMemoActivity.this, memo.isPhotoExisted());
		    	
		    	boolean result = longWeibo.saveOutput(longWeiboImage, false);
		    	
		    	if (result) {
		    		sendWeibo(memo, memo_extra);
		    	} else {
		    		ToastUtil.showMessage(DaysMemoActivity.this, R.string.weibo_long_weibo_fail);
		    	}
			}
		}, 0);
    }
    
    /**
     * Progress dialog for PROCESS_WAIT, built once in onCreateDialog, cancelled by each share
     * listener's endAsyncNote and dismissed in onDestroy.
     */
    private ProgressDialog mdialog;

	/**
	 * Callbacks required by RequestListener; they do nothing.
	 */
	@Override
	public void onComplete(String arg0) {	
	}

	@Override
	public void onError(WeiboException arg0) {	
	}

	@Override
	public void onIOException(IOException arg0) {	
	}
}
