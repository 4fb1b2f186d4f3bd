/*
 * Shows a pull-to-refresh list of recommended notes, loaded PAGE_SIZE at a time by
 * RetriveRecommendNotesTask, with an optional message row at the top of the adapter. A header pull
 * reloads page 1 and replaces the list, and a footer pull asks for page pageNum + 1 and appends to
 * it. mRecommendNotes is shared by the adapter, the click handlers and processActivityResult, so
 * while the adapter shows the message row, a row index must be shifted down by one to reach a
 * note. Tapping a note opens the detail screen for a result that can update the note's comment
 * count, and a long press by a super user opens a menu for forbidding the note.
 */
package com.cyvatix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvatix.JijiApp;
import com.cyvatix.MainActivity;
import com.cyvatix.MessageListActivity;
import com.cyvatix.R;
import com.cyvatix.RecommendNotesDetailActivity;
import com.cyvatix.adapter.RecommendNotesListAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.Setting;
import com.cyvatix.tasks.RetriveRecommendNotesTask;
import com.cyvatix.threads.AsyncForbiddenThread;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.CommonPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RecommendFragment extends BaseFragment{
    
    /**
     * Number of notes asked for in each request, on refresh and on next page alike.
     */
    public static final int PAGE_SIZE = 10;
    

    /**
     * Handed to the adapter in initListView and then kept as the same object, changed only in
     * place by clear and addAll.
     */
    private List<RecommendNotes> mRecommendNotes;
    /**
     * Holds the page most recently returned by a task, before it is merged into mRecommendNotes.
     */
    private List<RecommendNotes> mTempRecommendNotes;

    private RecommendNotesListAdapter mAdapter;

    private CommonPullRefreshListView mListView;

    private DatabaseHelper dbHelper;
    
    /**
     * Last page loaded: -1 until a refresh succeeds, then 1, then one more for each successful
     * next-page load.
     */
    public int pageNum = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.recommend_notes_activity, container, false);
		return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	initView();
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	// onActivityCreated runs before onStart, so mAdapter already exists when checkMessage uses
    	// it.
    	checkMessage();
    }
    
    public void checkMessage(){
        AsyncUser asyncUser = Setting.getAsyncUserCache();
        // This only turns the message row on; it is turned off when the user taps that row.
        if (asyncUser.isCachedValidate() && asyncUser.hasNewMessage()) {
            mAdapter.setHasMessageTitle(true);
            mAdapter.notifyDataSetChanged();
        }   
    }



    private void initView() {
    	TextView textView = (TextView)findViewById(R.id.header_title);
    	textView.setText(R.string.main_tab_recommend_title);
    	mListView = (CommonPullRefreshListView) findViewById(R.id.recommend_notes_list);
    	initListView();
    }
    
    
    private void initListView() {
        mRecommendNotes = new ArrayList<RecommendNotes>();
        mAdapter = new RecommendNotesListAdapter(mContext, mRecommendNotes);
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
        
        // Posting defers setRefreshing until the current setup on the UI thread has finished.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        });
        
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position counts the list's header views, so subtracting them gives the
                // adapter index.
                int pos = position - mListView.getHeaderViewsCount();
                Object object = mAdapter.getItem(pos);
                // An Integer item is the message row: tapping it clears the unread count and flag
                // in the cached user, saves that user back, opens the message list and hides the
                // row.
                if (object instanceof Integer){
                    AsyncUser asyncUser = Setting.getAsyncUserCache();
                    asyncUser.setUnReadMessageCount(0);
                    asyncUser.setHasNewMessage(false);
                    Setting.setAsyncUserCache(asyncUser);
                    Intent intent = new Intent(mContext, MessageListActivity.class);
                    startActivity(intent);
                    mAdapter.setHasMessageTitle(false);
                    mAdapter.notifyDataSetChanged();
                }else {
                    // The detail screen gets a Vector copy of all current notes through the app
                    // object, plus the index of the tapped note; for example, with one header and
                    // the message row shown, position 3 gives pos 2 and note index 1.
                    Vector<RecommendNotes> recommendNotes = new Vector<RecommendNotes>();
                    recommendNotes.addAll(mRecommendNotes);
                    JijiApp.getInstance().setRecommendNotesVector(recommendNotes);
                    Intent intent = new Intent(mContext, RecommendNotesDetailActivity.class);
                    intent.putExtra("com.cyvatix.RecommendNotesDetailActivity.POS", 
                            mAdapter.hasMessageTitle() ? pos - 1 : pos);
                    Map<String, String> eventAttribute = new HashMap<String,String>();
                    eventAttribute.put("recommend_detail_title", 
                            mRecommendNotes.get(mAdapter.hasMessageTitle() ? pos - 1 : pos).getTitle());
                    // Logs an analytics event carrying the tapped note's title.
                    MobclickAgent.onEvent(mContext, "114", eventAttribute );
                    // The request code must match the case in processActivityResult. It goes
                    // through the activity, which hands the result to processActivityResult.
                    getActivity().startActivityForResult(intent, MainActivity.RECOMMEND_REQUEST_OPEN_DETAILS);
                }
            }
        });
        
        
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                AsyncUser asyncUser = Setting.getAsyncUserCache();
                // The long press is handled only for a super user whose cached data is valid;
                // returning false leaves the event unconsumed.
                if (asyncUser.isSuperUser() && asyncUser.isCachedValidate()) {
                    int pos = position - mListView.getHeaderViewsCount();
                    generateDialog(mAdapter.hasMessageTitle() ? pos - 1 : pos);
                    return true;
                }
                return false;
            }});
    }

    private void stopRefreshing(CommonPullRefreshListView listView) {
        // onRefreshComplete is called only while a refresh is in progress.
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
    }

    private void stopFooterRefreshing(CommonPullRefreshListView listView) {
        // Checks the same refreshing state and hands off to stopRefreshing.
        if (listView.isRefreshing()) {
            stopRefreshing(listView);
        }
    }

    private void retrievesDataWhenRefresh() {
        new RetriveRecommendNotesTask(new AsyncFeedBack(){

            @Override
            public int processFeedback(String message, boolean success, Object object) {
                showMessage(message);
                if (success) {
                    List<RecommendNotes> recommendNotes = (List<RecommendNotes>) object;
                    refreshListView(recommendNotes);
                    // pageNum is set only on success, so a failed refresh leaves the page count as
                    // it was.
                    pageNum = 1;
                }
                stopRefreshing(mListView);
                if (pageNum > 0 && mListView.isFooterHiden()){
                    // The footer is shown again once a refresh has loaded page 1, so further
                    // pages can be loaded.
                    mListView.hiddenFooter(false);
                }
                return 0;
            }}, dbHelper, PAGE_SIZE, 1).execute();
    }

    private void retrievesNextPageData() {
        new RetriveRecommendNotesTask(new AsyncFeedBack(){

            @Override
            public int processFeedback(String message, boolean success, Object object) {
                showMessage(message);
                if (success) {
                    List<RecommendNotes> recommendNotes = (List<RecommendNotes>) object;
                    appendItemToListView(recommendNotes);
                    // Advanced only on success, so after a failure the next footer pull asks for
                    // the same page again.
                    pageNum += 1;
                }else{
                    mListView.hiddenFooter(true);
                }
                stopFooterRefreshing(mListView);
                if (mListView.isFooterHiden()){
                    mListView.hiddenFooter(false);
                }
                return 0;
            }}, dbHelper, PAGE_SIZE, pageNum + 1).execute();
    }

    private void showMessage(String message) {
        // Each known task message maps to its own toast; any other message, such as a plain
        // success, shows nothing.
        if (message.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_NO_NET")) {
            ToastUtil.showMessage(JijiApp.getContext(), getString(R.string.recommend_note_no_net));
        }else if (message.equals(
                "com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_SUCCESS_NO_DATA")) {
            ToastUtil.showMessage(JijiApp.getContext(), 
                    getString(R.string.recommend_note_no_data));
        }else if (message.equals("com.cyvatix.tasks.RetriveRecommendNotesTask.RETRIVE_NOTES_NET_ERROR")) {
            ToastUtil.showMessage(JijiApp.getContext(), 
                    getString(R.string.recommend_note_net_error));
        }
    }

    private void appendItemToListView(List<RecommendNotes> recommendNotes) {
        // The new page is added after the existing notes with no duplicate check, and the adapter
        // is told to redraw.
        mTempRecommendNotes = recommendNotes;
        mRecommendNotes.addAll(mTempRecommendNotes);
        mAdapter.notifyDataSetChanged();
    }
    
    private void refreshListView(List<RecommendNotes> recommendNotes) {
        mTempRecommendNotes = recommendNotes;
        updateListView();
    }
    
    private void updateListView() {
        // Clearing before adding means page 1 replaces every note loaded so far, and the adapter
        // is refreshed with that same list.
        mRecommendNotes.clear();
        mRecommendNotes.addAll(mTempRecommendNotes);
        mAdapter.refresh(mRecommendNotes);
    }
    
    /**
     * The check is done by the adapter, against the notes it currently holds.
     */
    public boolean checkRecommendNotesInList(RecommendNotes recomments){
        return mAdapter.checkRecommendNotesInList(recomments);
    }
    
    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code matches the constant used when the detail screen was started from the
        // item click.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MainActivity.RECOMMEND_REQUEST_OPEN_DETAILS:
                if (data != null) {
                    // A comment_num of 0, which is also the default when the extra is missing,
                    // leaves the note unchanged; pos defaults to 0 and indexes mRecommendNotes
                    // directly, with no message-row shift applied here.
                    int comment_num = data.getIntExtra("comment_num", 0);
                    int pos = data.getIntExtra("pos", 0);
                    RecommendNotes note = (mRecommendNotes.get(pos));
                    if ( note != null && comment_num != 0) {
                        note.setWexcommentcount(comment_num);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            break;
          default:
              break;
        }
    }
    
    
    // Super-user menu for forbidding the selected note
    protected void generateDialog(int itemPosition){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.forbidden_title);
        RecommendNotes notes = null;
        // An index outside the list throws here and is caught, leaving notes null so no dialog is
        // shown; for example, a long press on the message row, at adapter index 0, arrives as
        // itemPosition -1.
        try{
            notes = mRecommendNotes.get(itemPosition);
        }catch (Exception ex){
            
        }
        if (notes  != null) {
            // The nid is captured in a final local so the menu's click listener can use it.
            final String nidString = notes.getNid();
        dialog.setItems(R.array.super_user_note_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Menu entries 0 and 1 each start an AsyncForbiddenThread for this nid with a
                // different second argument, any other entry does nothing, and the dialog is
                // cancelled in every case.
                switch (which) {
                    case 0:
                        new AsyncForbiddenThread(nidString, 0).start();
                        break;
                    case 1:
                        new AsyncForbiddenThread(nidString, 2).start();
                        break;
                    default:
                        break;
                }
                dialog.cancel();
            }
        });
            // The dialog is built and shown only when a note was found at the given position.
            dialog.create();
            dialog.show();
        }
    }
}
