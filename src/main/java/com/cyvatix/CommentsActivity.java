/*
 * Shows the comments for one memo in a pull-to-refresh list. It shows locally cached database rows
 * first, then pages fetched from the network by RetriveCommentsTask. onCreate builds the views
 * before reading the intent, but the first load is posted to the list, so it runs after initIntent
 * has set memoUUid and mMemo_weibo. A header refresh replaces the whole list, while a footer
 * refresh appends the next page. Tapping an item or the right nav button opens
 * WeiboCommentActivity to reply or comment, or opens the login screen when no cached user session
 * is valid.
 */
package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyvatix.adapter.CommentsListAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.Setting;
import com.cyvatix.models.share.CommentBasicModel;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.tasks.RetriveCommentsTask;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.CommonPullRefreshListView;
import com.cyvatix.views.NavBar;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CommentsActivity extends BaseActivity {

	private DatabaseHelper dbHelper;
	private CommonPullRefreshListView mListView;
	/**
	 * The one list handed to the adapter. Every method changes it in place and then refreshes or
	 * notifies the adapter, because pointing this field at a new list would leave the adapter
	 * showing the old one.
	 */
	private List<Weibo_comment> mWeiboComments;
	private CommentsListAdapter mAdapter;
	/**
	 * The last non-empty batch of comments returned by a network task.
	 */
	private Vector<Weibo_comment> mTempWeiboComments;
	/**
	 * Either read from the database in memo mode or built from a recommended note, then passed to
	 * every RetriveCommentsTask. It stays null in memo mode when no row matches.
	 */
	private Memo_weibo mMemo_weibo;
	private String memoUUid;
	private String intentType;
	/**
	 * The page counter passed to each network task. A successful header refresh sets it to 2, and
	 * each successful footer load adds one. For example, refresh gives 2, and the next footer load
	 * requests with 2 and leaves 3.
	 */
	public int pageNum = 1;

	/**
	 * Intent extra keys. The KEY_TYPE extra must equal KEY_TYPE_MEMO or KEY_TYPE_RECOMMEND to pick
	 * how mMemo_weibo is set up.
	 */
	public static final String KEY_MEMO_ID = "com.cyvatix.CommentsActivity.memoId";
	public static final String KEY_TYPE = "com.cyvatix.CommentsActivity.keyType";
	public static final String KEY_TYPE_MEMO = "com.cyvatix.CommentsActivity.keyTypeMemo";
	public static final String KEY_TYPE_RECOMMEND = "com.cyvatix.CommentsActivity.keyTypeRecommend";
	public static final String KEY_MEMO_UUID = "com.cyvatix.CommentsActivity.memoUUid";
	public static final String KEY_RECOMMEND_NOTE_POS = "com.cyvatix.CommentsActivity.POS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbHelper = this.getHelper();
		initView();
		// Runs after initView, but the cache load that initView schedules is posted to the list,
		// so it still sees the memoUUid set here.
		initIntent();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView() {
		setContentView(R.layout.comments_activity);
		NavBar mNarbar = new NavBar(this);
		mNarbar.setHeaderTitle(R.string.main_tab_comment);
		ImageButton imageBtn = (ImageButton) this.findViewById(R.id.nav_left_image_btn);
		ImageButton rightImageBtn = (ImageButton) this.findViewById(R.id.nav_right_image_btn);
		imageBtn.setImageResource(ThemeUtils.getHeaderReturnButton());
		rightImageBtn.setImageResource(R.drawable.bg_add_comment);
		imageBtn.setVisibility(View.VISIBLE);
		imageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAddComment(null);
			}
		});

		mListView = (CommonPullRefreshListView) findViewById(R.id.comments_list);
		initListView();
	}

	/**
	 * Memo mode loads the Memo_weibo row by its memoid extra. Recommend mode builds a Memo_weibo
	 * holding only the two weibo keys of the chosen recommended note. The activity closes when
	 * there is no intent or no recommended notes.
	 */
	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			intentType = intent.getStringExtra(KEY_TYPE);
			memoUUid = intent.getStringExtra(KEY_MEMO_UUID);
			if (intentType.equals(KEY_TYPE_MEMO)) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					// A missing memo id extra becomes 0. queryForFieldValues matches rows whose
					// memoid equals that value, and only the first match is used.
					map.put("memoid", intent.getIntExtra(KEY_MEMO_ID, 0));
					List<Memo_weibo> memo_weibos = dbHelper.getMemoWeiboDao()
							.queryForFieldValues(map);
					if (memo_weibos != null && memo_weibos.size() > 0) {
						mMemo_weibo = memo_weibos.get(0);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else if (intentType.equals(KEY_TYPE_RECOMMEND)) {
				// A missing position extra defaults to -1.
				int pos = intent.getIntExtra(KEY_RECOMMEND_NOTE_POS, -1);
				Vector<RecommendNotes> recommendNotes = JijiApp.getInstance()
						.getRecommendNotesVector();
				if (recommendNotes.isEmpty()) {
					this.finish();
					return;
				}
				RecommendNotes recommendNote = recommendNotes.get(pos);
				// Called before the weibo keys are read from the note.
				recommendNote.socialDataFromString();
				mMemo_weibo = new Memo_weibo();
				mMemo_weibo.setWeiboSinaKey(recommendNote.getWeiboSinaKey());
				mMemo_weibo.setWeiboTencentKey((recommendNote.getWeiboTencentKey()));
			}
		} else {
			this.finish();
		}
	}

	private void initListView() {
		mWeiboComments = new ArrayList<Weibo_comment>();
		mAdapter = new CommentsListAdapter(this, mWeiboComments);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollingStateListener(mAdapter);
		mListView.setOnHeaderRefreshListener(new CommonPullRefreshListView.OnHeaderRefreshListener() {

			@Override
			public void onRefresh() {
				retrievesDataWhenRefresh();
			}
		});

		mListView.setOnFooterRefreshListener(new CommonPullRefreshListView.OnFooterRefreshListener() {

			@Override
			public void onRefresh() {
				retrievesNextPageData();

			}
		});
		// Posted, so it runs after onCreate returns. Cached comments show at once, and a network
		// refresh starts on its own only when the cache is empty.
		mListView.post(new Runnable() {

			@Override
			public void run() {
				loadCacheData();
				if (mWeiboComments.isEmpty()) {
					mListView.setRefreshing();
				}

			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the row's comment_layout view, whose tag gives gotoAddComment the comment
				// to reply to.
				gotoAddComment(view.findViewById(R.id.comment_layout));
			}
		});
	}

	/**
	 * Ends the refresh animation only while one is running, so a second call does nothing.
	 */
	private void stopRefreshing(final CommonPullRefreshListView listView) {
		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}

	private void stopFooterRefreshing(final CommonPullRefreshListView listView) {
		if (listView.isRefreshing()) {
			stopRefreshing(listView);

		}
	}

	/**
	 * Clears the list, then loads the Weibo_comment rows whose wextramemouuid equals memoUUid. The
	 * adapter is refreshed only when at least one row comes back. If the query throws, the list
	 * stays empty, which leads the posted caller to start a network refresh.
	 */
	private void loadCacheData() {
		mWeiboComments.clear();
		try {

			Dao<Weibo_comment, Integer> dao = dbHelper.getWeiboCommentDao();

			QueryBuilder<Weibo_comment, Integer> preBuilder = dao.queryBuilder();
			Where<Weibo_comment, Integer> where = preBuilder.where();
			where.eq("wextramemouuid", memoUUid);
			preBuilder.setWhere(where);
			// false means descending, so the newest commentstime comes first.
			preBuilder.orderBy("commentstime", false);
			List<Weibo_comment> comments = dao.query(preBuilder.prepare());

			if (comments != null && comments.size() > 0) {
				mWeiboComments.addAll(comments);
				mAdapter.refresh(mWeiboComments);
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * Header refresh: a non-empty result replaces the whole list. In every outcome the spinner is
	 * stopped and a hidden footer is shown again.
	 */
	private void retrievesDataWhenRefresh() {

		new RetriveCommentsTask(dbHelper, new AsyncFeedBack() {

			@Override
			public int processFeedback(String msgKey, boolean success, Object result) {
				showMessage(msgKey);
				if (success) {
					Vector<Weibo_comment> comments = (Vector<Weibo_comment>) result;
					if (comments != null && !comments.isEmpty()) {
						refreshListView(comments);
						// Page 1 is now on screen, so the next footer load asks for page 2.
						pageNum = 2;
					} else {
						ToastUtil.showMessage(JijiApp.getContext(),
								getString(R.string.recommend_note_no_data));
					}
				}
				stopRefreshing(mListView);
				if (mListView.isFooterHiden()) {
					mListView.hiddenFooter(false);
				}
				return 0;

			}
		}, true, pageNum, memoUUid, mMemo_weibo).execute();
	}

	/**
	 * Footer refresh: a non-empty result is appended and the page counter advances. An empty or
	 * failed result leaves pageNum unchanged, so the same page is requested again next time.
	 */
	private void retrievesNextPageData() {

		new RetriveCommentsTask(dbHelper, new AsyncFeedBack() {

			@Override
			public int processFeedback(String msgKey, boolean success, Object result) {
				showMessage(msgKey);
				if (success) {
					Vector<Weibo_comment> comments = (Vector<Weibo_comment>) result;
					if (comments != null && !comments.isEmpty()) {
						appendItemToListView(comments);
						pageNum++;
					} else {
						ToastUtil.showMessage(JijiApp.getContext(),
								getString(R.string.recommend_note_no_data));
					}
				}
				stopFooterRefreshing(mListView);
				if (mListView.isFooterHiden()) {
					mListView.hiddenFooter(false);
				}
				return 0;

			}
		}, false, pageNum, memoUUid, mMemo_weibo).execute();
	}

	/**
	 * Maps a task's result key to a toast. Keys not listed here show nothing.
	 */
	private void showMessage(String msgKey) {
		if (msgKey.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_NO_NET")) {
			ToastUtil.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_no_net));
		} else if (msgKey.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_SUCCESS_NO_DATA")) {
			ToastUtil.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_no_data));
		} else if (msgKey.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_COMMENTS_NET_ERROR")) {
			ToastUtil
					.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_net_error));
		}
	}

	/**
	 * Adds after the existing items, so earlier pages stay in place.
	 */
	private void appendItemToListView(Vector<Weibo_comment> result) {
		mTempWeiboComments = result;
		mWeiboComments.addAll(mTempWeiboComments);
		mAdapter.notifyDataSetChanged();
	}

	private void refreshListView(Vector<Weibo_comment> retComments) {
		mTempWeiboComments = retComments;
		updateListView();
	}

	/**
	 * Replaces the list's contents with the latest batch in place.
	 */
	private void updateListView() {
		mWeiboComments.clear();
		mWeiboComments.addAll(mTempWeiboComments);
		mAdapter.refresh(mWeiboComments);
	}

	public void gotoAddComment(View view) {
		// Login is asked for only when both the last and the current async user caches report an
		// invalid session. If either one is valid, the comment screen opens.
		boolean isSessionInvalidate = !Setting.getLastAsyncUserCache().isSessionValidate()
				&& !Setting.getAsyncUserCache().isSessionValidate();
		if (isSessionInvalidate) {
			ToastUtil.showMessage(JijiApp.getContext(), R.string.async_check_auth_not_login);
			Intent intent = new Intent(CommentsActivity.this, AsyncLoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, WeiboCommentActivity.class);
			if (view != null) {
				// Reply to an existing comment
				CommentBasicModel basicModel = ((CommentBasicModel) view.getTag());
				String type = basicModel.getModelType();
				// Maps the model type to a weibo type: "sina" gives 1, "umeng" gives 2, and "tenc"
				// or any other value gives 0.
				int weiboType = 0;
				if (type.equals("sina")) {
					weiboType = 1;
				} else if (type.equals("tenc")) {
					weiboType = 0;
				} else if (type.equals("umeng")) {
					weiboType = 2;
				}
				String weiboIdString = basicModel.getModelWeiboId();
				String commentIdString = basicModel.getModelCommentId();
				// The reply mode answers the given weibo and comment ids. The comment mode below
				// posts a new comment using memoUUid as the weibo id, with the Umeng type.
				intent.putExtra("WeiboCommentActivity.WEIBO_COMMENT_MODE", WeiboCommentActivity.MODE_REPLY);
				intent.putExtra("com.cyvatix.weibo.type", weiboType);
				intent.putExtra("WeiboCommentActivity.WEIBO_WEIBO_ID", weiboIdString);
				intent.putExtra("WeiboCommentActivity.WEIBO_COMMENT_ID", commentIdString);
			} else {
				// Add a new comment to the memo
				intent.putExtra("WeiboCommentActivity.WEIBO_WEIBO_ID", memoUUid);
				intent.putExtra("com.cyvatix.weibo.type", WeiboCommentActivity.TYPE_UMENG);
				intent.putExtra("WeiboCommentActivity.WEIBO_COMMENT_MODE", WeiboCommentActivity.MODE_COMMENT);
			}
			startActivity(intent);
		}

	}

	@Deprecated
	public boolean checkAuth() {
		boolean authorized = false;
		// Called before the two provider keys are read from the memo.
		mMemo_weibo.weiboFromString();
		boolean hasSinaAuth = true;
		boolean hasTencAuth = true;
		if (StringUtils.isNullOrEmpty(mMemo_weibo.getWeiboSinaKey())) {
			hasSinaAuth = false;
		}
		if (StringUtils.isNullOrEmpty(mMemo_weibo.getWeiboTencentKey())) {
			hasTencAuth = false;
		}
		WeiboTencAccessToken tencAccessToken = Setting.readTencAccessToken();
		Oauth2AccessToken sinaAccessToken = Setting.readSinaWeiboAccessToken();
		String statusSina = Setting.readSinaWeiboUser();
		boolean isTencAuthOK = false;
		boolean isSinaAuthOk = false;
		if (hasTencAuth && !StringUtils.isNullOrEmpty(tencAccessToken.getUserName())
				&& tencAccessToken.isSessionValid()) {
			isTencAuthOK = true;
		}
		if (hasSinaAuth && !StringUtils.isNullOrEmpty(statusSina)
				&& sinaAccessToken.isSessionValid()) {
			isSinaAuthOk = true;
		}
		if (isSinaAuthOk || isTencAuthOK) {
			authorized = true;
		}

		return authorized;
	}
}
