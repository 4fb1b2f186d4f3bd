/*
 * Shows memos grouped by day, either for the signed-in user or, when the launching intent carries
 * a non-zero @ id, only the memos linked to that @ entry. onResume drives the screen: on the first
 * resume, or later when the session's updated-memo flag is set or the day-list mode setting has
 * changed, refresh() reloads mListDay and a new adapter is built and attached. loadData first asks
 * for up to PAGE_SIZE distinct days, then loads every memo from the oldest of those days onward
 * and splits them into Day groups, each memo paired with its Memo_extra row. When a full page of
 * days comes back, the list adapter is wrapped in DayEndlessAdapter for further paging, and the
 * static PreDate holds the start of the oldest day loaded. While resumed, a handler polls every 10
 * seconds, and the end of a sync broadcast also re-runs onResume, in both cases only when the list
 * is scrolled to the top.
 */
package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyvatix.adapter.DayEndlessAdapter;
import com.cyvatix.adapter.MemoListFullItemAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.views.DaysMemoItemView;
import com.cyvatix.views.NavBar;
import com.cyvatix.widgets.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  今天列表
 */
public class DaysActivity extends BaseTabHostActivity implements View.OnClickListener {
    // --------------
    // 常量
    // --------------
    public static final int PAGE_SIZE = 20;
    private static final String LOG_TAG = "DaysActivity";

    // --------------
    // members
    // -------------
    private DatabaseHelper mDbHelper;
    private Dao<Memo, Integer> mMemoDao; // memo表操作类
    /**
     * A value of -1 means no mode has been seen yet, so the first onResume copies the setting in
     * rather than treating it as a change.
     */
    private int mListMode = -1;

    private StickyListHeadersListView mListView;
    private DayEndlessAdapter mDayEndlessAdapter;
    private MemoListFullItemAdapter mDayListAdapter;

    private List<Day> mListDay = new ArrayList<Day>();
    /**
     * Set by loadData only when the day query returned exactly PAGE_SIZE rows; onResume uses it to
     * choose the endless wrapper over the plain adapter.
     */
    private boolean isNeedEndLess = false;
    /**
     * Set on the first onResume; after that the list is rebuilt only on a memo update or a
     * list-mode change.
     */
    private boolean isListLoaded = false;
    private boolean isActivited;
    /**
     * Loaded in onCreate only for a non-zero @ id; initExtraTitle picks the header layout from
     * whether it is null.
     */
    private At mTagAt = null;

    /**
     * Nulled by onPause so a poll that is already queued stops rescheduling itself, and recreated
     * by the next onResume.
     */
    private Handler handler = new Handler();

    /** 列表类型：普通列表 | 被@ 的列表*/
    public static final int LIST_TYPE_COMMON = 0;
    public static final int LIST_TYPE_TA = 1;

    /**
     * Static, so every instance shares one value; loadData resets it to 23:59:59 of the current
     * day and moves it to the oldest loaded day's midnight when any memo is found.
     */
    public static Date PreDate = new Date();

