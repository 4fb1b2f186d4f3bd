/*
 * Shows one month as a 42-cell grid of days starting on Sunday, a month gallery whose positions
 * count months from START_POSITION, and a paged list of the selected day's memos with a progress
 * bar. mYear and mMonth (1-based) drive the grid: initList rebuilds mDays and mChDays for them and
 * overlays the days that have memos, and updateCalendarView first recomputes them from a gallery
 * position. Tapping a cell, even one from a neighbouring month, selects that day and calls
 * showJournal, which queries its memos. onActivityCreated runs initData and initView, so onStart
 * can then refresh the grid and select the gallery month.
 */
package com.cyvatix.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.cyvatix.CreateMemosActivity;
import com.cyvatix.DaysMemoActivity;
import com.cyvatix.MemosFactoryActivity;
import com.cyvatix.R;
import com.cyvatix.adapter.CalendarMemoAdapter;
import com.cyvatix.adapter.DayAdapter;
import com.cyvatix.adapter.MonthCycleAdapter;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.ChineseCalendarDay;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.SystemUtils;

import greendroid.widget.PagedView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends BaseFragment {
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final int MONTHLY_RESULT_OK = 10;
	public static final String LOG_TAG = "CalendarAvtivity";

	private static final String TAG = LOG_TAG;
	/**
	 * Column label views, indexed in step with DAY_OF_WEEK_KINDS.
	 */
	private static final int[] DAY_OF_WEEK_LABEL_IDS = { R.id.day0, R.id.day1,
			R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, };
	private static final int[] DAY_OF_WEEK_KINDS = { Calendar.SUNDAY,
			Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };

	private int mYear;
	private int mMonth;
	private int mDay;
	private int mCurrentYear;
	private GridView mCalendarGridView;
	private DayAdapter mDayAdapter;
	private Gallery mMonthGallery;
	private MonthCycleAdapter mMonthGalleryAdapter;
	private PagedView mMemoListView;
	private CalendarMemoAdapter mMemoItemAdapter;
	private RelativeLayout mMemoPageRate;
	private RelativeLayout mMemoPageRateLinearLayout;

	/**
	 * Gallery position currently drawn in the grid; -1 until a debounced redraw or
	 * preMonth/nextMonth sets it.
	 */
	private int showingIndex = -1;
	/**
	 * Latest selected gallery position; the delay thread compares against it to see whether a
	 * newer selection arrived.
	 */
	private int toShowIndex = 0;
	/**
	 * When true, the next gallery selection event is ignored; true initially and set again by
	 * preMonth/nextMonth, which have already redrawn the grid.
	 */
	private boolean isFirstSelect = true;

	/**
	 * Grid index of the cell whose date equals mYear/mMonth/mDay; keeps its previous value when no
	 * cell matches.
	 */
	private int mIndexOfToday;
	/**
	 * Grid index of the month's 1st, 0 for Sunday through 6 for Saturday, which is also the number
	 * of leading cells from the previous month.
	 */
	private int mIndexOfFirstDay;
	private int mIndexOfLastDay;
	private Day mCurrentDay;
	
	/**
	 * Gallery position of January of mCurrentYear: 1,200,000, a multiple of 12, so position % 12 +
	 * 1 is the month and 100,000 years of positions lie below it.
	 */
	private static final int START_POSITION = 10 * 12 * 10000;
	/**
	 * Milliseconds a gallery selection must stay unchanged before the grid is redrawn.
	 */
	private static final int TIME_OUT_DISPLAY = 300;
	
	private List<Day> mDays = new ArrayList<Day>();
	private List<ChineseCalendarDay> mChDays = new ArrayList<ChineseCalendarDay>();
	
	private List<Memo> mMemolist = new ArrayList<Memo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Called for its side effects on mContext and dbHelper; its return value is discarded
		// because rootView is only assigned on the next line.
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.calendar_activity, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Label lookups go through rootView, which onCreateView has set by now.
		setWeekTitle();
		if (SystemUtils.isMdpiDevice()) {
			// On mdpi devices the memo panel is hidden, and a tapped day opens its memo detail
			// page instead (see the grid click listener).
			findViewById(R.id.memo_layout_container).setVisibility(View.GONE);
		}
		initData(savedInstanceState);
		initView();
	}
	/**
	 * 设置日期标题
	 */
	private void setWeekTitle() {
		// The grid (initList) always starts its weeks on Sunday, so the labels do too: column 0
		// gets (1 - 1) % 7 + 1 = 1, Sunday.
		int mStartDay= Calendar.SUNDAY;
		// With mStartDay_ at -1, column k gets (k + 1 - 1) % 7 + 1 = k + 1, so the columns run
		// Sunday to Saturday in Calendar's numbering, which getDayOfWeekString takes.
		int mStartDay_ = mStartDay - 1 - 1;
		int length = DAY_OF_WEEK_KINDS.length;
		for (int kind = 0; kind < length; kind++) {
			int day = (DAY_OF_WEEK_KINDS[kind] + (mStartDay_)) % 7 + 1;
			String dayString = DateUtils.getDayOfWeekString(day,
					DateUtils.LENGTH_MEDIUM);
			TextView label = (TextView) findViewById(DAY_OF_WEEK_LABEL_IDS[kind]);
			label.setText(dayString);
		}
	}

	@Override
	public void onStart() {
		// Rebuilds the grid for mYear/mMonth on every start; mDayAdapter exists because initView
		// ran in onActivityCreated.
		refresh();
		if (mCurrentDay != null) {
			// A day chosen before the fragment stopped stays selected across restarts.
			showJournal(mCurrentDay);
		} else {
			// First start: show memos for the cell matching initData's day and put its year in the
			// header.
			showJournal(mDays.get(mIndexOfToday));
			if (mCurrentDay != null) {
				String strYear = String.valueOf(mCurrentDay.getYear()) ;
				TextView textView = (TextView) findViewById(R.id.header_title);
				textView.setText(strYear);
			}
		}
		super.onStart();
		resumeMonth();
	}

	/**
	 * mMonth is kept 1-based (Calendar.MONTH + 1) throughout this class; mCurrentYear is the year
	 * that START_POSITION's January maps to and is not changed later.
	 */
	private void initData(Bundle bundle) {
		if (bundle != null && bundle.containsKey(YEAR)) {
			mYear = bundle.getInt(YEAR);
			mMonth = bundle.getInt(MONTH);
			mDay = bundle.getInt(DAY);
		} else {
			Calendar calendar = Calendar.getInstance();
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH) + 1;
			mDay =  calendar.get(Calendar.DAY_OF_MONTH);
		}
		mCurrentYear = mYear;
	}

	/**
	 * Builds 42 cells (six weeks): mIndexOfFirstDay leading days from the previous month, then
	 * consecutive days from the 1st onward, each paired with a ChineseCalendarDay at the same
	 * index.
	 */
	private void initList() {
	
		mDays.clear();
		mChDays.clear();
		Date firstDayOfMonth = getFirstDayOfMonth(mYear, mMonth);
		mIndexOfFirstDay = getWeekDay(firstDayOfMonth) - 1;
		Date lastDayOfMonth = getLastDayOfMonth(mYear, mMonth);
		mIndexOfLastDay = mIndexOfFirstDay
				+ getDaysOfMonth(firstDayOfMonth, lastDayOfMonth);
		int listSize = 42;

		if (mIndexOfFirstDay > 0) {
			for (int i = 0; i < mIndexOfFirstDay; i++) {
				// Counts back from the 1st: with the 1st on a Wednesday, index 3, cells 0 to 2 are
				// 3, 2 and 1 days before it. The int product is at most 6 * 86400000, below
				// Integer.MAX_VALUE.
				Day day = new Day(firstDayOfMonth.getTime() - (mIndexOfFirstDay - i)
						* 86400000);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(day.getDate());
				ChineseCalendarDay chDay = new ChineseCalendarDay(calendar);
				
				mDays.add(day);
				mChDays.add(chDay);
			}
		}
		long monthStart=firstDayOfMonth.getTime();
		for (int i = mIndexOfFirstDay; i < listSize; i++) {
			// 86400000L keeps this in long arithmetic: 41 days is 3,542,400,000 ms, beyond int
			// range. Cells step in 24-hour spans from the 1st's time of day.
			long mills = monthStart + ((i-mIndexOfFirstDay) * 86400000L);
			Day journal = new Day(mills);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(journal.getDate());
			ChineseCalendarDay chDay = new ChineseCalendarDay(calendar);

			mDays.add(journal);
			mChDays.add(chDay);
			if (journal.getYear().intValue() == mYear
					&& journal.getMonth().intValue() == mMonth &&  journal.getDay().intValue() == mDay) {
				mIndexOfToday = i;
			}
		}
		// Must follow the loop, since it overwrites cells by index within the filled 42.
		setJournalFromDB(mIndexOfFirstDay);
	}

	private void initView() {
		mCalendarGridView = (GridView) findViewById(R.id.journal_calender);
		// A transparent selector hides the default highlight; the selected cell is marked through
		// setSelectedPositon instead.
		mCalendarGridView.setSelector(new ColorDrawable(0));

		mDayAdapter = new DayAdapter(mContext, mDays, mChDays, mIndexOfFirstDay,
				mIndexOfLastDay);
		mDayAdapter.setSpecialDay(mYear);
		mCalendarGridView.setAdapter(mDayAdapter);
		initMonthGallery();
		
		mMemoPageRate = (RelativeLayout) findViewById(R.id.day_memo_list_rate);
		mMemoPageRateLinearLayout = (RelativeLayout) findViewById(R.id.day_memo_list_rate_content);
		mMemoListView = (PagedView) findViewById(R.id.day_memo_list);
		mMemolist = new ArrayList<Memo>();
		mMemoItemAdapter = new CalendarMemoAdapter(mContext,
				R.layout.calendar_memo_item, mMemolist);
		mMemoListView.setAdapter(mMemoItemAdapter);
		mMemoListView.setOnPageChangeListener(mOnPagedViewChangedListener);

		mCalendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Day day;
				if (position < mIndexOfFirstDay) {
					// A leading cell counts back from the previous month's last day, whose index
					// is known once preMonth has rebuilt the grid.
					int daysBefore = mIndexOfFirstDay - position;
					preMonth();
					// Example: position 1 with the 1st at index 3 gives daysBefore 2, the
					// second-to-last day of the previous month; with L as the rebuilt
					// mIndexOfLastDay, L + 1 - 2 = L - 1 is that day's index.
					int preMonthPosition = mIndexOfLastDay + 1 - daysBefore;
					mDayAdapter.setSelectedPositon(preMonthPosition);
					mDayAdapter.notifyDataSetChanged();
					day = (Day) mDayAdapter.getItem(preMonthPosition);
				} else if (position > mIndexOfLastDay) {
					// A trailing cell counts on from the next month's 1st, at its first index once
					// nextMonth has rebuilt the grid.
					int daysAfter = position - mIndexOfLastDay;
					nextMonth();
					// Example: position mIndexOfLastDay + 2 gives daysAfter 2, the 2nd of the next
					// month, at the rebuilt index mIndexOfFirstDay + 1.
					int nextMonthPosition = mIndexOfFirstDay - 1 + daysAfter;
					mDayAdapter.setSelectedPositon(nextMonthPosition);
					mDayAdapter.notifyDataSetChanged();
					day = (Day) mDayAdapter.getItem(nextMonthPosition);
				} else {
					day = (Day) mDayAdapter.getItem(position);
					mDayAdapter.setSelectedPositon(position);
					mDayAdapter.notifyDataSetChanged();
				}
				showJournal(day);
				// The memo panel is hidden on mdpi, so the memo at the pager's current page is
				// opened directly.
				if(SystemUtils.isMdpiDevice()){
					goDetailPage(null);
				}
			}
		});
		initRightBtn();
	}
	
	/**
	 * Opens DaysMemoActivity with the id of the memo on the pager's current page; does nothing
	 * when the adapter returns null, and returns false in every case.
	 */
	public boolean goDetailPage(View view) {
		int pos = mMemoListView.getCurrentPage();
		Memo memo = mMemoItemAdapter.getItem(pos);
		if (memo != null) {
			Intent intent = new Intent(mContext,
					DaysMemoActivity.class);
			intent.putExtra("com.cyvatix.DayMemoActivity.id", memo.getId());
			startActivity(intent);
		}
		return false;
	}

	private void initMonthGallery() {
		mMonthGallery = (Gallery) findViewById(R.id.month_gallery);
		mMonthGalleryAdapter = new MonthCycleAdapter(mContext,
				R.layout.calendar_month_item);
		mMonthGallery.setAdapter(mMonthGalleryAdapter);
		mMonthGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@SuppressLint("HandlerLeak")
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Debounce: each selection records its position and starts a thread that
						// sleeps TIME_OUT_DISPLAY ms, then messages the UI-thread handler only if
						// no newer selection arrived. The handler redraws only when that position
						// is not already shown, so flinging across three months within 300 ms
						// redraws just the last.
						toShowIndex = arg2;
						final int position = arg2;
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (showingIndex != toShowIndex) {
									showingIndex = toShowIndex;
									updateCalendarView(position, true);
								}
							}
						};
						// only redraw once the selection has stayed unchanged for the timeout
						final Thread checkChange = new Thread() {
							@Override
							public void run() {
								final int myIndex = toShowIndex;
								try {
									sleep(TIME_OUT_DISPLAY);
									if (myIndex == toShowIndex) {
										handler.sendEmptyMessage(0);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
						// The first event after startup or after preMonth/nextMonth is skipped,
						// since the grid is already built for that position.
						if (!isFirstSelect) {
							checkChange.start();
						} else {
							isFirstSelect = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}
	private  PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
		
		@Override
		public void onStopTracking(PagedView pagedView) {
		}
		
		@Override
		public void onStartTracking(PagedView pagedView) {
		}
		
		@Override
		public void onPageChanged(PagedView pagedView, int previousPage,
				int newPage) {
			// Resizes the progress bar for the newly shown memo page.
			cacalculateMemoRate(newPage);
		}
	};

	private void cacalculateMemoRate(final int current) {
		// Posted, so the bar width is read after layout. count is read now and must be nonzero;
		// showJournal only calls this after filling the list.
		final int count = mMemoItemAdapter.getCount();
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				int width = mMemoPageRateLinearLayout.getWidth();
				// Example: 4 memos and a 400 px bar give 100 px on page 0 and 400 px on page 3;
				// the clamp keeps the result between 0 and width.
				int highLightWidth = ((current + 1) * width) / count;
				highLightWidth = Math.max(Math.min(highLightWidth, width), 0);
				ViewGroup.LayoutParams layoutParams = mMemoPageRate.getLayoutParams();
				layoutParams.width = highLightWidth;
				mMemoPageRateLinearLayout.updateViewLayout(mMemoPageRate, layoutParams);
			}
		});
	}
	
	private void calculateYear(int position) {
		// Floor division by 12 of the months since START_POSITION: START_POSITION - 1 gives (-1 +
		// 1) / 12 - 1 = -1, the previous year, where plain integer division would give 0. The
		// month there is December, because START_POSITION is a multiple of 12.
		int flingPosition = position - START_POSITION;
		int flingYear;
		if (flingPosition >= 0) {
			flingYear = flingPosition / 12;
		} else {
			flingYear = (flingPosition + 1) / 12 - 1;
		}

		mMonth = position % 12 + 1;
		mYear = mCurrentYear + flingYear;

	}

	private synchronized void updateCalendarView(int position,
			boolean refreshCal) {
		// Recomputes mYear/mMonth, then rebuilds the cells and hands the new month's indexes to
		// the adapter; the selection is cleared because positions now refer to other dates.
		calculateYear(position);
		mDayAdapter.setSpecialDay(mYear);
		initList();
		mDayAdapter.setJournals(mDays);
		mDayAdapter.setSelectedPositon(-1);
		mDayAdapter.setIndexOfFirstDay(mIndexOfFirstDay);
		mDayAdapter.setIndexOfLastDay(mIndexOfLastDay);
		String strYear = String.valueOf( mYear);
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(strYear);

		if (refreshCal) {
			mDayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Steps the gallery back one month and redraws at once; marking the position shown and setting
	 * isFirstSelect before setSelection keeps the resulting selection event from redrawing again.
	 */
	private void preMonth() {
		int showingPos = mMonthGallery.getSelectedItemPosition();
		int newPos = showingPos - 1;
		updateCalendarView(newPos, true);
		this.showingIndex = newPos;
		isFirstSelect = true;
		mMonthGalleryAdapter.notifyDataSetChanged();
		mMonthGallery.setSelection(newPos);
	}

	private void resumeMonth() {
		int newPos = mMonthGallery.getSelectedItemPosition();
		// Position 0 also counts as unset; an existing selection is re-applied after
		// notifyDataSetChanged. On first start with mMonth 3, START_POSITION + 2 is selected,
		// which calculateYear maps back to mCurrentYear, month 3.
		if (newPos != AdapterView.INVALID_POSITION && newPos != 0) {
			mMonthGalleryAdapter.notifyDataSetChanged();
			mMonthGallery.setSelection(newPos);
		} else {
			// no month selected yet: select the current month
			mMonthGallery.setSelection(START_POSITION + mMonth - 1);
		}
	}

	/**
	 * Same as preMonth, one month forward.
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
	 * Remembers the day for createNewMemo and onStart, loads its memos, and switches between the
	 * memo pager and the empty layout; a failed query leaves the list empty, so the day shows as
	 * having no memos.
	 */
	private void showJournal(Day day) {
		mCurrentDay = day;
		List<Memo> memolist = new ArrayList<Memo>();
		try {
			memolist = getOneDayMemos(day);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		LinearLayout noMemoLayout = (LinearLayout) findViewById(R.id.no_memo_layout);
		LinearLayout memoListLayout = (LinearLayout) findViewById(R.id.memo_list_layout);
		if (memolist == null || memolist.isEmpty()) {
			this.mMemolist.clear();
			mMemoItemAdapter.notifyDataSetChanged();
			memoListLayout.setVisibility(View.GONE);
			noMemoLayout.setVisibility(View.VISIBLE);
		} else {
			// Refills mMemolist in place, the list instance handed to CalendarMemoAdapter in
			// initView, before notifying the adapter.
			this.mMemolist.clear();
			for (int i = 0; i < memolist.size(); i++) {
				mMemolist.add(memolist.get(i));
			}
			memoListLayout.setVisibility(View.VISIBLE);
			mMemoItemAdapter.notifyDataSetChanged();
			noMemoLayout.setVisibility(View.GONE);
			
			mMemoListView.scrollToPage(0);
			// Returns to the first page and sizes the progress bar for it; the list is non-empty
			// here, as cacalculateMemoRate requires.
			cacalculateMemoRate(0);
		}
	}
	
	/**
	 * Builds a where clause from both cached user emails and the day's year, month and day fields,
	 * sorted by adddate descending.
	 */
	private List<Memo> getOneDayMemos(Day day ) throws SQLException{
		List<Memo> result = new ArrayList<Memo>();
		Dao<Memo, Integer> dao = dbHelper.getMemoDao();
    	QueryBuilder<Memo, Integer> queryBuilder = dao.queryBuilder();
    	Where<Memo, Integer> where = queryBuilder.where();
    	where.eq("useremail",Setting.getAsyncUserCache().getEmail()).or().eq("useremail", Setting.getLastAsyncUserCache().getEmail()).and().eq("addyear", day.getYear()).and().eq("addmonth",day.getMonth()).and().eq("addday", day.getDay());
  		queryBuilder.setWhere(where);
  		queryBuilder.orderBy("adddate", false);
  		result = dao.query(queryBuilder.prepare());
		return result;
	}

	/**
	 * Like updateCalendarView without changing month: rebuilds cells for the current mYear/mMonth
	 * and leaves the adapter's selected position as it was.
	 */
	private void refresh() {
		initList();
		mDayAdapter.setJournals(mDays);
		mDayAdapter.setIndexOfFirstDay(mIndexOfFirstDay);
		mDayAdapter.setIndexOfLastDay(mIndexOfLastDay);
		mDayAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces each cell of a day that has a memo with a Day from the database: day d goes to
	 * firstDay + d - 1, so the 5th with the 1st at index 3 lands in cell 7. Several memos on one
	 * day hit the same cell, and the last one wins.
	 */
	private void setJournalFromDB(int firstDay) {
		List<Day> days = loadDateFromDB();

		for (int i = 0; i < days.size(); i++) {
			Day dayItem = days.get(i);
			int day = dayItem.getDay() - 1;
			mDays.set(firstDay + day, dayItem);
		}
	}

	/**
	 * Turns each non-null memo from getHasMemoDays into a Day dated at its adddate with size 1; a
	 * null result yields an empty list.
	 */
	private List<Day> loadDateFromDB() {
		Log.v(LOG_TAG, "Date : " + mYear + mMonth);
		String email = Setting.getAsyncUserCache().getEmail();
		String lastEmail = Setting.getLastAsyncUserCache().getEmail();
		List<Memo> journalList = dbHelper.getHasMemoDays(mYear, mMonth,email,lastEmail);
		List<Day> dayList;
		if (journalList == null) {
			dayList = new ArrayList<Day>();
		} else {
			dayList = new ArrayList<Day>();
			
			for (int i = 0; i < journalList.size(); i++) {
				Memo journal=journalList.get(i);
				if(journal!=null){
					Day tempDay = new Day();
					tempDay.setDate(journal.getAdddate());
					tempDay.setSize(1);
					dayList.add(tempDay);
				}
				
			}
			
		}
		return dayList;
	}

	  private Date getFirstDayOfMonth(int year, int month) {
		  Calendar calendar = Calendar.getInstance();
		  // Calendar months are 0-based, hence month - 1; the time of day stays at the current
		  // time, and initList's cell dates inherit it.
		  calendar.set(year, month - 1, 1);
	        return calendar.getTime();
	    }
	    
	    private Date getLastDayOfMonth(int year, int month) {
	    	Calendar calendar = Calendar.getInstance();
	    	// Passing the 1-based month as 0-based gives the 1st of the following month, and one
	    	// day back is this month's last day: month 2 gives the 1st of March, then the last day
	    	// of February.
	    	calendar.set(year, month, 1);
	    	calendar.add(Calendar.DATE, -1);
	    	
	        return calendar.getTime();
	    }
	    
	    private int getWeekDay(Date date) {
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTime(date);
	        // 1 for Sunday through 7 for Saturday, so initList's minus one gives the Sunday-first
	        // column.
	        return calendar.get(Calendar.DAY_OF_WEEK);
	    }
	    
	    private int getDaysOfMonth(Date firstDay, Date lastDay) {
	    	// Whole days between the two dates, rounded; a 31-day month gives 30.
	    	return (int) Math.round((lastDay.getTime()-firstDay.getTime())/86400000.0);
	    	
	    }
	    
	    public void createNewMemo(View v) {
			// Needs mCurrentDay, which onStart's showJournal sets; the date is passed as
			// yyyy.MM.dd with request code 101.
			String dateStr = com.cyvatix.utils.DateUtils.transform(mCurrentDay.getDate(), "yyyy.MM.dd");
			Intent intent = new Intent(mContext, CreateMemosActivity.class);
			intent.putExtra("com.cyvatix.CreateMemoActivity.date", dateStr);
			intent.putExtra("com.cyvatix.CreateMemoActivity.mode",
					MemosFactoryActivity.MODE_CREATE);
			startActivityForResult(intent,
					101);
		}
	    
	    public void createNewMemoCamera(View v) {
			// Same as createNewMemo, but opens CreateMemosActivity in camera mode.
			String dateStr = com.cyvatix.utils.DateUtils.transform(mCurrentDay.getDate(), "yyyy.MM.dd");
			Intent intent = new Intent(mContext, CreateMemosActivity.class);
			intent.putExtra("com.cyvatix.CreateMemoActivity.date", dateStr);
			intent.putExtra("com.cyvatix.CreateMemoActivity.mode",
					MemosFactoryActivity.MODE_FROM_CAMERA);
			startActivityForResult(intent,
					101);
		}
	    
	    
		private void initRightBtn() {
			// The right toolbar button creates a memo for the selected day; the left one starts
			// from the camera.
			ImageButton mRightBtn = (ImageButton) findViewById(R.id.nav_right_image_btn);
			mRightBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					createNewMemo(null);
				}
			});
			ImageButton mLeftBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
			mLeftBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					createNewMemoCamera(null);
				}
			});
		}
		
		public boolean canOverideParentScroll(ViewPager mPager, int x,
				int y) {
			final int[] loc = new int[2];
			final int[] loc2 = new int[2];

			// x and y must be screen coordinates, as they are compared with getLocationOnScreen
			// results; the result is true when the point lies strictly inside the month gallery or
			// the memo pager.
			mMonthGallery.getLocationOnScreen(loc);
			mMemoListView.getLocationOnScreen(loc2);

			final boolean v1 = y > loc[1]
					&& y - loc[1] < mMonthGallery.getHeight() && x > loc[0]
					&& x - loc[0] < mMonthGallery.getWidth();
			final boolean v2 = y > loc2[1]
					&& y - loc2[1] < mMemoListView.getHeight() && x > loc2[0]
					&& x - loc2[0] < mMemoListView.getWidth();
			return v1 || v2;
		}

	
}
