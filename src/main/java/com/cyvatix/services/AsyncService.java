/*
 * Runs background synchronization as an IntentService. An intent whose operation extra equals
 * ASYNC_SERVICE_OPT_ASYNC hands the work to AsyncEventsProcesser on the worker thread. This
 * happens only while the shared runFlag is set, the cached AsyncUser validates and the
 * operation_desc network check passes. Failures surface as toasts and an analytics error report.
 * showNotification builds an ongoing notification once and moves the service to the foreground,
 * and refreshNotification redraws its count text. onDestroy removes the notification and clears
 * both the app's syncing flag and runFlag.
 */
package com.cyvatix.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.SplashActivity;
import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncEventsProcesser;
import com.cyvatix.modules.async.AsyncException;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class AsyncService extends IntentService {
	private static final String TAG = "AsyncService";
	// operations
	public static final String ASYNC_SERVICE_OPT = "operation";
	/**
	 * Built from the application context's package name during class initialization, so JijiApp's
	 * context has to be available before this class is first loaded.
	 */
	public static final String ASYNC_SERVICE_OPT_ASYNC = JijiApp.getContext().getPackageName()
			+ ".net.async.service.ASYNC_SERVICE_OPT_ASYNC";

	// action for intentServiec
	public static final String ASYNC_SERVICE_ACTION = JijiApp.getContext().getPackageName() + ".intentservice.async";

	// notification id
	public static final int SERVICE_ID = 4096;

	// operation desc
	public static final String ASYNC_SERVICE_OPT_DESC = "operation_desc";

	private NotificationManager notificationManager;
	private Notification notification;

	/**
	 * Static, so it is shared by every instance in the process. Once onDestroy clears it,
	 * onHandleIntent skips async work until something sets it back to true.
	 */
	public static boolean runFlag = true;

	public AsyncService() {
		super(TAG);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The START_REDELIVER_INTENT return makes the system hand the last intent to the new
		// instance, so onHandleIntent sees the same extras again.
		super.onStartCommand(intent, flags, startId);
		// 服务被终止，并不保证会立刻被重启。即使重启了，也是一个全新的服务实例
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// notificationManager is only set by showNotification, so the foreground state and
		// notification are torn down only if one was shown.
		if (notificationManager != null) {
			stopForeground(true);
			notificationManager.cancel(SERVICE_ID);
		}
		super.onDestroy();
		JijiApp.getInstance().setDoingAsynced(false);
		runFlag = false;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public String getSystemTime() {
		Time t = new Time();
		t.setToNow(); // 取得系统时间
		return t.toString();
	}

	@SuppressWarnings("deprecation")
	public void showNotification(AsyncUser asyncUser) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		if (notification == null) {
			// The notification and its RemoteViews are built once per service instance. Later
			// calls only replace contentIntent and re-enter the foreground with the same object.
			notification = new Notification(ThemeUtils.getAppIcon(), getString(getNotificationMessage()),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentView = new RemoteViews(getPackageName(), R.layout.async_notification);
			int[] nums = DatabaseHelper.getInstance(JijiApp.getContext()).getAsyncDataNum(asyncUser.getEmail());
			notification.contentView.setTextViewText(R.id.async_notification_content,
					getString(R.string.async_userinfo_status, String.valueOf(nums[0])));
			notification.contentView.setImageViewResource(R.id.async_notification_icon, ThemeUtils.getAppIcon());
		}
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.setComponent(new ComponentName(getPackageName(), getPackageName() + ".SplashActivity"));
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
		notification.contentIntent = contentIntent;
		// Uses SERVICE_ID, the same id that onDestroy cancels.
		startForeground(SERVICE_ID, notification);
	}

	@SuppressWarnings("deprecation")
	public void refreshNotification(AsyncUser asyncUser) {
		// Does nothing until showNotification has created the notification. Otherwise it rebuilds
		// the RemoteViews from scratch so the count text shows the current database value.
		if (notification != null && notification.contentView != null) {
			notification.contentView = new RemoteViews(getPackageName(), R.layout.async_notification);
			int[] nums = DatabaseHelper.getInstance(JijiApp.getContext()).getAsyncDataNum(asyncUser.getEmail());
			notification.contentView.setImageViewResource(R.id.async_notification_icon, ThemeUtils.getAppIcon());
			notification.contentView.setTextViewText(R.id.async_notification_content,
					getString(R.string.async_userinfo_status, String.valueOf(nums[0])));
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.setComponent(new ComponentName(getPackageName(), getPackageName() + ".SplashActivity"));
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
			notification.contentIntent = contentIntent;
			startForeground(SERVICE_ID, notification);
		}
	}

	protected Class<?> getIntentForLatestInfo() {
		return SplashActivity.class;
	}

	protected int getNotificationMessage() {
		return R.string.async_app_name;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Callers must supply extras with an ASYNC_SERVICE_OPT string; without them getString or
		// equals throws NullPointerException.
		Bundle aBundle = intent.getExtras();
		String operation = aBundle.getString(ASYNC_SERVICE_OPT);
		if (operation.equals(ASYNC_SERVICE_OPT_ASYNC) && runFlag) {
			AsyncUser asyncUser = Setting.getAsyncUserCache();
			if (asyncUser.isCachedValidate()) {
				AsyncEventsProcesser asyncEventsProcesser = new AsyncEventsProcesser(this,
						DatabaseHelper.getInstance(this));
				try {
					// A missing extra reads as -1. An operationDesc of 0, or of 1 while the
					// Wi-Fi-only setting is on, matches none of the branches below, so no sync
					// runs.
					int operationDesc = aBundle.getInt(ASYNC_SERVICE_OPT_DESC, -1);
					boolean isWifiSetting = AsyncDbHelper.getInstance().getUserWifiSettingForAsync(asyncUser.getEmail());
					// -1 is the default start; Wi-Fi (desc > 1) always fits, mobile only without the Wi-Fi-only setting
					if (operationDesc == -1 || operationDesc > 1
							|| (operationDesc == 1 && !isWifiSetting)) {
						asyncEventsProcesser.runAsync();
					}
				} catch (InterruptedException e) {
					// An interrupt ends the processor quietly, with no toast or report.
					Log.d(TAG, "Async processor end by InterruptedException.");
				} catch (AsyncException e) {
					// Types 1, 2 and 5 get their own toast messages and any other type shows the
					// generic one. Every AsyncException is also reported to analytics.
					int etype = e.getExceptionType();
					if (etype == 1) {
						ToastUtil.showMessage(this, R.string.async_check_sdcard_not_available);
					} else if (etype == 2) {
						ToastUtil.showMessage(this, R.string.async_check_network_not_available);
					} else if (etype == 5) {
						ToastUtil.showMessage(this, R.string.async_check_auth_not_available);
					} else {
						ToastUtil.showMessage(this, R.string.async_check_unknown);
					}
					MobclickAgent.reportError(this, e.getMessage());
				}
			}
		}
	}
}
