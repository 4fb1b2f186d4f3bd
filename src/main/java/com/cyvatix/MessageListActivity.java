/*
 * Shows the user's messages in a pull-to-refresh list, loaded page by page through
 * RetriveMessagesTask. Opening the screen starts a header refresh, which replaces the list with
 * page 1; pulling the footer appends the next page. pageNum counts the full pages loaded and
 * decides both the next page to request and whether the footer stays. Opening from a notification
 * first clears the cached unread state, and tapping a message that has a related note opens its
 * detail view.
 */
package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.cyvatix.adapter.MessageListAdapter;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.message.MessageModel;
import com.cyvatix.tasks.RetriveMessagesTask;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.CommonPullRefreshListView;
import com.cyvatix.views.NavBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MessageListActivity extends BaseActivity {

    /**
     * Page size sent with every request; it is also the divisor used to work out pageNum.
     */
    public static final int PAGE_SIZE = 10;

    private CommonPullRefreshListView mListView;

    private List<MessageModel> mMessages;

    /**
     * -1 until the first refresh succeeds. It is then 1, and after each footer load it becomes
     * item count divided by PAGE_SIZE.
     */
    public int pageNum = -1;

    private MessageListAdapter mAdapter;

    /**
     * Holds the last fetched page. refreshListView copies it into mMessages.
     */
    private List<MessageModel> mTempMessages;
    
    public static final String MESSAGE_FROM = "from";

    public static final int MESSAGE_FROM_NORMAL = 0;

    public static final int MESSAGE_FROM_NOTIFICATION = 1;

    public static final int REQUEST_OPEN_DETAILS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
        	Bundle extra = intent.getExtras();
        	// A missing extras bundle counts as a normal open.
        	int from = extra == null ? 0 : extra.getInt(
        			MESSAGE_FROM, MESSAGE_FROM_NORMAL);
        	if (from == MESSAGE_FROM_NOTIFICATION) {
        		// Zeroes the unread count and the new-message flag in the cached user and writes
        		// it back before the list loads.
        		AsyncUser user = Setting.getAsyncUserCache();
        		user.setHasNewMessage(false);
        		user.setUnReadMessageCount(0);
        		Setting.setAsyncUserCache(user);
        	}
        }
        initView();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    private void initView() {
        this.setContentView(R.layout.message_activity);
        NavBar mNarbar = new NavBar(this);
        mNarbar.setHeaderTitle(R.string.main_tab_message_title);
        ImageButton imageBtn = (ImageButton) this.findViewById(R.id.nav_left_image_btn);
        ImageButton rightImageBtn = (ImageButton) this
                .findViewById(R.id.nav_right_image_btn);
        imageBtn.setImageResource(ThemeUtils.getHeaderReturnButton());
        rightImageBtn.setVisibility(View.GONE);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (CommonPullRefreshListView) findViewById(R.id.message_list);
        initListView();
    }

	private void initListView() {
        mMessages = new ArrayList<MessageModel>();
        mAdapter = new MessageListAdapter(this, mMessages);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollingStateListener(mAdapter);
        mListView
        .setOnHeaderRefreshListener(new CommonPullRefreshListView.OnHeaderRefreshListener() {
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
		
		// Posted so the refresh starts after the view is laid out. It triggers the header
		// listener, which loads page 1.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions include header rows, so the header count is subtracted to index
				// mMessages. Example: with one header, position 3 maps to message 2.
				int pos = position - mListView.getHeaderViewsCount();
				MessageModel messageModel = mMessages.get(pos);
				Vector<RecommendNotes> recommendNotes = new Vector<RecommendNotes>();
				RecommendNotes recommendNote = messageModel.getRelatedNote();
				// Messages without a related note do nothing when tapped.
				if (recommendNote == null) return;
				recommendNotes.add(recommendNote);
				// The detail screen reads its notes from this app-wide vector, and POS 0 selects
				// the single note placed in it.
				JijiApp.getInstance().setRecommendNotesVector(recommendNotes);


				Intent intent = new Intent(MessageListActivity.this,
						RecommendNotesDetailActivity.class);
				intent.putExtra("com.cyvatix.RecommendNotesDetailActivity.POS", 0);
				Map<String, String> eventAttribute = new HashMap<String, String>();
				eventAttribute.put("recommend_detail_title", recommendNote.getTitle());
				// Logs an analytics event carrying the note title before the detail screen opens.
				MobclickAgent.onEvent(MessageListActivity.this, "114", eventAttribute);
				startActivityForResult(intent, REQUEST_OPEN_DETAILS);
			}

		});
    }

    /**
     * Calling onRefreshComplete only while refreshing avoids acting on an idle list.
     */
    private void stopRefreshing(CommonPullRefreshListView listView) {
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
    }
    private void stopFooterRefreshing(CommonPullRefreshListView listView) {
        if (listView.isRefreshing()) {
            stopRefreshing(listView);
        }
    }
    private void retrievesDataWhenRefresh() {

        // Always requests page 1. On success the list is replaced and pageNum set to 1; a footer
        // hidden earlier by a short or failed page is shown again.
        RetriveMessagesTask task = new RetriveMessagesTask(this,
                new AsyncFeedBack() {
                    @Override
                    public int processFeedback(String status, boolean flag,
                            Object argument) {

                        // 显示相应的toast
                        showMessage(status);

                        if (flag) {
                            List<MessageModel> messages = (List<MessageModel>) argument;
                            refreshListView(messages);
                            
                            pageNum = 1;
                        }

                        // 无论刷新成功或者失败，都把刷新按钮关掉
                        stopRefreshing(mListView);
                        if ( pageNum > 0 && mListView.isFooterHiden() ) {
                            mListView.hiddenFooter(false);
                        }

                        return 0;
                    }
                }, null, PAGE_SIZE, 1);
        task.execute();
    }
    /**
     * Requests page pageNum + 1, so the refresh must have succeeded first to give a sensible page
     * number.
     */
    private void retrievesNextPageData() {
		RetriveMessagesTask task = new RetriveMessagesTask(this,
				new AsyncFeedBack() {
					@Override
					public int processFeedback(String status, boolean flag,
							Object argument) {

						// 显示相应的toast
						showMessage(status);

						if (flag) {
							List<MessageModel> messages = (List<MessageModel>) argument;
							appendItemToListView(messages);
							int count = mAdapter.getCount();
							// Integer division counts only full pages. Example: 25 items gives
							// pageNum 2, and since 25 > 20 the footer is hidden. With 20 items it
							// stays, unless the page came back empty, and the next request asks
							// for page 3.
							pageNum = count / PAGE_SIZE;

							// 要不不存在下一页数据；要么不脏；都需要关闭footer
							if (messages.isEmpty() || count > pageNum * PAGE_SIZE) {
								mListView.hiddenFooter(true);
							}
						} else {
							mListView.hiddenFooter(true);
						}

						stopFooterRefreshing(mListView);
						return 0;
					}
				}, null, PAGE_SIZE, pageNum + 1);
		task.execute();
	}

    /**
     * Maps the task's status strings to toasts. Any other status, such as a success with data,
     * shows nothing.
     */
    private void showMessage(String status) {
        if (status.equals("com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_NO_NET")) {
            ToastUtil.showMessage(JijiApp.getContext(),
                    this.getString(R.string.recommend_note_no_net));
        } else if (status
                .equals("com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_SUCCESS_NO_DATA")) {
            ToastUtil.showMessage(JijiApp.getContext(),
                    this.getString(R.string.recommend_note_no_data));
        } else if (status
                .equals("com.cyvatix.tasks.RetriveMessagesTask.RETRIVE_MESSAGES_NET_ERROR")) {
            ToastUtil.showMessage(JijiApp.getContext(),
                    this.getString(R.string.recommend_note_net_error));
        }
    }

    /**
     * Adds the page to the list the adapter already holds, so notifyDataSetChanged is enough to
     * redraw it.
     */
    private void appendItemToListView(List<MessageModel> mMessages) {
        this.mTempMessages = mMessages;
        MessageListActivity.this.mMessages.addAll(mMessages);
        mAdapter.notifyDataSetChanged();
    }

	private void refreshListView(List<MessageModel> mMessages) {
		this.mTempMessages = mMessages;
        updateListView();
    }

	/**
	 * Clears and refills the same list object the adapter was built with instead of replacing it.
	 */
	private void updateListView() {
		mMessages.clear();
		mMessages.addAll(mTempMessages);
		mAdapter.refresh(mMessages);
	}
}
