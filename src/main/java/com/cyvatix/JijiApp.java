/*
 * Application class that also works as a process-wide holder: the constructor stores a static
 * instance that backs getContext and getInstance, and several fields pass data between screens.
 * onCreate sets up screen density, records the open time, registers push for a cached valid user
 * when allowed, and creates the message handler. Other methods start the sync and update services
 * with package-scoped intents and schedule or cancel a repeating notification alarm. They also log
 * in to and out of sync by updating cached user settings and the database.
 */
package com.cyvatix;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.db.Tag;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.backup.BackupApiVDisk;
import com.cyvatix.modules.message.MessageHandler;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.services.AsyncService;
import com.cyvatix.services.CheckUpdateService;
import com.cyvatix.threads.MessageBindServerThread;
import com.cyvatix.threads.WeiboAttentionThread;
import com.cyvatix.utils.MiPushUtils;
import com.cyvatix.utils.SystemUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class JijiApp extends Application {

	private BackupApiVDisk backupApiVDisk;
	public static final int ALARM_AUTO_NOTIFICATION = 100;
	/**
	 * One minute in milliseconds, 1 × 1000 × 60 = 60000, used as both the first delay and the
	 * repeat interval.
	 */
	public static final int ALARM_AUTO_NOTIFICATION_INTERVAL = 1 * 1000 * 60;
	/**
	 * Assigned in the constructor, so once the platform creates the application this points at it.
	 */
	private static JijiApp instance;

	/**
	 * Flag only stored here; callers set and read it through the accessors below.
	 */
	private boolean isDoingAsynced = false;

	private Vector<RecommendNotes> mRecommendNotesVector;

	private List<At> mAtsListForCreateMemo;
	private List<Tag> mAtsListForCreateMemoResult;

	private boolean flagFirstOpenApp;

	/**
	 * Static, so one value is shared by all callers.
	 */
	private static boolean mIsOpenFromWidget = false;

	private boolean isThemeChanged = false;

	private MessageHandler mMessageHandler = null;

	public static Context getContext() {
		return instance;
	}

	/**
	 * Returns the object the constructor stored; if none exists yet a new one is built, and its
	 * constructor stores itself.
	 */
	public static JijiApp getInstance() {
		if (instance == null) {
			instance = new JijiApp();
		}
		return instance;
	}

	public JijiApp() {
		instance = this;
	}

	public Vector<RecommendNotes> getRecommendNotesVector() {
		return mRecommendNotesVector;
	}

	public void setRecommendNotesVector(Vector<RecommendNotes> recommendNotesVector) {
		mRecommendNotesVector = recommendNotesVector;
	}

	public List<At> getAtsListForCreateMemo() {
		return mAtsListForCreateMemo;
	}

	public void setAtsListForCreateMemo(List<At> atsListForCreateMemo) {
		mAtsListForCreateMemo = atsListForCreateMemo;
	}

	public List<Tag> getAtsListForCreateMemoResult() {
		return mAtsListForCreateMemoResult;
	}

	public void setAtsListForCreateMemoResult(List<Tag> atsListForCreateMemoResult) {
		mAtsListForCreateMemoResult = atsListForCreateMemoResult;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// getContext already works here because the constructor set instance before onCreate runs.
		SystemUtils.initDensity(JijiApp.getContext());
		Setting.setLastOpenAppTime(Calendar.getInstance().getTimeInMillis());

		/* 初始化小米推送 */
		if (MiPushUtils.shouldInitPushService() && Setting.getAsyncUserCache().isCachedValidate()) {
			MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		}

		// Created here with the application context; getMessageHandler creates it lazily if it is
		// still null.
		if (mMessageHandler == null) {
			mMessageHandler = new MessageHandler(this.getApplicationContext());
		}
	}

	/**
	 * Synchronized so two callers cannot both see null and create two clients; later calls update
	 * the existing client's details instead of replacing it.
	 */
	public synchronized void setBackupApiVDisk(String account, String password, String appName) {
		if (instance.backupApiVDisk == null) {
			instance.backupApiVDisk = new BackupApiVDisk(account, password, appName);
		} else {
			instance.backupApiVDisk.updateBaseDetails(account, password, appName);
		}
	}

	public BackupApiVDisk getBackupApiVDisk() {
		return instance.backupApiVDisk;
	}

	public static boolean isOpenFromWidget() {
		return mIsOpenFromWidget;
	}

	public static void setOpenFromWidget(boolean isOpenFromWidget) {
		mIsOpenFromWidget = isOpenFromWidget;
	}

	public void doWeiboAttention(boolean isAttentionSina, boolean isAttentionTenc) {
		WeiboAttentionThread thread = new WeiboAttentionThread(isAttentionSina, isAttentionTenc);
		thread.start();
	}

	public void registerAutoNotificationSystemCronTab() {
		AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), AutoNotificationBroadcastReceiver.class);
		// Request code 0 and no flags give a PendingIntent matching the same broadcast on every
		// call, which lets cancel remove an alarm set earlier.
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		// The setting picks scheduling or cancelling, so calling this again after the setting
		// changes applies the new choice.
		boolean enable = (Setting.isNeedShowAutoNotification());
		if (enable && (sender != null)) {
			Calendar current = Calendar.getInstance();
			// First fires one interval from now, then repeats every interval, waking the device.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, current.getTimeInMillis()
					+ ALARM_AUTO_NOTIFICATION_INTERVAL, ALARM_AUTO_NOTIFICATION_INTERVAL, sender);
		} else if (sender != null) {
			alarmManager.cancel(sender);
		}
	}

	public void sendAvatarCompleteBroadcast(boolean result) {
		Intent intent = new Intent();
		// Receivers listen on this action and read the result from an extra with the same name.
		intent.setAction("async_avatar_broadcast");
		intent.putExtra("async_avatar_broadcast", result);
		sendBroadcast(intent);
	}

	public void close() {
	}

	public void startAsync() {
		startAsyncService();
	}

	/**
	 * Previous sync-user info is cleared before the new user is cached, and then the email is
	 * saved and offline data is assigned to that user.
	 */
	public void doAsyncLogin(AsyncUser asyncUser) {
		JijiSession.getInstance().setHasUpdatedMemo(true);
		// 1 set async user info
		Setting.clearLastAsyncUser();
		Setting.setAsyncUserCache(asyncUser);

		asyncUser.saveUserEmailToDb();

		// UUIDs are generated for older rows before offline data is tied to the user's email.
		DatabaseHelper.getInstance(this).generateUUidForHistoryData();
		DatabaseHelper.getInstance(this).updateOfflineDataToUser(asyncUser.getEmail());
		// 檢查wifi是否打開
		if (AsyncDbHelper.getInstance().hasSetUserWifiSettingForAsync(asyncUser.getEmail())) {
			startAsyncService();
		}

		// Registered here with no condition, unlike the check in onCreate.
		MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
	}

	public void doAsyncLogout() {
		// Clears the sync service's static run flag first, then keeps the current user as the last
		// user before clearing it.
		AsyncService.runFlag = false;
		AsyncUser asyncUser = Setting.getAsyncUserCache();
		Setting.setLastAsyncUserCache(asyncUser);
		// The thread is given the outgoing user, an empty string and 1 before the cache is
		// cleared, so it still has that user.
		MessageBindServerThread thread = new MessageBindServerThread(asyncUser, "", 1);
		thread.start();
		Setting.clearAsyncUser();
		JijiSession.getInstance().setHasUpdatedMemo(true);
	}

	public boolean isDoingAsynced() {
		return isDoingAsynced;
	}

	public void setDoingAsynced(boolean isDoingAsynced) {
		this.isDoingAsynced = isDoingAsynced;
	}

	/**
	 * Sets the run flag before starting so the service sees it as true; the operation extra
	 * requests a sync pass.
	 */
	private void startAsyncService() {
		AsyncService.runFlag = true;
		Intent startServiceIntent = new Intent(AsyncService.ASYNC_SERVICE_ACTION);
		// A service intent must name its package.
		startServiceIntent.setPackage(getPackageName());
		Bundle bundle = new Bundle();
		bundle.putString("operation", AsyncService.ASYNC_SERVICE_OPT_ASYNC);
		startServiceIntent.putExtras(bundle);
		startService(startServiceIntent);
	}

	public boolean isFlagFirstOpenApp() {
		return flagFirstOpenApp;
	}

	public void setFlagFirstOpenApp(boolean flagFirstOpenApp) {
		this.flagFirstOpenApp = flagFirstOpenApp;
	}

	public void startUpdateService() {
		// The update check starts only when isNewRecommend is false.
		if (!Setting.isNewRecommend()) {
			Intent startServiceIntent = new Intent(CheckUpdateService.ASYNC_ACTION);
			startServiceIntent.setPackage(getPackageName());
			Bundle bundle = new Bundle();
			bundle.putString("operation", "operation_update");
			startServiceIntent.putExtras(bundle);
			startService(startServiceIntent);
		}
	}

	public boolean isThemeChanged() {
		return isThemeChanged;
	}

	public void setThemeChanged(boolean isThemeChanged) {
		this.isThemeChanged = isThemeChanged;
	}

	public static boolean isRawApp() {
		// True only when the package name is exactly "com.cyvatix".
		return JijiApp.getInstance().getPackageName().equals("com.cyvatix") ? true : false;
	}

	/**
	 * Creates the handler with this object if onCreate has not done so yet.
	 */
	public MessageHandler getMessageHandler() {
		if (mMessageHandler == null) {
			mMessageHandler = new MessageHandler(this);
		}
		return mMessageHandler;
	}

	public void sendMessageReceived() {
		Intent intent = new Intent();
		intent.setAction("common_status_broadcast_MESAGE");
		// Sent through the static context, which is this application.
		JijiApp.getContext().sendBroadcast(intent);
	}
}
