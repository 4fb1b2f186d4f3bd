/*
 * Shows one month as a 42-cell calendar grid, with a month gallery that scrolls endlessly and,
 * below it, a paged list of the memos for the chosen day, read through ORMLite. onCreate takes a
 * year, month and day from the intent extras, or today if there are none, and builds the views.
 * onResume fills the grid through refresh and initList, shows the memos for the current day and
 * restores the gallery position. A gallery selection is debounced by a short worker thread, which
 * posts to a Handler that rebuilds the month through updateCalendarView. Clicking a cell from the
 * previous or next month moves the gallery through preMonth or nextMonth, which rebuild the grid
 * themselves. The grid cells live in mDays and are shared with DayAdapter; the memo pages live in
 * mMemolist and are shared with CalendarMemoAdapter.
 */
package com.cyvatix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyvatix.adapter.CalendarMemoAdapter;
import com.cyvatix.adapter.DayAdapter;
import com.cyvatix.adapter.MonthCycleAdapter;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.ChineseCalendarDay;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.SystemUtils;
import com.cyvatix.views.NavBar;

import greendroid.widget.PagedView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAvtivity extends BaseTabHostActivity {

	private static final String TAG = "CalendarAvtivity";

	private GridView mCalendarGridView;

	private Gallery mMonthGallery;

	private RelativeLayout mMemoPageRate;
	private RelativeLayout mMemoPageRateLinearLayout;

	private MonthCycleAdapter mMonthGalleryAdapter;

	private PagedView mMemoListView;

	private DayAdapter mDayAdapter;

	private CalendarMemoAdapter mMemoItemAdapter;
	/**
	 * The year read in initData; it stays fixed and is the year that START_POSITION maps to in
	 * calculateYear.
	 */
	private int mCurrentYear;

	private int mIndexOfFirstDay; // 该月第一天的索引
	private int mIndexOfLastDay; // 该月最后天的索引
	/**
	 * Grid position of the cell whose date equals mYear/mMonth/mDay, set in initList; it keeps its
	 * old value when no cell matches.
	 */
	private int mIndexOfToday;
	private int mDay;

	public static final int MONTHLY_RESULT_OK = 10;

	private int mYear;
	/**
	 * One-based month (1 to 12), not Calendar's zero-based month.
	 */
	private int mMonth;

	public static final String LOG_TAG = "CalendarAvtivity";

	/**
	 * A multiple of 12 (100000 × 12), so this gallery position is January of mCurrentYear and
	 * position % 12 gives the month directly.
	 */
	private static final int START_POSITION = 1200000;
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";

	// day_of_week widget at calendar_activity layout
	private static final int[] DAY_OF_WEEK_LABEL_IDS = { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5,
			R.id.day6 };
	private static final int[] DAY_OF_WEEK_KINDS = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };

	// 当前显示的index
	private int showingIndex = -1;
	// 记录要显示的index
	private int toShowIndex = 0;

	private NavBar mNarbar;

	/**
	 * Set true to make onItemSelected skip its next event, so the first selection and the
	 * programmatic selections from preMonth/nextMonth do not rebuild the grid a second time.
	 */
	private boolean isFirstSelect = true;

	/**
	 * The day whose memos are shown; createNewMemo and createNewMemoCamera read its date, so it
	 * must be set by showJournal before either runs.
	 */
	private Day mCurrentDay;

	/**
	 * 42 cells, six weeks of seven days, filled by initList; position 0 is a Sunday slot, because
	 * initList takes the first-day index from DAY_OF_WEEK minus one.
	 */
	private List<Day> mDays = new ArrayList<Day>();
	private List<ChineseCalendarDay> mChDays = new ArrayList<ChineseCalendarDay>();
	private List<Memo> mMemolist = new ArrayList<Memo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_activity);

		setWeekTitle();

		// On mdpi devices the memo panel is hidden, and the grid click handler opens the memo
		// detail page instead.
		if (SystemUtils.isMdpiDevice()) {

			findViewById(R.id.memo_layout_container).setVisibility(View.GONE);
		}

		// 加载传入的日期
		if (getIntent() != null) {

			Bundle bundle = getIntent().getExtras();

			// initView hands the DayAdapter mDays while it is still empty; onResume's refresh
			// fills it from the year and month set here.
			initData(bundle);
			initView();
		}
	}

	private void setWeekTitle() {

		int mStartDay = Calendar.getInstance().getFirstDayOfWeek();
		// Shifts the labels so that label 0 is the locale's first day of the week. With a Monday
		// start (2), diff is 0: label 0 gets (1 + 0) % 7 + 1 = 2, Monday, and label 6 gets 7 % 7 +
		// 1 = 1, Sunday. With a Sunday start, diff is -1 and label n gets day n + 1.
		int diff = (mStartDay - 1) - 1;

		for (int day = 0; day < 7; day++) {

			String dayString = DateUtils.getDayOfWeekString((DAY_OF_WEEK_KINDS[day] + diff) % 7 + 1,
					DateUtils.LENGTH_MEDIUM);

			TextView label = (TextView) findViewById(DAY_OF_WEEK_LABEL_IDS[day]);
			label.setText(dayString);
		}
	}

	@Override
	protected void onResume() {

		mNarbar = new NavBar(this);
		// The grid must be rebuilt before showJournal, because the fallback below reads mDays at
		// mIndexOfToday, which initList sets.
		refresh();

		if (mCurrentDay != null) {

			showJournal(mCurrentDay);

		} else {

			// The first resume has no current day, so the cell matching the requested or current
			// date is used.
			showJournal(mDays.get(mIndexOfToday));

			if (mCurrentDay != null) {

				String strYear = String.valueOf(mCurrentDay.getYear());
				mNarbar.setHeaderTitle(strYear);
			}
		}

		super.onResume();

		// Runs after the grid is built, so that the gallery selection matches the month shown.
		resumeMonth();
	}

	private void initData(Bundle bundle) {

		Calendar calendar = null;
		// 从Intent获取数据
		if (bundle != null) {
			// Bundle.getInt returns 0 for a missing key, so an extras bundle without these keys
			// gives year, month and day 0.
			mYear = bundle.getInt(YEAR);
			mMonth = bundle.getInt(MONTH);
			mDay = bundle.getInt(DAY);
		}
		// 刚进入此页初始化数据
		else {
			calendar = Calendar.getInstance();
			mYear = calendar.get(calendar.YEAR);
			// Calendar.MONTH counts from 0; adding one keeps mMonth one-based, as the rest of the
			// class expects.
			mMonth = calendar.get(calendar.MONTH) + 1;
			mDay = calendar.get(calendar.DATE);
		}

		mCurrentYear = mYear;
	}

	private void initList() {

		mDays.clear();
		mChDays.clear();

		// 该月第一天
		Date firstDateOfMonth = getFirstDayOfMonth(mYear, mMonth);
		// 该月第一天的索引 (星期天:0,...,星期六:6)
		mIndexOfFirstDay = getWeekDay(firstDateOfMonth) - 1;

		// 该月的最后天
		Date lastDateOfMonth = getLastDayOfMonth(mYear, mMonth);
		// 该月最后天的索引
		mIndexOfLastDay = mIndexOfFirstDay + getDaysOfMonth(firstDateOfMonth, lastDateOfMonth);

		// Six full weeks always cover any month, whatever weekday it starts on, so the grid size
		// is constant.
		int listSize = 42;

		if (mIndexOfFirstDay > 0) {
			// 上个月的日期
			for (int i = 0; i < mIndexOfFirstDay; i++) {
				// The product stays within int range because at most six leading days are needed
				// (6 × 86,400,000 ms). Cell i lies (mIndexOfFirstDay − i) days before the first of
				// the month.
				Day journal = new Day(firstDateOfMonth.getTime() - 1000 * 60 * 60 * 24 * (mIndexOfFirstDay - i));
				Calendar chinese = Calendar.getInstance();
				chinese.setTime(journal.getDate());

				ChineseCalendarDay chinesCalendar = new ChineseCalendarDay(chinese);

				mDays.add(journal);
				mChDays.add(chinesCalendar);
			}
		}

		// 该月的天日期
		long firstDateOfMothMills = firstDateOfMonth.getTime();
		// Fills from the first-day slot to cell 41 with consecutive days, so the tail runs into
		// the next month. If the first falls on a Wednesday (index 3) in a 31-day month, day 31
		// sits at 3 + 30 = 33, which equals mIndexOfLastDay.
		for (int i = mIndexOfFirstDay; i < listSize; i++) {

			long days = 1000L * 60 * 60 * 24 * (i - mIndexOfFirstDay);

			long mills = firstDateOfMothMills + days;

			Day journal = new Day(mills);
			Calendar chinese = Calendar.getInstance();
			chinese.setTime(journal.getDate());

			ChineseCalendarDay chinesCalendar = new ChineseCalendarDay(chinese);

			mDays.add(journal);
			mChDays.add(chinesCalendar);

			if (journal.getYear() == mYear && journal.getMonth() == mMonth && journal.getDay() == mDay) {
				mIndexOfToday = i;
			}
		}

		// Runs after the grid is complete, because it overwrites cells by position with Day
		// objects that carry memo data.
		setJournalFromDB(mIndexOfFirstDay);

	}

	/**
	 * 初始化视图
	 */
	private void initView() {

		mCalendarGridView = (GridView) findViewById(R.id.journal_calender);
		// A fully transparent drawable, so the grid shows no default selector highlight.
		mCalendarGridView.setSelector(new ColorDrawable(0));
		mDayAdapter = new DayAdapter(this, mDays, mChDays, mIndexOfFirstDay, mIndexOfLastDay);
		mDayAdapter.setSpecialDay(mYear);
		mCalendarGridView.setAdapter(mDayAdapter);

		// 初始化月份滚动
		initMonthGallery();

		mMemoPageRate = (RelativeLayout) findViewById(R.id.day_memo_list_rate);
		mMemoPageRateLinearLayout = (RelativeLayout) findViewById(R.id.day_memo_list_rate_content);
		
		mMemoListView = (PagedView) findViewById(R.id.day_memo_list);
		// showJournal refills this list in place and then notifies the adapter, so the field is
		// not replaced after this point.
		mMemolist = new ArrayList<Memo>();
		mMemoItemAdapter = new CalendarMemoAdapter(this, R.layout.calendar_memo_item, mMemolist);
		
		mMemoListView.setAdapter(mMemoItemAdapter);

		mMemoListView.setOnPageChangeListener(mOnPagedViewChangedListener);

		mCalendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Day selectedDay = null;

				// 上个月的日期
				if (position < mIndexOfFirstDay) {

					int clickedDay = ((Day) mDayAdapter.getItem(position)).getDay();
					preMonth();
					// preMonth has already rebuilt the list, so the clicked day sits at the new
					// first-day index plus its day of month minus one.
					int preMonthIndex = mIndexOfFirstDay + clickedDay - 1;
					mDayAdapter.setSelectedPositon(preMonthIndex);
					mDayAdapter.notifyDataSetChanged();
					selectedDay = (Day) mDayAdapter.getItem(preMonthIndex);
				}
				// 下个月的日期
				else if (position > mIndexOfLastDay) {

					// The day of month is read before nextMonth rebuilds the list; the index is
					// then taken from the new first-day index.
					int clickedDay = ((Day) mDayAdapter.getItem(position)).getDay();
					nextMonth();
					int index = mIndexOfFirstDay + clickedDay - 1;
					mDayAdapter.setSelectedPositon(index);
					mDayAdapter.notifyDataSetChanged();
					selectedDay = (Day) mDayAdapter.getItem(index);

				} else {

					selectedDay = (Day) mDayAdapter.getItem(position);
					mDayAdapter.setSelectedPositon(position);
					mDayAdapter.notifyDataSetChanged();
				}

				// Runs for all three cases, with the Day read from the rebuilt grid when the month
				// changed.
				showJournal(selectedDay);

				// 手机端查看详细
				if (SystemUtils.isMdpiDevice()) {

					goDetailPage(null);
				}
			}
		});

		initRightBtn();
	}

	public boolean goDetailPage(View v) {

		// The memo on the PagedView's current page is opened; when getItem returns null, nothing
		// starts.
		int pos = mMemoListView.getCurrentPage();

		Memo memo = mMemoItemAdapter.getItem(pos);

		if (memo != null) {

			Intent intent = new Intent(this, DaysMemoActivity.class);
			intent.putExtra("com.cyvatix.DayMemoActivity.id", memo.getId());
			startActivity(intent);
		}
		// Always returns false, whether or not a page was opened.
		return false;
	}

	/**
	 * 初始化月份图廊
	 */
	private void initMonthGallery() {

		mMonthGallery = (Gallery) findViewById(R.id.month_gallery);
		mMonthGalleryAdapter = new MonthCycleAdapter(this, R.layout.calendar_month_item);
		mMonthGallery.setAdapter(mMonthGalleryAdapter);

		mMonthGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Records the latest selection; the worker thread below compares against it to
				// tell whether the user is still scrolling.
				toShowIndex = position;
				final int index = position;

				@SuppressLint("HandlerLeak")
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (showingIndex != toShowIndex) {
							showingIndex = toShowIndex;
							updateCalendarView(index, true);
						}
					}
				};

				// 检测手势是否发生变化,获取确定图廊选择结果
				final Thread thread = new Thread() {
					@Override
					public void run() {
						// Debounce: a thread that captured position P sends nothing if a newer
						// selection, such as P+1, arrived during the 300 ms sleep, so only the
						// last thread in a fast fling rebuilds the grid.
						int mCheckTemp = toShowIndex;
						try {
							Thread.sleep(TIME_OUT_DISPLAY);
							if (mCheckTemp == toShowIndex) {
								mHandler.sendEmptyMessage(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};

				// When the flag is set, this one selection only clears it and starts no thread.
				if (!isFirstSelect) {

					thread.start();
				} else {

					isFirstSelect = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Delay, in milliseconds, that a gallery selection must stay unchanged before the grid is
	 * rebuilt.
	 */
	private static final int TIME_OUT_DISPLAY = 300;

	private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStopTracking(PagedView pagedView) {

		}

		@Override
		public void onStartTracking(PagedView pagedView) {

		}

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {

			// Keeps the progress bar under the memo pages in step with the page shown.
			cacalculateMemoRate(newPage);
		}
	};

	private void cacalculateMemoRate(int currentPos) {

		final int current = currentPos;

		// Posted so the container width is read after layout. It divides by the memo count, read
		// now, so it must only run when there is at least one memo. With 4 memos, a 400 px width
		// and page 1, the bar is 200 px, clamped to 0..width.
		final int count = mMemoItemAdapter.getCount();
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				int width = mMemoPageRateLinearLayout.getWidth();
				int highLightWidth = ((current + 1) * width) / count;
				highLightWidth = Math.max(Math.min(highLightWidth, width), 0);
				ViewGroup.LayoutParams layoutParams = mMemoPageRate.getLayoutParams();
				layoutParams.width = highLightWidth;

				mMemoPageRateLinearLayout.updateViewLayout(mMemoPageRate, layoutParams);
			}
		});
	}

	private void calculateYear(int position) {

		int flingYear;
		// Converts a gallery position to a year offset with floor division. START_POSITION + 13
		// gives offset 1 and month 2, February of the following year.
		int mFlingPosition = position - START_POSITION;

		if (mFlingPosition >= 0) {

			flingYear = mFlingPosition / 12;
		} else {

			// Java division truncates toward zero, so negatives need this form. For offset −1: (−1
			// + 1) / 12 − 1 = −1, and month (1199999 % 12) + 1 = 12, December of the previous
			// year. For offset −12: (−11) / 12 − 1 = −1.
			flingYear = (mFlingPosition + 1) / 12 - 1;
		}

		mMonth = position % 12 + 1;
		mYear = mCurrentYear + flingYear;
	}

	/**
	 * calculateYear must run first, because setSpecialDay and initList both read the mYear and
	 * mMonth it sets.
	 */
	private synchronized void updateCalendarView(int position, boolean refreshCal) {

		calculateYear(position);
		mDayAdapter.setSpecialDay(mYear);
		initList();
		mDayAdapter.setJournals(mDays);
		// −1 clears the cell selection, since the old position belongs to the month shown before.
		mDayAdapter.setSelectedPositon(-1);
		mDayAdapter.setIndexOfFirstDay(mIndexOfFirstDay);
		mDayAdapter.setIndexOfLastDay(mIndexOfLastDay);

		String strYear = String.valueOf(mYear);
		mNarbar.setHeaderTitle(strYear);

		if (refreshCal) {

			mDayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 前一个月
	 */
	private void preMonth() {

		// Rebuilds the grid at once instead of waiting for the debounced listener. showingIndex
		// and isFirstSelect are set so that the setSelection below does not trigger a second
		// rebuild.
		int showingPos = mMonthGallery.getSelectedItemPosition();
		int newPos = showingPos - 1;
		updateCalendarView(newPos, true);
		showingIndex = newPos;
		isFirstSelect = true;
		mMonthGalleryAdapter.notifyDataSetChanged();
		mMonthGallery.setSelection(newPos);
	}

	/**
	 * resume到上次点击位置
	 */
	private void resumeMonth() {

		int newPos = mMonthGallery.getSelectedItemPosition();

		// −1 is AdapterView.INVALID_POSITION; in that case, or at position 0, the gallery is
		// placed from mMonth instead.
		if (newPos != -1 && newPos != 0) {

			mMonthGalleryAdapter.notifyDataSetChanged();
			mMonthGallery.setSelection(newPos);
		}

		else {

			// Position of month mMonth in mCurrentYear, by the START_POSITION mapping used in
			// calculateYear.
			mMonthGallery.setSelection(START_POSITION + mMonth - 1);
		}
	}

	/**
	 * 后一个月
	 */
	private void nextMonth() {

		int showingPos = mMonthGallery.getSelectedItemPosition();
		int newPos = showingPos + 1;
		updateCalendarView(newPos, true);
		showingIndex = newPos;
		isFirstSelect = true;
		mMonthGalleryAdapter.notifyDataSetChanged();
		mMonthGallery.setSelection(newPos);
	}

	/**
	 * 显示Memo
	 */
	private void showJournal(Day day) {

		// Stored before the query, so the create buttons still have a date if the query fails.
		this.mCurrentDay = day;
		List<Memo> memolist = new ArrayList<Memo>();

		try {
			memolist = getOneDayMemos(day);

		} catch (SQLException e) {

			e.printStackTrace();
		}

		LinearLayout noMemoLayout = (LinearLayout) findViewById(R.id.no_memo_layout);
		LinearLayout memoListLayout = (LinearLayout) findViewById(R.id.memo_list_layout);

		// A failed query leaves the empty list, so that case shows the no-memo layout as well.
		if (memolist != null && !memolist.isEmpty()) {

			// 首先填充内容，然后显示
			mMemolist.clear();

			for (int i = 0; i < memolist.size(); i++) {

				mMemolist.add(memolist.get(i));
			}

			memoListLayout.setVisibility(View.VISIBLE);
			mMemoItemAdapter.notifyDataSetChanged();
			noMemoLayout.setVisibility(View.GONE);
			// The query returns the newest memo first, so page 0 is the latest memo, and the
			// progress bar is reset to match.
			mMemoListView.scrollToPage(0);
			cacalculateMemoRate(0);

		} else {

			mMemolist.clear();
			mMemoItemAdapter.notifyDataSetChanged();
			memoListLayout.setVisibility(View.GONE);
			noMemoLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取指定日期的所有memo内容
	 */
	private List<Memo> getOneDayMemos(Day day) throws SQLException {

		List<Memo> result = new ArrayList<Memo>();

		Dao<Memo, Integer> memoDao = getHelper().getMemoDao();

		QueryBuilder<Memo, Integer> builder = memoDao.queryBuilder();
		// ORMLite applies these infix operators left to right, so the two e-mail tests form one OR
		// group, which the year, month and day tests then narrow with AND.
		Where<Memo, Integer> where = builder.where();
		where.eq("useremail", Setting.getAsyncUserCache().getEmail()).or().eq("useremail", Setting.getLastAsyncUserCache().getEmail())
				.and().eq("addyear", day.getYear()).and().eq("addmonth", day.getMonth()).and().eq("addday", day.getDay());

		builder.setWhere(where);
		// false selects descending order, newest first.
		builder.orderBy("adddate", false);
		result = memoDao.query(builder.prepare());

		return result;
	}

	/**
	 * 刷新GridView
	 */
	private void refresh() {

		// Rebuilds the grid for the current mYear/mMonth; unlike updateCalendarView, it keeps the
		// selected cell and leaves the NavBar title as it is.
		initList();
		mDayAdapter.setJournals(mDays);
		mDayAdapter.setIndexOfFirstDay(mIndexOfFirstDay);
		mDayAdapter.setIndexOfLastDay(mIndexOfLastDay);
		mDayAdapter.notifyDataSetChanged();

	}

	/**
	 * 设置日志Day对象
	 * 
	 * @param start
	 *            月历列表开始索引
	 */
	private void setJournalFromDB(int start) {

		List<Day> days = loadDateFromDB();

		for (int j = 0; j < days.size(); j++) {

			Day day = days.get(j);
			int dayOfMonth = day.getDay() - 1;
			// A memo on day 10 of a month whose first-day index is 3 replaces cell 3 + 9 = 12. Two
			// memos on the same day write the same cell, so the later one stays.
			mDays.set(start + dayOfMonth, day);
		}
	}

	/**
	 * 加载日历Day对象 根据月份
	 * 
	 * @return view list
	 */
	private List<Day> loadDateFromDB() {

		Log.v(LOG_TAG, "Date : " + mYear + mMonth);
		List<Day> result = null;

		// Memos saved under either the current user's e-mail or the last user's e-mail are
		// counted.
		String currentUseremail = Setting.getAsyncUserCache().getEmail();
		String lastUseremail = Setting.getLastAsyncUserCache().getEmail();

		List<Memo> journalList = getHelper().getHasMemoDays(mYear, mMonth, currentUseremail, lastUseremail);

		if (journalList == null) {

			result = new ArrayList<Day>();

		} else {

			result = new ArrayList<Day>();

			for (int i = 0; i < journalList.size(); i++) {

				Memo memo = journalList.get(i);

				if (memo != null) {

					// Each non-null memo becomes one Day with size 1, dated by the memo's adddate.
					Day day = new Day();
					day.setDate(memo.getAdddate());
					day.setSize(1);

					result.add(day);
				}
			}
		}

		return result;
	}

	/**
	 * 获取指定日期是星期几(星期天:1,...,星期六:7)
	 * 
	 * @param date
	 * @return int
	 */
	private int getWeekDay(Date date) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, which initList turns into a
		// zero-based column.
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 获取该年月的第一天
	 * 
	 * @param year
	 * @param month
	 * @return date
	 */
	private Date getFirstDayOfMonth(int year, int month) {

		Calendar calendar = Calendar.getInstance();
		// Calendar months start at 0, hence month − 1; the hours, minutes and seconds stay as they
		// are now, since only year, month and day are set.
		calendar.set(year, month - 1, 1);
		return calendar.getTime();
	}

	/**
	 * 获取该年月的最后一天
	 * 
	 * @param year
	 * @param month
	 * @return date
	 */
	private Date getLastDayOfMonth(int year, int month) {

		Calendar calendar = Calendar.getInstance();
		// The one-based month used as a zero-based month is the next month, so month 12 becomes
		// January of year + 1 by Calendar's rollover, and one day back is the last day of the
		// month.
		calendar.set(year, month, 1);
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}

	/**
	 * 获取两个日期之间相差的天数
	 * 
	 * @param from
	 *            开始天
	 * @param end
	 *            结束天
	 * @return int
	 */
	private int getDaysOfMonth(Date from, Date end) {

		// Rounds to whole days, so a 31-day month gives 30.
		return (int) Math.round((end.getTime() - from.getTime()) / (24 * 60 * 60 * 1000.0));
	}

	public void createNewMemo(View v) {
		
		String dateStr = com.cyvatix.utils.DateUtils.transform(mCurrentDay.getDate(), "yyyy.MM.dd");
		
		Intent intent = new Intent(this, CreateMemosActivity.class);
		intent.putExtra("com.cyvatix.CreateMemoActivity.date", dateStr);
		intent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_CREATE);
		// Request code 101 is the one that onActivityResult checks.
		startActivityForResult(intent, 101);
	}

	public void createNewMemoCamera(View v) {
		
		String dateStr = com.cyvatix.utils.DateUtils.transform(mCurrentDay.getDate(), "yyyy.MM.dd");
		
		Intent intent = new Intent(this, CreateMemosActivity.class);
		intent.putExtra("com.cyvatix.CreateMemoActivity.date", dateStr);
		intent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_FROM_CAMERA);
		startActivityForResult(intent, 101);
	}
	
	private void initRightBtn() {

		// The right nav button creates a plain memo; the left one creates a memo in camera mode.
		ImageButton mRightBtn = (ImageButton)findViewById(R.id.nav_right_image_btn);
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				createNewMemo(null);
			}
		});
	
		ImageButton mLeftBtn = (ImageButton)findViewById(R.id.nav_left_image_btn);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				createNewMemoCamera(null);
			}
		});
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the create screens (request 101) has an effect; every other result
		// is ignored.
		if (requestCode == 101) {
			switch (resultCode) {
			case RESULT_OK:
				MainActivity.colorMemo(Setting.isFirstSaveMemoPrompt());
				break;
			default:
				break;
			}
		}
	}

	
}
