/*
 * Shows recommended notes in a pull-to-refresh list, loaded PAGE_SIZE (10) at a time by
 * RetriveRecommendNotesTask. A header pull reloads page 1 and replaces the list, while a footer
 * pull requests page pageNum + 1 and appends to it. Both callbacks toast the task's status message
 * and end the refreshing state, and pageNum tracks the last page loaded. mRecommendNotes is the
 * single list the adapter was built with, so it is changed in place. Tapping an item hands a copy
 * of the whole list to JijiApp and opens the detail screen, whose result can update that note's
 * comment count.
 */
package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cyvatix.adapter.RecommendNotesListAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.Setting;
import com.cyvatix.tasks.RetriveRecommendNotesTask;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.CommonPullRefreshListView;
import com.cyvatix.views.NavBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RecommendNotesActivity extends BaseTabHostActivity implements AsyncFeedBack {

    public static final int REQUEST_OPEN_DETAILS = 100;
    public static final int PAGE_SIZE = 10;

    private RecommendNotesListAdapter mAdapter;
    private CommonPullRefreshListView mListView;

    private DatabaseHelper dbHelper;

    private List<RecommendNotes> mRecommendNotes;
    private List<RecommendNotes> mTempRecommendNotes;
    /**
     * Stays -1 until a header refresh succeeds; a footer load before that asks for page 0.
     */
    public int pageNum = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = getHelper();
        initView();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        setContentView(R.layout.recommend_notes_activity);
        NavBar mNarbar = new NavBar(this);
        mNarbar.setHeaderTitle(R.string.main_tab_recommend_title);

        mListView = (CommonPullRefreshListView) findViewById(R.id.recommend_notes_list);
        initListView();
    }

    private void initListView() {
        mRecommendNotes = new ArrayList<RecommendNotes>();
        mAdapter = new RecommendNotesListAdapter(RecommendNotesActivity.this, mRecommendNotes);
        mListView.setAdapter(mAdapter);
        // The adapter also listens to scroll state changes.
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
        
        // Posted to the view's queue so it runs on the UI thread after the setup in this method
        // has finished.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A copy is handed over, so the detail screen's vector does not change when this
                // list is later appended to or cleared.
                Vector<RecommendNotes> recommendNotes = new Vector<RecommendNotes>();
                recommendNotes.addAll(mRecommendNotes);
                JijiApp.getInstance().setRecommendNotesVector(recommendNotes);
                // Header rows shift positions: with one header view, a tap at position 1 maps to
                // index 0.
                int pos = arg2 - mListView.getHeaderViewsCount();
                Intent intent = new Intent(RecommendNotesActivity.this,
                        RecommendNotesDetailActivity.class);
                intent.putExtra("com.cyvatix.RecommendNotesDetailActivity.POS", pos);

                Map<String, String> eventAttribute = new HashMap<String, String>();
                // The analytics event records the title of the note that was opened.
                eventAttribute.put("recommend_detail_title", mRecommendNotes.get(pos).getTitle());
                MobclickAgent.onEvent(RecommendNotesActivity.this, "114", eventAttribute);

                startActivityForResult(intent, REQUEST_OPEN_DETAILS);
            }
        });
    }

    private void stopRefreshing(CommonPullRefreshListView listView) {
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
    }

    /**
     * Ends the footer's loading state through the same check as stopRefreshing.
     */
    private void stopFooterRefreshing(CommonPullRefreshListView listView) {
        if (listView.isRefreshing()) {
            stopRefreshing(listView);
        }
    }

    /**
     * 重新获取列表中的第一页(下拉刷新时调用)
     */
    private void retrievesDataWhenRefresh() {
        new RetriveRecommendNotesTask(this, new AsyncFeedBack() {

            @Override
            public int processFeedback(String message, boolean success, Object object) {
                showMessage(message);
                if (success) {
                    List<RecommendNotes> recommendNotes = (List<RecommendNotes>) object;
                    refreshListView(recommendNotes);
                    // A successful refresh resets paging, so the next footer load asks for page 2.
                    pageNum = 1;
                }
                stopRefreshing(mListView);
                if (pageNum > 0 && mListView.isFooterHiden()) {
                    // Once page 1 has loaded, a refresh leaves the footer visible, whatever an
                    // earlier page load did.
                    mListView.hiddenFooter(false);
                }
                return 0;
            }
        }, dbHelper, PAGE_SIZE, 1).execute();
    }

    /**
     * 获取列表中下一页的数据
     */
    private void retrievesNextPageData() {
        new RetriveRecommendNotesTask(this, new AsyncFeedBack() {

            @Override
            public int processFeedback(String message, boolean success, Object object) {
                showMessage(message);
                if (success) {
                    List<RecommendNotes> recommendNotes = (List<RecommendNotes>) object;
                    appendItemToListView(recommendNotes);
                    // Only a successful load advances the page, so a failed one is retried with
                    // the same page number.
                    pageNum++;
                } else {
                    // A failed page load hides the footer.
                    mListView.hiddenFooter(true);
                }

                stopFooterRefreshing(mListView);
                if (mListView.isFooterHiden()) {
                    mListView.hiddenFooter(false);
                }
                return 0;
            }
        }, dbHelper, PAGE_SIZE, pageNum + 1).execute();
    }

    private void showMessage(String message) {
        // Only these three task keys produce a toast; any other message shows nothing.
        if (message.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_NO_NET")) {
            ToastUtil.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_no_net));
        } else if (message.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_SUCCESS_NO_DATA")) {
            ToastUtil.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_no_data));
        } else if (message.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_NET_ERROR")) {
            ToastUtil.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_net_error));
        }
    }

    /**
     * 把获取的下一页的数据添加到列表当中
     * 
     * @param notes
     */
    private void appendItemToListView(List<RecommendNotes> notes) {
        mTempRecommendNotes = notes;
        // Appended without checking for duplicates, so the adapter shows exactly what each page
        // returned.
        mRecommendNotes.addAll(mTempRecommendNotes);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新列表中的数据
     * 
     * @param notes
     */
    private void refreshListView(List<RecommendNotes> notes) {
        mTempRecommendNotes = notes;
        updateListView();

    }

    private void updateListView() {
        mRecommendNotes.clear();
        // Cleared and refilled in place, so the adapter keeps the same list object it was given.
        mRecommendNotes.addAll(mTempRecommendNotes);
        mAdapter.refresh(mRecommendNotes);

    }

    @Override
    public int processFeedback(String message, boolean success, Object object) {
        // The tasks report to their own anonymous callbacks, so this activity-level callback does
        // nothing and returns 0.
        return 0;
    }

    public boolean checkRecommendNotesInList(RecommendNotes recomments) {
        // Membership is decided by the adapter rather than by a search of mRecommendNotes.
        return mAdapter.checkRecommendNotesInList(recomments);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_OPEN_DETAILS:
            if (data != null) {
                // A count of 0, the default, leaves the note unchanged; pos defaults to 0 when the
                // detail screen does not send it.
                int comment_num = data.getIntExtra("comment_num", 0);
                int pos = data.getIntExtra("pos", 0);
                RecommendNotes note = mRecommendNotes.get(pos);
                if (note != null && comment_num != 0) {
                    note.setWexcommentcount(comment_num);
                    mAdapter.notifyDataSetChanged();
                }
            }
            break;

        // This is the same create-memo request code as in the day list.
        case 101:
            if (resultCode == RESULT_OK) {
                // Runs only when the create-memo screen returns RESULT_OK.
                MainActivity.colorMemo(Setting.isFirstSaveMemoPrompt());
            }

            break;
        }
    }
}
