/*
 * Base for backup services that keep an ongoing progress notification and a background keep task
 * alive while a transfer runs. onCreate starts the keep task and sets up the notification at 0%,
 * but only when the static isRunning flag is clear. showNotification updates the progress bar and
 * broadcasts a progress event whenever the percentage changes. onDestroy sends a final broadcast,
 * cancels the keep task and clears isRunning. Subclasses supply the target activity and the
 * message through the abstract hooks.
 */
package com.cyvatix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.others.Setting;
import com.cyvatix.tasks.BackupVDiskKeepTask;

public abstract class BackupBaseService extends OrmLiteBaseService<DatabaseHelper> {
	public static final int BYTES_BUFFER_SIZE = 32768;
	/**
	 * Static, so one flag guards start-up for the whole process; onDestroy resets it.
	 */
	public static boolean isRunning = false;
	public static final int SERVICE_ID = 1052932;

	private NotificationManager notificationManager;
	private Notification notification;

	private BackupVDiskKeepTask keepTask;

	public class BackupBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		BackupBaseService getService() {
			return BackupBaseService.this;
		}
	}

	private final IBinder binder = new BackupBinder();
	/**
	 * Starts at 0, so the first showNotification("0%", 0) from onCreate only builds the
	 * notification. The first notify happens once progress moves past 0.
	 */
	private int lastProgress = 0;

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!isRunning) {
			isRunning = true;
			Setting.setVdiskProcess("0");
			showNotification("0%", 0);
			keepTask = new BackupVDiskKeepTask();
			// The keep task loops until cancelled, so it must not hold the serial executor that
			// the upload or download task waits on.
			keepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky: the system recreates the service after it is killed, without redelivering the
		// intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Broadcasts one last progress event before teardown.
		sendMessage();
		super.onDestroy();
		if (keepTask != null && !keepTask.isCancelled()) {
			// cancel(true) interrupts the keep task's thread if it is running.
			keepTask.cancel(true);
		}
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected RemoteViews getProgressView(int currentNumFile, int totalNumFiles, int currentReceivedBytes,
			int totalNumBytes) {
		return null;
	};

	protected abstract Class<?> getIntentForLatestInfo();

	protected abstract int getNotificationFlag();

	protected abstract int getNotificationIcon();

	protected abstract int getNotificationMessage();

	protected void initNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		if (notification == null) {
			notification = new Notification(R.drawable.icon_refresh_logo, getString(getNotificationMessage()),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentView = new RemoteViews(getPackageName(), R.layout.backup_notification);
			notification.contentView.setTextViewText(R.id.backup_status, "0%");
			notification.contentView.setProgressBar(R.id.process_bar, 100, 0, false);
		}
		// Rebuilt on every call, so it always targets the activity that getIntentForLatestInfo
		// currently returns.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, getIntentForLatestInfo()),
				PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
	}

	public void showNotification(String message, int progress) {
		if (notification == null) {
			initNotification();
		}
		// Updates are skipped while the percentage is unchanged, which also drops a new message
		// sent with the same progress value.
		if (progress != lastProgress) {
			notification.contentView.setProgressBar(R.id.process_bar, 100, progress, false);
			notification.contentView.setTextViewText(R.id.backup_status, message);
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notificationManager.notify(SERVICE_ID, notification);
			lastProgress = progress;
			sendMessage();
		}

	}

	private void sendMessage() {
		Intent intent = new Intent();
		intent.putExtra("5jiji_vdisk_task_broadcast", "5jiji_vdisk_task_process");
		intent.setAction("5jiji_vdisk_task_broadcast");
		sendBroadcast(intent);
	}

	/**
	 * Uses the same action and extra key as sendMessage; receivers tell the two apart by the
	 * extra's value.
	 */
	public void sendErrorMessage() {
		Intent intent = new Intent();
		intent.putExtra("5jiji_vdisk_task_broadcast", "5jiji_vdisk_task_process_error");
		intent.setAction("5jiji_vdisk_task_broadcast");
		sendBroadcast(intent);
	}

	public void shutDown() {
		// Relies on initNotification having set notificationManager, which happens when onCreate
		// shows the first notification.
		notificationManager.cancel(SERVICE_ID);
		stopSelf();
	}
}
