/*
 * Hosts the app's four main pages in a swipeable pager and keeps a bottom radio group in step with
 * it. Tapping a radio moves the pager, and a settled swipe checks the matching radio. It also
 * swaps the recommend tab icon when a broadcast or stored flag reports new items. Results from
 * other activities, dialog actions, sync broadcasts and layout click handlers are passed on to the
 * fragment that owns them, which is found by page index through the adapter.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyvatix.fragments.BaseFragment;
import com.cyvatix.fragments.CalendarFragment;
import com.cyvatix.fragments.DayMemoFragment;
import com.cyvatix.fragments.RecommendFragment;
import com.cyvatix.fragments.SettingsFragment;
import com.cyvatix.fragments.adapter.MainFragmentPagerAdapter;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.SinaWeibo;
import com.cyvatix.threads.LongRunThread;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.ScrollControlViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*
 *  首页的Activity - 管理所有的  Fragment
 */
public class MainActivity extends BaseActivity {

	/**
	 * 广播接收者 - 接收这个广播,提示用户是否有新的推荐,如果有,在GUI上显示调整
	 */
	private BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
		// The extra defaults to -111 when absent, so broadcasts without it leave the icon alone.
		// The new-items icon appears only when the extra is 1 and the stored recommend flag is
		// also set; any other value shows the plain icon.
		@Override
		public void onReceive(Context context, Intent intent) {
			int isNewItem = intent.getIntExtra(
					"com.cyvatix.broadcast_recommend_new_items", -111);
			if (isNewItem != -111) {
				switchRecommendMenu(isNewItem == 1
						&& Setting.isNewRecommend() ? true : false);
			}
		}
	};

	/**
	 * MainActivity - 4 个pager Fragment
	 */
	private static final int FRAGMENT_LIST = 0;
	/**
	 * Page indices match the order in which initViewPager adds fragments: 0 day memos, 1 calendar,
	 * 2 recommend (named SHARE here), 3 settings.
	 */
	private static final int FRAGMENT_CALENDAR = 1;
	private static final int FRAGMENT_SHARE = 2;
	// 设置页的 Fragment
	private static final int FRAGMENT_SETTING = 3;

	/**
	 * Options menu item ids; onCreateOptionsMenu adds them in the reverse of this order.
	 */
	private static final int JIJI_EXIT = 0;
	private static final int JIJI_SETTING = 1;
	private static final int JIJI_NEW_MEMO = 2;

	/**
	 * Dialog ids share one switch in onCreateDialog, so this value must differ from 1, 2 and 31
	 * below.
	 */
	protected static final int DIALOG_EXIT_CONFIRM = 1000;
	// 设置页的 Dialog 标识
	public static final int SETTING_DIALOG_CLEAR_SINA_CONFIRM = 1;
	public static final int SETTING_DIALOG_CLEAR_TENCENT_CONFIRM = 2;
	public static final int SETTING_DIALOG_CHECK_UPDATE = 31;
	// Activity Result
	public static final int SETTING_CLEAR_PASSWORD = 10;
	public static final int SETTING_REQUEST_FOR_TENCENT_OAUTH = 11;
	public static final int SETTING_REQUEST_FOR_ASYNC_LOGIN = 13;
	public static final int SETTING_REQUEST_FOR_ASYNC_USER = 14;
	public static final int SETTING_RESULT_ASYNC_LOGOUT = 15;

	/**
	 * 点击"今日"Activity Result
	 */
	public static final int REQUEST_CREATE_MEMO = 101;

	/**
	 * 点击"推荐"Activity Result
	 */
	public static final int RECOMMEND_REQUEST_OPEN_DETAILS = 100;

	// 切换Fragment
	private MainFragmentPagerAdapter mPagerAdapter;
	private ScrollControlViewPager mPager;
	private RadioGroup mPagesSelectGroup;

	public static final String KEY_IS_NEED_REFESH_DAYS = "com.cyvatix.MainActivity.isRefreshDaysActivity";

	/**
	 * 注册广播,监控是否有新的"推荐"
	 */
	private void initBroadReceiver() {
		// Registered in onStart and unregistered in onStop, so broadcasts sent while the activity
		// is stopped are missed; onResume re-reads the stored flag to catch up.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cyvatix.broadcast_recommend_new_items");
		registerReceiver(updateBroadcastReceiver, filter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// 监控广播,是否有新的推荐列表
		initBroadReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Each onStart registration is undone here, so a start/stop cycle never registers the
		// receiver twice.
		unregisterReceiver(updateBroadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		mPagesSelectGroup = (RadioGroup) findViewById(R.id.main_radio);
		// The radio listener is attached before initViewPager assigns mPager, so no radio may be
		// checked until the pager exists.
		initRadios();
		initViewPager();

		// 启动长时间运行在后台的线程
		try {
			// If starting the shared background thread throws, the existing instance is only
			// flagged to run again; finish clears the same flag.
			LongRunThread.getInstance().start();
		} catch (Exception e) {
			LongRunThread.getInstance().setCanRun(true);
		}
		
		// goToBindWeibo passes 1 here to open the settings page directly; the default 0 keeps the
		// first page.
		int selection = getIntent().getIntExtra(
				"com.cyvatix.main.tab.host", 0);
		// 如果需要跳转,直接跳转到设置页
		if (1 == selection) {
			mPager.setCurrentItem(FRAGMENT_SETTING);
			mPagesSelectGroup.check(getRadioId(FRAGMENT_SETTING));
		} else {
			// 判断是否更换主题后切换
			if (JijiApp.getInstance().isThemeChanged()) {
				mPager.setCurrentItem(FRAGMENT_SETTING);
				mPagesSelectGroup.check(getRadioId(FRAGMENT_SETTING));
				JijiApp.getInstance().setThemeChanged(false);
			}
		}
		
		checkFirstEnterApp();
	}
	
	/**
	 * 判断第一次进入程序
	 */
	private void checkFirstEnterApp() {
		if (JijiApp.getInstance().isFlagFirstOpenApp()) {
			// The first-launch analytics event is sent once, and the app-wide flag is then
			// cleared.
			MobclickAgent.onEvent(this, "104");
			JijiApp.getInstance().setFlagFirstOpenApp(false);
		}
	}

	private void initViewPager() {
		mPager = (ScrollControlViewPager) findViewById(R.id.list_pager);

		// The order of adds fixes the page indices that the FRAGMENT_ constants and getRadioId
		// depend on.
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new DayMemoFragment());
		fragmentList.add(new CalendarFragment());
		fragmentList.add(new RecommendFragment());
		fragmentList.add(new SettingsFragment());

		mPagerAdapter = new MainFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(FRAGMENT_LIST);
		// With four pages, a limit of 3 keeps every page alive, so adapter lookups by index reach
		// fragments that stay attached.
		mPager.setOffscreenPageLimit(3);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:// 正在滑动
					break;
				case ViewPager.SCROLL_STATE_IDLE:// 空闲状态

					break;
				// Checking the radio here also fires mCheckedChangeListener, which sets the same
				// page again and logs its analytics event; reaching page 2 this way clears the
				// new-recommend flag as well.
				case ViewPager.SCROLL_STATE_SETTLING:// 滑动结束
					int currentitem = mPager.getCurrentItem();
					mPagesSelectGroup.check(getRadioId(currentitem));

					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {

			}
		});
		
		mPager.setScrollChecker(new ScrollControlViewPager.ScrollChecker() {
			@Override
			public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
				// The calendar page decides whether it consumes a drag at x, y; if the adapter
				// returns no fragment, false is returned.
				CalendarFragment calendarFragment = (CalendarFragment) mPagerAdapter.getItem(FRAGMENT_CALENDAR);
				return calendarFragment != null ? calendarFragment.canOverideParentScroll(mPager, x, y) : false;
			}
		});
	}

	/**
	 * 根据选择,跳转界面
	 * 
	 * @param currentItemId
	 * @return
	 */
	private int getRadioId(int currentItemId) {
		// Any index outside 0 to 3 falls through to the first radio.
		int resId = R.id.radio_button0;
		switch (currentItemId) {
		case FRAGMENT_LIST:
			resId = R.id.radio_button0;
			break;
		case FRAGMENT_CALENDAR:
			resId = R.id.radio_button1;
			break;
		case FRAGMENT_SHARE:
			resId = R.id.radio_button2;
			break;
		case FRAGMENT_SETTING:
			resId = R.id.radio_button3;
			break;
		}
		return resId;
	}

	/**
	 * 初始化 RadioButton
	 */
	private void initRadios() {
		mPagesSelectGroup.setOnCheckedChangeListener(mCheckedChangeListener);
	}

	private android.widget.RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each branch moves the pager with a smooth scroll and logs an analytics event; the
			// ids compared must be the ones getRadioId returns.
			if (checkedId == R.id.radio_button0) {
				mPager.setCurrentItem(FRAGMENT_LIST, true);
				// 友盟统计
				MobclickAgent.onEvent(MainActivity.this, "107");
			} else if (checkedId == R.id.radio_button1) {
				mPager.setCurrentItem(FRAGMENT_CALENDAR, true);
				// 友盟统计
				MobclickAgent.onEvent(MainActivity.this, "108");
			} else if (checkedId == R.id.radio_button2) {
				mPager.setCurrentItem(FRAGMENT_SHARE, true);
				// 切换回原有图标
				Setting.setNewRecommend(false);
				switchRecommendMenu(false);
				// 友盟统计
				MobclickAgent.onEvent(MainActivity.this, "113");
			} else if (checkedId == R.id.radio_button3) {
				mPager.setCurrentItem(FRAGMENT_SETTING, true);
				// 友盟统计
				MobclickAgent.onEvent(MainActivity.this, "110");
			}
		}
	};

	/**
	 * 结束这个Activity
	 */
	@Override
	public void finish() {
		super.finish();
		try {
			// Clears the run flag of the shared background thread; any exception is ignored so
			// that finishing still succeeds.
			LongRunThread.getInstance().setCanRun(false);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resyncs the icon with the stored flag, since the receiver was unregistered while the
		// activity was stopped.
		switchRecommendMenu(Setting.isNewRecommend());
	}

	/**
	 * 切换"推荐"的颜色样式
	 * 
	 * @param isNewRecommend
	 */
	public void switchRecommendMenu(boolean isNewRecommend) {
		// The icon is drawn below the radio text; any theme other than default or black gets the
		// pink set. For example, a black theme with a new recommendation uses
		// black_icon_menu_new_recommend.
		RadioButton rButton = (RadioButton) mPagesSelectGroup
				.findViewById(R.id.radio_button2);

		if (isNewRecommend) {// 有新推荐--> 切换图标
			int theme = ThemeUtils.getsTheme();
			if (theme == ThemeUtils.DEFAULT_THEME) {
				rButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.icon_menu_new_recommend);
			} else if (theme == ThemeUtils.THEME_BLACK){
				rButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.black_icon_menu_new_recommend);
			} else {
				rButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.pink_icon_menu_new_recommend);
			}
		} else {// 没有新推荐--> 切换回原有图标
			int theme = ThemeUtils.getsTheme();
			if (theme == ThemeUtils.DEFAULT_THEME) {
				rButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.icon_menu_recommend);
			} else if (theme == ThemeUtils.THEME_BLACK){
				rButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.black_icon_menu_recommend);
			} else {
				rButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						R.drawable.pink_icon_menu_recommend);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The third argument orders items: new memo, then settings, then exit.
		menu.add(Menu.NONE, JIJI_NEW_MEMO, 0, R.string.str_add_memo);
		menu.add(Menu.NONE, JIJI_SETTING, 1, R.string.str_setting);
		menu.add(Menu.NONE, JIJI_EXIT, 2, R.string.str_exit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case JIJI_NEW_MEMO:// 显示新建文字记录界面
		{
			Intent intent = new Intent(MainActivity.this,
					CreateMemosActivity.class);
			startActivity(intent);
			break;
		}
		case JIJI_SETTING: {
			mPager.setCurrentItem(FRAGMENT_SETTING, true);
			break;
		}
		case JIJI_EXIT: {
			// Exit from the menu finishes at once, with no confirmation; the back key asks first.
			finish();
			break;
		}
		}
		return true;
	}

	/**
	 * Managed dialogs are built here once per id when showDialog is first called for it; ids not
	 * handled here go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SETTING_DIALOG_CLEAR_SINA_CONFIRM:// 新浪解除授权
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.weibo_clear_auth_confirm)
					.setPositiveButton(R.string.str_verify,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clears the stored Sina token, then asks the settings page to
									// redraw its bind state.
									Setting.clearSinaWeiboAccessToken();
									((SettingsFragment) mPagerAdapter
											.getItem(FRAGMENT_SETTING)).refreshUi();
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case SETTING_DIALOG_CLEAR_TENCENT_CONFIRM:// 腾讯解除授权
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.weibo_clear_auth_confirm)
					.setPositiveButton(R.string.str_verify,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Same flow as the Sina case, for the Tencent token.
									Setting.clearTencWeiboAccessToken();
									((SettingsFragment) mPagerAdapter
											.getItem(FRAGMENT_SETTING)).refreshUi();
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case SETTING_DIALOG_CHECK_UPDATE:
			// 升级对话框
			ProgressDialog progressDialog = new ProgressDialog(this);
			// An indeterminate spinner that the user can cancel.
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.check_new_update));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);

			break;
		case DIALOG_EXIT_CONFIRM:
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.str_system_exit)
					.setPositiveButton(R.string.str_verify,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming exit sends the user to the launcher rather than
									// only closing this screen.
									goAndroidHome();
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * 点击返回键,询问是否要退出.
	 */
	@Override
	public void onBackPressed() {
		// 回退到主页,询问是否退出.
		showDialog(DIALOG_EXIT_CONFIRM);
	}

	/**
	 * 回退到Android设备的主页面
	 */
	private void goAndroidHome() {
		// Launches the home screen in a new task, marks the app as minimised, then finishes, which
		// also clears the background thread's run flag.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Setting.setBackToMinimal(true);
		startActivity(i);
		finish();
	}

	/**
	 * 将其他Activity返回的结果转交给对应的Fragment
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every settings request code goes to the settings page, and the recommend details code
		// goes to the recommend page; REQUEST_CREATE_MEMO and unknown codes are dropped.
		// SinaWeibo.REQUEST_AUTHORIZE must differ from every other case label here.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SETTING_CLEAR_PASSWORD:
		case SETTING_REQUEST_FOR_TENCENT_OAUTH:
		case SinaWeibo.REQUEST_AUTHORIZE:
		case SETTING_REQUEST_FOR_ASYNC_LOGIN:
		case SETTING_REQUEST_FOR_ASYNC_USER:
			if (mPagerAdapter != null) {
				BaseFragment baseFragment = (BaseFragment) mPagerAdapter
						.getItem(FRAGMENT_SETTING);
				if (baseFragment != null) {
					baseFragment.processActivityResult(requestCode, resultCode,
							data);
				}
			}
			break;
		case RECOMMEND_REQUEST_OPEN_DETAILS:
			if (mPagerAdapter != null) {
				BaseFragment baseFragment = (BaseFragment) mPagerAdapter
						.getItem(FRAGMENT_SHARE);
				if (baseFragment != null) {
					baseFragment.processActivityResult(requestCode, resultCode,
							data);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceiveBroadcastHandler(Context context, Intent intent) {
		// Only the message status action is handled: it refreshes the user message area on the
		// settings page and has the recommend page check for messages.
		if (intent != null
				&& intent.getAction().equals(
						"common_status_broadcast_MESAGE")) {
			// 同步组件内容
			((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING)).refreshUserMessageUi();
			// 判断新消息
			((RecommendFragment) mPagerAdapter.getItem(FRAGMENT_SHARE)).checkMessage();
			
		}
	}
	
	@Override
	public void processWhenReceiveAsyncBroadcast(boolean isStart, boolean isFailed) {
		// Runs only when a sync finishes, failed or not: settings reloads user info, the memo list
		// refreshes, and the calendar reloads by calling its onStart directly.
		if (!isStart) {
			// 同步组件内容
			((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING)).refreshUserInfo();
			((DayMemoFragment) mPagerAdapter.getItem(FRAGMENT_LIST)).refreshFragment();
			((CalendarFragment) mPagerAdapter.getItem(FRAGMENT_CALENDAR)).onStart();
		}
	}

	// 响应 设置页的点击事件
	public void startPasswordActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startPasswordActivity(view);
	}
	
	/**
	 * Click handlers in this group take a View and forward it to the settings page, which owns the
	 * work.
	 */
	public void startBackupActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startBackupActivity(view);
	}
	
	public void startExportActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING)).startExportActivity(view);
	}

	public void startSuggestionActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startSuggestionActivity(view);
	}

	public void startUpdateActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startUpdateActivity(view);
	}

	public void startSinaActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startSinaActivity(view);
	}

	public void startTencActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startTencActivity(view);
	}

	public void startAboutActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startAboutActivity(view);
	}

	public void startAsyncUserActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startAsyncUserActivity(view);
	}

	public void startMessageActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startMessageActivity(view);
	}

	public void startExitActivity(View view) {
		((SettingsFragment) mPagerAdapter.getItem(FRAGMENT_SETTING))
				.startExitActivity(view);
	}
	
	/**
	 * 修改今日的记录
	 * @param v
	 */
	public void createTodayMemo(View v) {
		// Opens the memo editor in create mode; its result code 101 is not routed to any fragment
		// by onActivityResult.
		Intent intent = new Intent(this, CreateMemosActivity.class);
		intent.putExtra("com.cyvatix.CreateMemoActivity.mode",
				MemosFactoryActivity.MODE_CREATE);
		startActivityForResult(intent, REQUEST_CREATE_MEMO);
	}
	
	// 响应 编辑新memo点击事件
	public void createNewMemo(View view) {
		((CalendarFragment) mPagerAdapter.getItem(FRAGMENT_CALENDAR)).createNewMemo(view);
		
	}
	
	// 响应 编辑新memo点击事件
	public void createNewMemoCamera(View view) {
		((CalendarFragment) mPagerAdapter.getItem(FRAGMENT_CALENDAR)).createNewMemoCamera(view);
	}

	// 响应 编辑新memo点击事件
	public void goDetailPage(View view) {
		((CalendarFragment) mPagerAdapter.getItem(FRAGMENT_CALENDAR)).goDetailPage(view);
	}

	// 旧 Tab 页保存日记后的提示: 第一次保存时提示一次
	public static void colorMemo(Boolean isFirstSave) {
		// Shows the first-save prompt and clears the stored prompt flag, so the toast depends on
		// the caller passing true.
		if (isFirstSave) {
			ToastUtil.showMessage(JijiApp.getContext(), R.string.memo_first_save_prompt);
			Setting.setFirstSaveMemoPrompt(false);
		}
	}

	// 旧 Tab 页去绑定微博: 打开设置页
	public static void goToBindWeibo(Context context) {
		// Extra value 1 makes onCreate open the settings page.
		context.startActivity(new Intent(context, MainActivity.class).putExtra("com.cyvatix.main.tab.host", 1));
	}
}