    /** 当前列表类型及被@的 id */
    public int mListType = 0;
    public int mAtId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.days_activity);


        mDbHelper = getHelper();
        try {
            mMemoDao = mDbHelper.getMemoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A value of 0, the default when the extra is missing, keeps the common list type.
            mAtId = intent.getIntExtra("com.cyvatix.message.key.at.id", 0);
            if (mAtId != 0) {
                mListType = LIST_TYPE_TA;
                mTagAt = mDbHelper.getAt(mAtId);
            }
        }


        mListView = (StickyListHeadersListView) findViewById(R.id.listview);
        mListView.setEmptyView(findViewById(R.id.empty_listview));

        // Cleared here so that only memo changes made after the screen opens count as updates on
        // later resumes.
        JijiSession.getInstance().setHasUpdatedMemo(false);
    }


    @Override
    protected void onResume() {
        super.onResume();

        initExtraTitle();

        isActivited = true;

        int listMode = Setting.getDayListMode();
        // 解决第一次渲染问题
        if (mListMode == -1) {
            mListMode = listMode;
        }

        mDayListAdapter = null;

        if (!isListLoaded) {
            isListLoaded = true;
            // refresh has to run before the adapter is built, because it fills mListDay and
            // decides isNeedEndLess.
            refresh();
            mDayListAdapter = new MemoListFullItemAdapter(this, this, R.layout.days_full_list_item, mListDay);
            // With no days, or fewer than PAGE_SIZE days, there is nothing further to page, so the
            // plain adapter is attached directly.
            if (!mListDay.isEmpty() && isNeedEndLess) {

                mDayEndlessAdapter = new DayEndlessAdapter(DaysActivity.this, mDayListAdapter,
                        R.layout.row, getHelper());

                // Only the @ list passes its type and id to the endless adapter, so that adapter
                // pages within the same @ scope.
                if (mListType == LIST_TYPE_TA) {
                    mDayEndlessAdapter.setmListType(mListType);
                    mDayEndlessAdapter.setmAtId(mAtId);
                }

                mListView.setAdapter(mDayEndlessAdapter);
                mDayEndlessAdapter.notifyDataSetChanged();

            } else {
                mListView.setAdapter(mDayListAdapter);
                mListView.setWrapAdapterEnable(false);
                mDayListAdapter.notifyDataSetChanged();
            }

        } else {
            // On any other resume the adapter already attached is kept, so the scroll position and
            // loaded pages stay as they were.
            if (JijiSession.getInstance().isHasUpdatedMemo() || mListMode != listMode) {
                mListMode = listMode;

                refresh();
                mDayListAdapter = new MemoListFullItemAdapter(this, this, R.layout.days_full_list_item, mListDay);
                if (!mListDay.isEmpty() && isNeedEndLess) {
                    mDayEndlessAdapter = null;
                    mDayEndlessAdapter = new DayEndlessAdapter(DaysActivity.this, mDayListAdapter,
                            R.layout.row, getHelper());
                    mListView.setAdapter(mDayEndlessAdapter);


                    if (mListType == LIST_TYPE_TA) {
                        mDayEndlessAdapter.setmListType(mListType);
                        mDayEndlessAdapter.setmAtId(mAtId);
                    }

                    mDayEndlessAdapter.notifyDataSetChanged();
                } else {
                    mListView.setAdapter(mDayListAdapter);
                    mListView.setWrapAdapterEnable(false);
                    mDayListAdapter.notifyDataSetChanged();
                }
            }
        }

        // resume 时重置更新标记
        JijiSession.getInstance().setHasUpdatedMemo(false);


        if (handler == null) {
            handler = new Handler();
        }
        // Dropping pending posts first keeps a single poll chain, even when onResume is re-entered
        // from the poll itself.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                // 每 10 秒检查一次：同步中有新日志且列表在顶部时刷新
                int selectItemOffset = mListView.getListViewOffset();
                // The null check covers a run that happens after onPause. Calling onResume posts a
                // new poll, so that branch does not repost.
                if (handler != null && JijiApp.getInstance().isDoingAsynced()
                        && JijiSession.getInstance().isHasUpdatedMemo() && selectItemOffset == 0) {
                    onResume();
                } else if (handler != null) {
                    handler.postDelayed(this, 10 * 1000);
                }
            }
        }, 10 * 1000);
    }


    @Override
    public void processWhenReceiveAsyncBroadcast(boolean isStart, boolean isFailed) {
        super.processWhenReceiveAsyncBroadcast(isStart, isFailed);
        int selectItemOffset = mListView.getListViewOffset();

        // Reacts only to the end of a sync (isStart false), whether or not it failed, and only
        // when the list is at the top, so a user who has scrolled down is not moved.
        if (!isStart) {
            if (selectItemOffset == 0) {
                onResume();
            }
        }


    }

    /**
     * <p>初始化被@的列表特定处理</p>
     *
     * 1、非ta的今天列表，显示登录用户的相关信息
     * 2、ta的今天列表，显示ta的标题
     *
     */
    private void initExtraTitle() {

        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.LinearLayout02);

        //--- 替换 ta 列表Title
        if (mTagAt != null) {
            // The @ list hides the common title bar and shows days_list_header instead, with only
            // a back button.
            titleBar.setVisibility(View.GONE);

            LinearLayout extraHeaderLayout = (LinearLayout) findViewById(R.id.days_list_header);
            extraHeaderLayout.setVisibility(View.VISIBLE);

            ImageButton btnRight = (ImageButton) extraHeaderLayout.findViewById(R.id.nav_right_image_btn);
            btnRight.setVisibility(View.GONE);

            String atNameString = mTagAt.getName();
            String str = getString(R.string.str_memo_ta_title);

            TextView title = (TextView) extraHeaderLayout.findViewById(R.id.header_title);
            // Names longer than 6 characters are cut: an 8-character name becomes its first 6
            // characters plus "...", 9 characters in all.
            if (atNameString.length() > 6) {
                atNameString =  atNameString.substring(0, 6);
                atNameString += "...";
            }
            title.setText(String.format(str, atNameString).toString());
            TextPaint tp = title.getPaint();  
            tp.setFakeBoldText(true);  

            ImageButton btnBack = (ImageButton) extraHeaderLayout.findViewById(R.id.nav_left_image_btn);
            btnBack.setVisibility(View.VISIBLE);

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } else {
            //--- Common 列表
            NavBar mNarbar = new NavBar(this);
            String nickNameString = Setting.getAsyncUserCache().getUserName();
            // Falls back to the tab's title string when no user name is cached.
            if (StringUtils.isNullOrEmpty(nickNameString)) {
                mNarbar.setHeaderTitle(R.string.main_tab_days);
            } else {
                mNarbar.setHeaderTitle(nickNameString);
            }
        }
    }

    /**
     * refresh Day List
     */
    public void refresh() {
        Log.v(LOG_TAG, "Refresh ...");
        // 清空数据
        mListDay.clear();

        loadData();

    }

    /**
     * 加载指定时间段的日志
     */
    private void loadData() {
        // 清空数据
        mListDay.clear();
        // The flag and PreDate are reset up front, so a load that finds no memos leaves a plain
        // list bounded at the end of today.
        isNeedEndLess = false;
        PreDate = new Date();
        PreDate.setHours(23);
        PreDate.setMinutes(59);
        PreDate.setSeconds(59);

        List<Memo> journalCur = null;

        // Rows saved under either the current or the last synced account's email are shown.
        String email = Setting.getAsyncUserCache().getEmail();
        String lastEmail = Setting.getLastAsyncUserCache().getEmail();

        List<Integer> memoIds = null;
        if (mListType == LIST_TYPE_TA) {
            // These ids restrict the second query to the @ entry's memos.
            memoIds = mDbHelper.getMemoIdByAtId(mAtId);
        }

        List<String> selectColumns = new ArrayList<String>();
        selectColumns.add("adddate");

        QueryBuilder<Memo, Integer> preBuilder = mMemoDao.queryBuilder();
        // Selecting only adddate and grouping by year, month and day gives one row per day, newest
        // day first.
        preBuilder.selectColumns(selectColumns).orderBy("adddate", false);
        preBuilder.groupByRaw("addyear,addmonth,addday");

        try {
            preBuilder.where().eq("useremail", email).or().eq("useremail", lastEmail);
        } catch (SQLException e2) {
            e2.printStackTrace();
        }

        // The limit counts days, not memos, so one page can hold any number of memos from up to 20
        // days.
        preBuilder.limit(PAGE_SIZE);

        List<Memo> memos = null;
        try {
            if (mListType == LIST_TYPE_TA) {
                // The @ list takes its day rows from getMemoByAtId instead of the grouped query.
                memos = mDbHelper.getMemoByAtId(mAtId, true, null);
            } else {
                memos = mMemoDao.query(preBuilder.prepare());
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        Date startDate = null;
        if(memos != null && memos.size() > 0) {
            // A full page means more days may exist, so the endless adapter is needed.
            if(memos.size() == PAGE_SIZE) {
                isNeedEndLess = true;
            }
            // The last row is the oldest day of the page. Its time is cut to midnight below, e.g.
            // 15:42:10 becomes 00:00:00 of the same day, so the next query takes in every memo of
            // that day. getMemoByAtId lists the @ list's days oldest first.
            startDate = memos.get(mListType == LIST_TYPE_TA ? 0 : memos.size() - 1).getAdddate();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            try {
				startDate = format.parse(format.format(startDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

            PreDate = startDate;
        }

        // With no memos startDate stays null, journalCur stays null and mListDay ends up empty.
        if(startDate != null) {

            try{
                QueryBuilder<Memo, Integer> builder = mMemoDao.queryBuilder();
                Log.v("DaysActivity", "Start From Date : " + startDate.toLocaleString());
                // ORMLite joins the chain left to right, giving (current email or last email) and
                // adddate on or after startDate.
                Where<Memo, Integer> where = builder.where().eq("useremail", email)
                .or()
                .eq("useremail", lastEmail)
                .and()
                .ge("adddate", startDate);

                if (mListType == LIST_TYPE_TA) {
                    where.and().in("id", memoIds);
                }

                // Newest first, so the grouping loop below sees each day's memos together and the
                // days in descending order.
                builder.orderBy("adddate", false);

                journalCur = mMemoDao.query(builder.prepare());

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if(journalCur != null) {
            // count if has any journal were in the same date
            int i = 0;
            Memo journal = null;
            Date d = null;
            List<Memo_extra> extraList = null;
            Date prevTime = null;
            Day tempDay = new Day();
            Memo_extra mMemo_extra = null;
            while (i < journalCur.size()) {
                journal = journalCur.get(i);
                if (journal != null) {
                    mMemo_extra = new Memo_extra();

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("memoid", journal.getId());
                    try {
                        // Each memo's extra is looked up by memoid; the first match is used, and
                        // an empty Memo_extra stands in when there is none or the query fails.
                        extraList = DaysActivity.this.getHelper().getMemoExtraDao().queryForFieldValues(
                                map);
                        if (extraList != null && extraList.size() > 0) {
                            mMemo_extra = extraList.get(0);
                        }
                    } catch (SQLException e) {

                        e.printStackTrace();
                    }
                    // Days are split by comparing each memo's getTime with the previous memo's
                    // time.
                    d = journal.getTime();
                    // 第一个判断的日志
                    if (prevTime == null) {
                        prevTime = d;
                    }

                    // For times day A 10:00, day A 08:00, day B 21:00, the third memo closes the
                    // day A group with two memos and starts a new group.
                    if (!DateUtils.isSameDate(d, prevTime)) {
                        mListDay.add(tempDay);
                        tempDay = new Day();
                    }

                    tempDay.add(journal);
                    prevTime = d;

                    tempDay.add(mMemo_extra);


                    // The open group is added only at the last index, so the final day is not
                    // lost.
                    if (i + 1 == journalCur.size()) {
                        mListDay.add(tempDay);
                    }
                }
                i++;

            }
        }
    }

    @Override
    protected void onPause() {
        // Clearing callbacks and nulling the handler stop the 10-second poll while the screen is
        // not visible.
        isActivited = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        super.onPause();

    }

    /**
     * 点击列表条目打开相关操作
     * 
     * @param v
     */
    @Override
    public void onClick(View v) {

        if (v instanceof DaysMemoItemView) {
            Intent intent = new Intent(DaysActivity.this, DaysMemoActivity.class);
            intent.putExtra("com.cyvatix.DayMemoActivity.id", ((DaysMemoItemView) v).getMemoItemId());
            // The @ id is passed only for the @ list, so the detail screen receives the same
            // scope.
            if (mListType == LIST_TYPE_TA) {
                intent.putExtra("com.cyvatix.message.key.at.id", mAtId);
            }

            startActivity(intent);
        }
    }

    public void createNewMemo(View v) {
        Intent intent = new Intent(this, CreateMemosActivity.class);
        intent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_CREATE);
        // Request code 101 is handled in onActivityResult below.
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 101:
            if (resultCode == RESULT_OK) {
                MainActivity.colorMemo(Setting.isFirstSaveMemoPrompt());
            }
            break;
        default:
            break;
        }
    }

}
