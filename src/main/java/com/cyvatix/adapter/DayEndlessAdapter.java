/*
 * Feeds a memo list one page at a time, grouped by day, under EndlessAdapter's background-load and
 * append cycle. cacheInBackground runs loadData, which fills mTempListDay, and appendCachedData
 * later copies those Days into the wrapped MemoListFullItemAdapter. The paging cursor is a static
 * PreDate on DaysActivity or DayMemoFragment, chosen by mListType; every pass reads it as an
 * exclusive upper bound and moves it back to the oldest day loaded, so passes run strictly one
 * after another.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyvatix.BaseActivity;
import com.cyvatix.DaysActivity;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.fragments.DayMemoFragment;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.widgets.commonsware.cwac.endless.EndlessAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages older memos. Each pass loads up to 20 distinct days before DayMemoFragment.PreDate (for the
 * @ list, that person's days before DaysActivity.PreDate), groups their memos into one Day per
 * date, and appends them to the wrapped list.
 */
public class DayEndlessAdapter extends EndlessAdapter {

    private static final String TAG = "DayEndlessAdapter";

    /**
     * One full turn around the view's centre every 600 ms, repeated without end, for the throbber
     * in the pending row.
     */
    private RotateAnimation rotate = null;
    /**
     * Holds the Days from the latest loadData pass and is cleared at the start of each pass, so
     * appendCachedData only adds the newest page.
     */
    private ArrayList<Day> mTempListDay = new ArrayList<Day>();
    /**
     * Stays null if getMemoDao throws, and cacheInBackground then reports no data without
     * querying.
     */
    private Dao<Memo, Integer> mMemoDao;

    public DayEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource,
                             DatabaseHelper helper) {
        super(context, wrapped, pendingResource);
        try {
            mMemoDao = helper.getMemoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
    }

    /**
     * LIST_TYPE_TA switches both the PreDate cursor used and the extra filter to memo ids linked
     * to mAtId.
     */
    private int mListType = DaysActivity.LIST_TYPE_COMMON;
    private int mAtId;

    public void setmListType(int listType) {
        mListType = listType;
    }

    public void setmAtId(int atId) {
        mAtId = atId;
    }

    /**
     * Starts the rotation on the throbber child, so the pending layout must contain R.id.throbber.
     */
    @Override
    protected View getPendingView(ViewGroup parent) {
        View row = super.getPendingView(parent);
        View child = row.findViewById(R.id.throbber);
        child.startAnimation(rotate);
        return (row);
    }

    /**
     * Returns true only when this pass produced at least one Day.
     */
    @Override
    protected boolean cacheInBackground() {
        boolean hasData = false;
        if (mMemoDao != null) {
            loadData();
            if (!mTempListDay.isEmpty()) {
                hasData = true;
            }
        }
        return hasData;
    }

    @Override
    protected void appendCachedData() {
        // The wrapped adapter must be a MemoListFullItemAdapter, or this cast throws.
        MemoListFullItemAdapter wrappedAdapter = (MemoListFullItemAdapter) getWrappedAdapter();
        for (int i = 0; i < mTempListDay.size(); i++) {
            wrappedAdapter.add(mTempListDay.get(i));
        }
    }

    /**
     * Works in two queries. The first finds up to 20 distinct days before the cursor. The second
     * loads every memo from midnight of the oldest of those days up to the old cursor.
     */
    private void loadData() {
        mTempListDay.clear();
        String email = Setting.getAsyncUserCache().getEmail();
        String lastEmail = Setting.getLastAsyncUserCache().getEmail();
        List<String> selectColumns = new ArrayList<String>();
        selectColumns.add("adddate");
        QueryBuilder<Memo, Integer> preBuilder = mMemoDao.queryBuilder();
        preBuilder.selectColumns(selectColumns).orderBy("adddate", false);
        // Grouping by year, month and day with adddate descending gives about one row per day,
        // newest first, so limit(20) bounds the page in days, not memos.
        preBuilder.groupByRaw("addyear,addmonth,addday");
        boolean isTa = mListType == DaysActivity.LIST_TYPE_TA;
        Date preDate = isTa ? DaysActivity.PreDate : DayMemoFragment.PreDate;
        // Only the TA list needs the id set; it stays null for the common list, which never uses
        // it.
        List<Integer> memoIds = isTa ? ((BaseActivity) getContext()).getHelper().getMemoIdByAtId(mAtId) : null;
        try {
            Where<Memo, Integer> where = preBuilder.where().eq("useremail", email).or().eq("useremail", lastEmail).and().lt(
                    "adddate", preDate);
            if (isTa) {
                where.and().in("id", memoIds);
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        preBuilder.limit(20);
        List<Memo> memos = null;
        try {
            memos = mMemoDao.query(preBuilder.prepare());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        Date startDate, endDate;
        startDate = endDate = null;
        if (memos != null && memos.size() > 0) {
            // The last row is the oldest day in the page. Its time is set to 00:00:00 so the
            // second query takes in every memo of that day, for example a row at 15:30 on day D
            // gives D at 00:00.
            startDate = memos.get(memos.size() - 1).getAdddate();
            startDate.setHours(0);
            startDate.setMinutes(0);
            startDate.setSeconds(0);
            endDate = preDate;
            if (isTa) {
                // Moving the cursor back to that midnight makes the next pass start strictly
                // before this page.
                DaysActivity.PreDate = startDate;
            } else {
                DayMemoFragment.PreDate = startDate;
            }
        } else {
            // With no earlier days, mTempListDay stays empty and the endless loading stops.
            return;
        }
        if (startDate == null || endDate == null) {
            return;
        }
        // List of results
        List<Memo> journalList = null;
        try {
            QueryBuilder<Memo, Integer> builder3 = mMemoDao.queryBuilder();
            Log.v(TAG, startDate.toLocaleString() + "-->" + endDate.toLocaleString());
            Where<Memo, Integer> where = builder3.where().eq("useremail", email).or().eq("useremail", lastEmail).and().ge(
                    "adddate", startDate).and().lt("adddate", endDate);
            if (isTa) {
                where.and().in("id", memoIds);
            }
            // Descending order keeps memos of one day next to each other, which the grouping loop
            // below relies on.
            builder3.orderBy("adddate", false);
            journalList = mMemoDao.query(builder3.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Walks memos newest first and starts a new Day whenever DateUtils.isSameDate sees a
        // change from the previous memo. The Day being built is flushed when the date changes and
        // again after the final index. Each memo is added with exactly one Memo_extra, the first
        // stored one or a blank one, so a Day's memo and extra lists line up by index.
        if (journalList != null) {
            Memo journal;
            Date prevTime = null;
            Day tempDay = new Day();
            for (int i = 0; i < journalList.size(); i++) {
                journal = journalList.get(i);
                if (journal != null) {
                    Memo_extra mMemo_extra = new Memo_extra();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("memoid", journal.getId());
                    try {
                        List<Memo_extra> memo_extras = ((BaseActivity) getContext())
                                .getHelper().getMemoExtraDao()
                                .queryForFieldValues(map);
                        if (memo_extras != null && memo_extras.size() > 0) {
                            mMemo_extra = memo_extras.get(0);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (prevTime == null) {
                        prevTime = journal.getTime();
                    }
                    if (!DateUtils.isSameDate(journal.getTime(), prevTime)) {
                        mTempListDay.add(tempDay);
                        tempDay = new Day();
                    }
                    tempDay.add(journal);
                    tempDay.add(mMemo_extra);
                    prevTime = journal.getTime();
                    if ((i + 1) == journalList.size()) {
                        mTempListDay.add(tempDay);
                    }
                }
            }

        }
    }

}
