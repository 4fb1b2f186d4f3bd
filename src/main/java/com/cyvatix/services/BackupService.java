/*
 * Runs a backup transfer as a BackupBaseService, choosing an upload or a download task from the
 * task type saved in Setting. The base class's notification set-up calls getNotificationMessage,
 * which is where taskType is read, so super.onCreate must run before taskType is tested. shutDown
 * and onDestroy set the quit flag on each task that was started.
 */
package com.cyvatix.services;

import android.os.AsyncTask;

import com.cyvatix.BackupActivity;
import com.cyvatix.R;
import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.others.Setting;
import com.cyvatix.tasks.BackupVDiskDownLoadTask;
import com.cyvatix.tasks.BackupVDiskUploadTask;

import java.util.List;

public class BackupService extends BackupBaseService {
	private String taskType;

	private AsyncTask<Void, Void, Boolean> workDownLoadTask;
	private AsyncTask<Void, Integer, Void> workUploadTask;

	@Override
	protected Class<?> getIntentForLatestInfo() {
		return BackupActivity.class;
	}

	@Override
	protected int getNotificationFlag() {
		return 0;
	}

	@Override
	protected int getNotificationIcon() {
		return 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Any value other than "upload", including "download", starts a download task.
		if (taskType.equals("upload")) {
			getHelper().readyToUpload();
			List<Backup_images> backup_images = getHelper().getBackupImages();
			// execute() uses AsyncTask's serial executor, which is why the base class runs its
			// keep task on the thread pool.
			workUploadTask = new BackupVDiskUploadTask(this, backup_images, getHelper()).execute();
		} else {
			workDownLoadTask = new BackupVDiskDownLoadTask(this, null, false, getHelper()).execute();
		}
	}

	@Override
	public void onDestroy() {
		if (workUploadTask != null) {
			((BackupVDiskUploadTask) workUploadTask).setQuitSingle(true);
		}
		if (workDownLoadTask != null) {
			((BackupVDiskDownLoadTask) workDownLoadTask).setQuitSingle(true);
		}
		super.onDestroy();
	}

	private void initCurrentTask() {
		taskType = Setting.getVdiskTask();
	}

	@Override
	public void shutDown() {
		if (workUploadTask != null) {
			((BackupVDiskUploadTask) workUploadTask).setQuitSingle(true);
			workUploadTask.cancel(true);
		}
		if (workDownLoadTask != null) {
			((BackupVDiskDownLoadTask) workDownLoadTask).setQuitSingle(true);
			workDownLoadTask.cancel(true);
		}
		super.shutDown();
		stopSelf();
	}

	/**
	 * Acts only when an error occurred: it broadcasts the error event, then stops the service.
	 */
	public void showErrorMessage(boolean isErrorHappened) {
		if (isErrorHappened) {
			sendErrorMessage();
			shutDown();
		}
	}

	@Override
	protected int getNotificationMessage() {
		initCurrentTask();
		// Unknown task names fall back to the normal tip; for example, "paused" maps to
		// backup_download_stop_tip.
		return taskType.equals("upload") ? R.string.backup_upload_tip : taskType
				.equals("download") ? R.string.backup_download_tip : taskType
				.equals("finished") ? R.string.backup_download_finish_tip : taskType
				.equals("paused") ? R.string.backup_download_stop_tip : R.string.backup_download_normal_tip;
	}
}
