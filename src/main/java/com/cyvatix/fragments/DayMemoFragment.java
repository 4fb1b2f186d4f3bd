/*
 * Shows the signed-in user's memos as a list grouped into days, newest first, and reloads it when
 * memos change. loadData reads up to PAGE_SIZE distinct days from the database, then fetches every
 * memo from the oldest of those days onward and folds them into Day objects in mListDay. onStart
 * builds the adapter for that list: it uses the endless adapter only when a full page of days came
 * back, and the plain adapter otherwise. A handler re-runs onStart every ten seconds while a sync
 * has flagged updated memos and the list is scrolled to the top. onStop ends that polling.
 */
package com.cyvatix.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cyvatix.CreateMemosActivity;
import com.cyvatix.DaysMemoActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.MainActivity;
import com.cyvatix.MemosFactoryActivity;
import com.cyvatix.R;
import com.cyvatix.adapter.DayEndlessAdapter;
import com.cyvatix.adapter.MemoListFullItemAdapter;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.views.DaysMemoItemView;
import com.cyvatix.widgets.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DayMemoFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String LOG_TAG = "DaysActivity";

	/**
	 * Number of distinct days fetched by the first query; a result of exactly this size is taken
	 * to mean older days may exist.
	 */
	public final static int PAGE_SIZE = 20;
	/**
	 * Shared static boundary reset on every load: it starts at 23:59:59 today and becomes midnight
	 * of the oldest loaded day when any memo exists.
	 */
	public static Date PreDate = new Date();
	private Dao<Memo, Integer> mMemoDao;
	private List<Day> mListDay = new ArrayList<Day>();
	private MemoListFullItemAdapter mDayListAdapter;
	private DayEndlessAdapter mDayEndlessAdapter;

	private StickyListHeadersListView mListView;
	/**
	 * Set by loadData when the day query filled a whole page; onStart reads it to choose the
	 * endless adapter.
	 */
	private boolean isNeedEndLess = false;
	/**
	 * Makes the first onStart load unconditionally, while later calls reload only when the session
	 * flags updated memos.
	 */
	private boolean isListLoaded = false;

	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.days_activity, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mMemoDao = dbHelper.getMemoDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		mListView = (StickyListHeadersListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.empty_listview));
		JijiSession.getInstance().setHasUpdatedMemo(false);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		initExtraTitle();

		// Rebuilt on every path that reloads, so the old adapter is never reused after mListDay
		// has been refilled.
		mDayListAdapter = null;

		if (!isListLoaded) {
			isListLoaded = true;
			refresh();
			mDayListAdapter = new MemoListFullItemAdapter(mContext, this,
					R.layout.days_full_list_item, mListDay);
			if (!mListDay.isEmpty() && isNeedEndLess) {
				mDayEndlessAdapter = new DayEndlessAdapter(mContext,
						mDayListAdapter, R.layout.row, dbHelper);
				mListView.setAdapter(mDayEndlessAdapter);
				mDayEndlessAdapter.notifyDataSetChanged();
			} else {
				mListView.setAdapter(mDayListAdapter);
				// The plain adapter is set directly, so the list's wrapping behaviour is switched
				// off for it.
				mListView.setWrapAdapterEnable(false);
				mDayListAdapter.notifyDataSetChanged();
			}
		} else {
			if (JijiSession.getInstance().isHasUpdatedMemo()) {
				refresh();
				mDayListAdapter = new MemoListFullItemAdapter(mContext, this,
						R.layout.days_full_list_item, mListDay);
				if (!mListDay.isEmpty() && isNeedEndLess) {
					mDayEndlessAdapter = null;
					mDayEndlessAdapter = new DayEndlessAdapter(mContext, mDayListAdapter, R.layout.row, dbHelper);
					mListView.setAdapter(mDayEndlessAdapter);
				} else {
					mListView.setAdapter(mDayListAdapter);
					mListView.setWrapAdapterEnable(false);
					mDayListAdapter.notifyDataSetChanged();
				}
			}
		}
		// The flag is cleared after the check, so the same update does not trigger a second reload
		// on the next onStart.
		JijiSession.getInstance().setHasUpdatedMemo(false);
		
		// Poll every 10 seconds and reload when a sync has updated memos while the list is at the top
		if(handler == null)
			handler = new Handler();

		// The runnable itself calls onStart, so clearing pending callbacks first keeps repeated
		// onStart calls from stacking several polling loops.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int selectItemOffset = mListView.getListViewOffset();
				// handler is nulled in onStop, so a runnable already queued does nothing and stops
				// rescheduling once the fragment has stopped.
				if(handler != null){
					if(JijiApp.getInstance().isDoingAsynced()&&JijiSession.getInstance().isHasUpdatedMemo()&&selectItemOffset==0) {
						// onStart posts a fresh runnable, so this one returns instead of
						// rescheduling itself.
						onStart();
						return;
					}
				}
				if (handler != null)
					handler.postDelayed(this, 10000);
			}
		}, 10000);
	}
	
	/**
	 * Reloads only when the list sits at offset 0, so a user who has scrolled down is not jumped
	 * back to the top.
	 */
	public void refreshFragment(){
		int selectItemOffset = mListView.getListViewOffset();
		if(selectItemOffset == 0)
		    onStart();
	}

	private void initExtraTitle() {
		ImageButton mLeftBtn = (ImageButton)findViewById(R.id.nav_left_image_btn);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CreateMemosActivity.class);
				intent.putExtra(
						"com.cyvatix.CreateMemoActivity.mode",
						MemosFactoryActivity.MODE_FROM_CAMERA);
				// Opens memo creation in camera mode under request code 101.
				startActivityForResult(intent, 101);
			}
		});
		
		ImageButton mRightBtn = (ImageButton)findViewById(R.id.nav_right_image_btn);
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).createTodayMemo(null);
			}
		});
		
		String nickNameString = Setting.getAsyncUserCache().getUserName();
		TextView textView = (TextView)findViewById(R.id.header_title);
		// Falls back to the tab title when the cached user has no name.
		if (StringUtils.isNullOrEmpty(nickNameString)) 
			textView.setText(R.string.main_tab_days);
		else
			textView.setText(nickNameString);	
	}

	public void refresh() {
		Log.v(LOG_TAG, "Refresh ...");
		mListDay.clear();
		loadData();
	}

	@SuppressLint("SimpleDateFormat")
	private void loadData() {
		mListDay.clear();
		isNeedEndLess = false;

		PreDate = new Date();
		PreDate.setHours(23);
		PreDate.setMinutes(59);
		PreDate.setSeconds(59);

		String email = Setting.getAsyncUserCache().getEmail();
		String lastEmail = Setting.getLastAsyncUserCache().getEmail();

		List<String> selectColumns = new ArrayList<String>();
		selectColumns.add("adddate");
		// Selects only adddate, grouped by year, month and day, so each row stands for one
		// distinct day, newest first.
		QueryBuilder<Memo, Integer> preBuilder = mMemoDao.queryBuilder();
		preBuilder.selectColumns(selectColumns).orderBy("adddate", false);
		preBuilder.groupByRaw("addyear,addmonth,addday");
		try {
			// Matches memos stored under either the current or the previous account email.
			preBuilder.where().eq("useremail", email).or().eq("useremail", lastEmail);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		preBuilder.limit(PAGE_SIZE);

		List<Memo> memos = null;
		try {
			memos = mMemoDao.query(preBuilder.prepare());
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		Date startDate = null;
		if (memos != null && memos.size() > 0) {
			if (memos.size() == PAGE_SIZE) {
				isNeedEndLess = true;
			}
			startDate = memos.get(memos.size() - 1).getAdddate();
			// Formatting with a literal 00:00:00 and parsing the result back truncates the time,
			// so a memo added at 14:35 gives midnight of that same day.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
			try {
				startDate = format.parse(format.format(startDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			PreDate = startDate;
		}

		if (startDate != null) {
			List<Memo> journalList = null;
			try {
				QueryBuilder<Memo, Integer> journalBuilder = mMemoDao
						.queryBuilder();
				Log.v(LOG_TAG, "Start From Date : " + startDate.toLocaleString());
				// Fetches every memo on or after that midnight, newest first, so the oldest day in
				// the page comes back complete.
				journalBuilder.where().eq("useremail", email).or().eq("useremail", lastEmail).and()
						.ge("adddate", startDate);
				journalBuilder.orderBy("adddate", false);
				journalList = mMemoDao.query(journalBuilder.prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			if (journalList != null) {
				Date prevTime = null;
				Day tempDay = new Day();
				for (int i = 0; i < journalList.size(); i++) {
					Memo journal = journalList.get(i);
					if(journal != null){
					// An empty Memo_extra stands in when no extra row exists for the memo, so
					// every memo added to a Day is paired with an extra.
					Memo_extra mMemo_extra = new Memo_extra();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("memoid", journal.getId());
					try {
						List<Memo_extra> memo_extras = dbHelper
								.getMemoExtraDao().queryForFieldValues(map);
						if (memo_extras != null && memo_extras.size() > 0) {
							mMemo_extra = memo_extras.get(0);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					if (prevTime == null) {
						prevTime = journal.getTime();
					}
					// Memos arrive newest first, so a change of calendar date closes the current
					// Day. For example, times on days A, A and B give Day(A,A), which is added
					// when B is reached, and then Day(B).
					if (!DateUtils.isSameDate(journal.getTime(), prevTime)) {
						mListDay.add(tempDay);
						tempDay = new Day();
					}
					tempDay.add(journal);
					tempDay.add(mMemo_extra);
					prevTime = journal.getTime();
					// The last memo never meets a date change, so its Day is added here
					// explicitly.
					if (i + 1 == journalList.size()) {
						mListDay.add(tempDay);
					}
				}
			}
			}
		}
	}

	@Override
	public void onStop() {
		handler.removeCallbacksAndMessages(null);
		// Nulling the handler is what the polling runnable checks to stop; onStart creates a new
		// one.
		handler = null;
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// Only memo item views open the day-memo screen, which receives the item's memo id.
		if(v instanceof DaysMemoItemView){
			Intent intent = new Intent(mContext, DaysMemoActivity.class);
			intent.putExtra("com.cyvatix.DayMemoActivity.id", ((DaysMemoItemView) v).getMemoItemId());
			startActivity(intent);
		}
	}

}
