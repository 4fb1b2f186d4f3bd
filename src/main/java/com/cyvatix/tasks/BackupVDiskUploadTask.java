/*
 * Uploads photo and thumbnail backups through the VDisk backup API on an AsyncTask, in one of two
 * modes chosen by the constructor. In single mode it uploads one backup file into /jijibackup/temp
 * and reports the outcome to a BackupActivity. In total mode it first lists what already exists
 * under /jijibackup/photo and /jijibackup/thumb. It then uploads each missing Backup_images entry
 * and marks it "upload" in the database, and finally moves the named meta file from the temp
 * directory into /jijibackup/meta. Remote steps map the server's err_code to small status codes,
 * are retried up to 20 times, and record a failure in mFailedFlag, which onProgressUpdate and
 * onPostExecute turn into the stored task state and BackupService calls.
 */
package com.cyvatix.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.cyvatix.BackupActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.backup.BackupDir;
import com.cyvatix.models.backup.BackupMeta;
import com.cyvatix.models.backup.BackupPhoto;
import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.backup.BackupApiVDisk;
import com.cyvatix.modules.backup.PostFile;
import com.cyvatix.services.BackupService;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupVDiskUploadTask extends AsyncTask<Void, Integer, Void> {

	public static final String LOG_TAG = "BackupVDiskUploadTask";
	/**
	 * Page size sent with every getList request; pageIndex stays 1 in the code here, so each
	 * listing reads one page of at most 1020 entries.
	 */
	private static final int PAGE_SIZE = 1020;
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_META = 1;
	public static final int TYPE_THUMB = 2;
	private int pageIndex = 1;
	
	private Context context;
	private List<Backup_images> backup_images;
	private boolean isTotal;
	/**
	 * Set from another thread through setQuitSingle and polled by the background loops between
	 * steps; volatile so those loops see the change.
	 */
	private volatile boolean mQuitFlag;
	/**
	 * Set by any background step that gives up; once true, doInBackground returns at its next
	 * check, and onProgressUpdate and onPostExecute record the task as failed.
	 */
	private boolean mFailedFlag;
	
	/**
	 * Subdirectories found by a getList call with isDir true; getTotalList fills it for the photo
	 * root, walks it, then clears it before doing the same for the thumb root.
	 */
	private List<BackupDir> backupPhotoParentDir;
	private List<BackupPhoto> backupPhotos;
	/**
	 * Titles of the remote photos and thumbnails found by getTotalList, consulted by
	 * checkFileOnList before each upload; stays null if getTotalList returns early.
	 */
	private List<String> backupPhotosUq;
	private String fileName;
	/**
	 * Name of the meta file that moveMetaByDir looks for in the temp directory, read from Setting
	 * in total mode.
	 */
	private String mMetaNameString;
	/**
	 * Directory id written by createDirectory on success; moveMetaByDir reads it only after that
	 * call returned 0.
	 */
	private String createMetaId;

	private DatabaseHelper databaseHelper;
	/**
	 * Outcome of the single-mode upload, passed inverted to feedBackBeforeService.
	 */
	private boolean metaFailedFlag;

	/**
	 * Single-file mode: only the isTotal false branch runs, and it uses neither backup_images nor
	 * databaseHelper, so they stay null; context must be a BackupActivity for onPostExecute's
	 * cast.
	 */
	public BackupVDiskUploadTask(Context context, String fileName, int type) {
		this.context = context;
		this.fileName = fileName;
		this.isTotal = false;
		mFailedFlag = false;
	}

	/**
	 * Total mode: context must be a BackupService, because progress, errors and shutdown are sent
	 * to it by cast.
	 */
	public BackupVDiskUploadTask(Context mContext,
			List<Backup_images> backup_images, DatabaseHelper databaseHelper) {
		context = mContext;
		this.backup_images = backup_images;
		this.isTotal = true;
		this.databaseHelper = databaseHelper;
		mFailedFlag = false;
		mMetaNameString = Setting.getVdiskTaskFile() != null ? Setting
				.getVdiskTaskFile() : null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		BackupApiVDisk backupApiWdisk = ((JijiApp) JijiApp.getContext())
				.getBackupApiVDisk();

		if (!isTotal) {
			try {

				// Single mode makes one attempt with no retry; any status other than 0, or a
				// response that is not valid JSON, counts as failure.
				int result = getUploadResult(backupApiWdisk.uploadFile(
						new File(FileUtils.getBackupPath() + "/" + fileName),
						"/jijibackup/temp"));

				if (result != 0) {
					metaFailedFlag = true;
				} else {
					metaFailedFlag = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				metaFailedFlag = true;
			}
		} else {

			// Must run before the loop because it fills backupPhotosUq; if it gives up it sets
			// mFailedFlag, and the loop then returns on its first check.
			getTotalList();

			for (int i = 0; i < backup_images.size(); i++) {
				if (mQuitFlag || mFailedFlag) {
					return null;
				}
				int pro;
				Backup_images backup_image = backup_images.get(i);
				fileName = backup_image.getFileName();
				String[] filevdisk = fileName.split("@");
				String photoPath = "/jijibackup/photo"
						+ "/"
						+ filevdisk[1].substring(0, 7);
				String thumbPath = "/jijibackup/thumb"
						+ "/"
						+ filevdisk[1].substring(0, 7);

				if (backup_image.getFileType().equals("photo")) {
					// Already on the server: the item is marked and advances progress exactly as
					// after an upload, but no transfer is made.
					if (checkFileOnList(fileName + "photo")) {
						// Progress divides by size + 1 so the item loop never reaches 100; with 4
						// items, indexes 0 to 3 give 20, 40, 60 and 80, and 100 is published only
						// after moveMetaByDir succeeds.
						pro = (int) (((float) i + 1)
								/ ((float) backup_images.size() + 1) * 100);
						updateItemStatus(backup_image);
						publishProgress(pro);
						continue;

					} else {
						try {
							int result = getUploadResult(backupApiWdisk
									.uploadFile(
											new File(
													FileUtils.getPhotoPath()
															+ "/"
															+ filevdisk[1]
																	.substring(
																			0,
																			7)
															+ "/" + fileName),
											photoPath));

							int count = 0;
							// One first attempt, then up to 20 retries with no pause between them.
							// The 20th failed retry, or an error not worth a retry, sets mFailedFlag,
							// and publishProgress(0) makes onProgressUpdate show the error and
							// cancel the task.
							while (BackupApiVDisk.isNeedRetry(result)) {
								result = getUploadResult(backupApiWdisk
										.uploadFile(
												new File(
														FileUtils
																.getPhotoPath()
																+ "/"
																+ filevdisk[1]
																		.substring(
																				0,
																				7)
																+ "/"
																+ fileName),
												photoPath));
								if (++count == 20 && BackupApiVDisk.isNeedRetry(result)) {
									mFailedFlag = true;
									publishProgress(0);
									return null;
								}
							}
							// A non-zero final status sets the failure flag but does not return
							// here; the check after the if-chain stops the loop before the item is
							// marked.
							if (result != 0) {
								mFailedFlag = true;
								publishProgress(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mFailedFlag = true;
							publishProgress(0);
						}

					}
				} else if (backup_image.getFileType().equals("thumbs")) {
					if (checkFileOnList(fileName + "thumbs")) {
						pro = (int) (((float) i + 1)
								/ ((float) backup_images.size() + 1) * 100);
						updateItemStatus(backup_image);
						publishProgress(pro);
						continue;

					} else {
						try {
							int result = getUploadResult(backupApiWdisk
									.uploadFile(
											new File(
													FileUtils.getThumbsPath()
															+ "/"
															+ filevdisk[1]
																	.substring(
																			0,
																			7)
															+ "/" + fileName),
											thumbPath));

							int count = 0;
							while (BackupApiVDisk.isNeedRetry(result)) {
								result = getUploadResult(backupApiWdisk
										.uploadFile(
												new File(
														FileUtils
																.getThumbsPath()
																+ "/"
																+ filevdisk[1]
																		.substring(
																				0,
																				7)
																+ "/"
																+ fileName),
												thumbPath));
								if (++count == 20 && BackupApiVDisk.isNeedRetry(result)) {
									mFailedFlag = true;
									publishProgress(0);
									return null;
								}
							}
							if (result != 0) {
								mFailedFlag = true;
								publishProgress(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mFailedFlag = true;
							publishProgress(0);
						}

					}
				}

				// Items whose type is neither "photo" nor "thumbs" reach here untouched and are
				// still marked "upload" and counted in progress.
				if (mQuitFlag || mFailedFlag) {
					return null;
				} else {
					updateItemStatus(backup_image);
					pro = (int) (((float) i + 1)
							/ ((float) backup_images.size() + 1) * 100);
					publishProgress(pro);
				}
			}

			if (mQuitFlag || mFailedFlag) {
				return null;
			}

			// The meta file is moved only after every item succeeded; moveMetaByDir also returns 0
			// on a quit, and onPostExecute then sees mQuitFlag and stores "paused".
			int result = moveMetaByDir();
			if (result == 0) {

				int pro = 100;
				publishProgress(pro);

			} else {
				// Each path of moveMetaByDir that returns 4 has already set mFailedFlag and
				// published 0, so this only repeats the flag.
				mFailedFlag = true;
			}
		}

		return null;
	}
	
	/**
	 * Persists the item as uploaded; a database error is only printed, so the backup continues
	 * regardless.
	 */
	private void updateItemStatus(Backup_images backup_image) {
		backup_image.setBackupStatus("upload");
		try {
			databaseHelper.getBackupImagesDao().update(backup_image);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate();
		Integer pro = progress[0];
		// publishProgress(0) is the failure signal: with mFailedFlag set, the value is ignored and
		// the task is recorded as failed and cancelled. While the stored task state is "paused",
		// progress is neither saved nor shown.
		if (mFailedFlag) {
			Setting.setVdiskTask("failed");
			((BackupService) context).showErrorMessage(mFailedFlag);
			// cancel(true) interrupts the worker thread and, per AsyncTask, makes onCancelled run
			// in place of onPostExecute.
			this.cancel(true);
		} else if (!Setting.getVdiskTask().equals("paused")) {
			notifyServiceProgress(pro);
		}
	}
	
	private void notifyServiceProgress(Integer pro) {
		// Saves the percentage and the "upload" state before updating the service notification, so
		// the stored state matches the last shown value.
		Setting.setVdiskProcess(pro.toString());
		Setting.setVdiskTask("upload");
		((BackupService) context).showNotification(pro.toString() + "%", pro);
	}

	@Override
	public void onPostExecute(Void v) {

		super.onPostExecute(v);

		// Failure wins over quit: a task that was both quit and failed is stored as "failed".
		if (mQuitFlag || mFailedFlag) {
			
			if (mFailedFlag) {
				Setting.setVdiskTask("failed");
			} else {
				Setting.setVdiskTask("paused");
			}
			
			((BackupService) context).shutDown();
		} else {

			// Only total mode publishes 100 and "finished"; single mode leaves the stored state
			// alone and reports to the activity instead.
			if (isTotal) {
				notifyServiceProgress(100);
				Setting.setVdiskTask("finished");
				((BackupService) context).shutDown();
			} else {
				((BackupActivity) context).feedBackBeforeService(!metaFailedFlag);
			}
		}
	}
	
	/**
	 * Creates directory vdiskName under parent id vdiskID. Maps err_code 702 to 2, 2 to 1, 0 or 6
	 * to 0 after saving data.dir_id in createMetaId and forwarding dologid to updateDologid, a
	 * missing response to 3, and any other code to 4.
	 */
	private int createDirectory(String vdiskName, String vdiskID) {
		BackupApiVDisk backupApiWdisk = ((JijiApp) JijiApp.getContext())
				.getBackupApiVDisk();
		HttpEntity baseJson = backupApiWdisk.createDirectory(vdiskName,
				vdiskID);

		int flag = 4;

		try {
			JSONObject resultJson = BackupApiVDisk
					.transferEntityToJson(baseJson);

			if (resultJson == null)
				return 3;

			int str = resultJson.getInt("err_code");
			if (str == 702) {
				flag = 2;
			} else if (str == 2) {
				flag = 1;
			} else if (str == 0
					|| str == 6) {

				int dologid = resultJson.getInt("dologid");

				JSONObject resultKey = resultJson.getJSONObject("data");
				String didString = resultKey.getString("dir_id");
				createMetaId = didString;
				((JijiApp) JijiApp.getContext()).getBackupApiVDisk()
						.updateDologid(String.valueOf(dologid));

				flag = 0;
			}
		} catch (Exception ex) {
		}

		return flag;
	}
	
	/**
	 * Looks up the id of path, then asks whether fileName exists in it. Returns false when the
	 * directory lookup gives -2 or the check gives 0; returns true on quit or failure, after 20
	 * failed lookups (setting mFailedFlag), or when 20 checks pass without a 0.
	 */
	private boolean checkFileOnVDisk(String fileName, String path) {
		int dirID = -1;
		
		// The counter advances only in the else branch, so there are at most 20 lookups with 19
		// five-second pauses, about 95 seconds in all.
		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				return true;
			}
			
			dirID = BackupVDiskMetaTask.getDirId(path);
			if (dirID > 0) {
				break;
			}
			
			if (dirID == -2) {
				return false;
			}
			
			if (i == 20) {
				mFailedFlag = true;
				publishProgress();
				return true;
			} else {
				SystemClock.sleep(5 * 1000);
				i++;
			}
		}
		
		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				return true;
			}
			
			int retCode = checkFileOnVdisk(fileName, String.valueOf(dirID));
			if (retCode == 0) {
				return false;
			} else if (BackupApiVDisk.isNeedRetry(retCode)) {
				if (i == 20) {
					mFailedFlag = true;
					publishProgress();
					return true;
				}
			} else {
				SystemClock.sleep(5 * 1000);
			}
			i++;
		}
		
		return true;
	}
	
	/**
	 * Maps err_code 702 to 2, 900 to 1, 1 to 0 after forwarding dologid, a missing response to 3,
	 * and any other code or exception to 4.
	 */
	private int checkFileOnVdisk(String fileName, String vdiskDir) {
		BackupApiVDisk backupApiWdisk = ((JijiApp) JijiApp.getContext())
				.getBackupApiVDisk();

		HttpEntity baseJson = backupApiWdisk.checkFileExist(fileName, vdiskDir);
		int flag = 4;
		try {

			JSONObject resultJson = BackupApiVDisk
					.transferEntityToJson(baseJson);

			if (resultJson == null)
				return 3;

			int str = resultJson.getInt("err_code");
			if (str == 702) {
				flag = 2;
			} else if (str == 900) {
				flag = 1;
			} else if (str == 1) {

				int dologid = resultJson.getInt("dologid");

				((JijiApp) JijiApp.getContext()).getBackupApiVDisk()
						.updateDologid(String.valueOf(dologid));
				flag = 0;

			} else {
				flag = 4;
			}
		} catch (Exception e) {

		}

		return flag;

	};
	
	// 停止操作
	public void setQuitSingle(boolean b) {
		mQuitFlag = b;
		PostFile.setPostTaskEndSingle(b);
	}

	// 判断是否在云端已经存在
	private boolean checkFileOnList(String title) {

		// Exact string match against the titles gathered by getTotalList; a null or empty list
		// means nothing is skipped and every item is uploaded.
		if (backupPhotosUq == null || backupPhotosUq.size() == 0) {
			return false;
		} else if (backupPhotosUq.contains(title)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds backupPhotosUq in phases: find the photo root id, list its subdirectories, list the
	 * files of each non-empty subdirectory, then repeat for the thumb root. Each remote call gets
	 * up to 20 tries five seconds apart; running out sets mFailedFlag, publishes 0 and returns
	 * with backupPhotosUq unchanged.
	 */
	public void getTotalList() {

		backupPhotoParentDir = new ArrayList<BackupDir>();
		backupPhotos = new ArrayList<BackupPhoto>();

		int dirId = -1;

		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				break;
			}

			dirId = BackupVDiskMetaTask
					.getDirId("/jijibackup/photo");
			if (dirId > 0) {
				break;
			}

			// -2 ends the search without failure; the listing below then skips this root, so
			// nothing under it counts as already uploaded.
			if (dirId == -2) {
				break;
			}

			if (i == 20) {
				mFailedFlag = true;
				publishProgress(0);
				return;
			} else {
				SystemClock.sleep(5 * 1000);
				i++;
			}
		}

		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				break;
			}

			if (dirId == -2) {
				break;
			} 
			
			// With isDir true only names accepted by BackupDir.validatePhotoDir are kept, together
			// with their id and file count.
			int retCode = getList(dirId, "photo", true);
			if (retCode == 0) {
				break;
			}
			
			// Retryable and other codes are treated alike here: either one fails the task on the
			// 20th try, and each failed try waits five seconds.
			if (BackupApiVDisk.isNeedRetry(retCode)) {
				if (i == 20) {
					mFailedFlag = true;
					publishProgress(0);
					return;
				}
			} else if (i == 20) {
				mFailedFlag = true;
				publishProgress(0);
				return;
			}
			
			SystemClock.sleep(5 * 1000);
			i++;
		}

		if (backupPhotoParentDir.size() != 0) {
			for (int i = 0; i < backupPhotoParentDir.size(); i++) {
				if (mQuitFlag || mFailedFlag) {
					break;
				}
				BackupDir name = backupPhotoParentDir.get(i);
				// Files of each subdirectory with a non-zero file_num are appended to
				// backupPhotos, which the photo and thumb passes share.
				if (!name.getDirNum().equals("0")) {
					for (int j = 1; j <= 20;) {
						if (mQuitFlag || mFailedFlag) {
							break;
						}

						int retCode = getList(name.getDirId(), "photo", false);
						if (retCode == 0) {
							break;
						}
					
						if (BackupApiVDisk.isNeedRetry(retCode)) {
							if (j == 20) {
								mFailedFlag = true;
								publishProgress(0);
								return;
							}
						} else if (j == 20){
							mFailedFlag = true;
							publishProgress(0);
							return;
						}
						
						SystemClock.sleep(5 * 1000);
						j++;
						
					}
				}
			}
		}

		// Cleared before the thumb pass so the photo subdirectories are not listed again when
		// walking the thumb root's results.
		dirId = -1;
		
		backupPhotoParentDir.clear();

		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				break;
			}

			dirId = BackupVDiskMetaTask
					.getDirId("/jijibackup/thumb");
			if (dirId > 0) {
				break;
			}
			
			if (dirId == -2) {
				break;
			}

			if (i == 20) {
				mFailedFlag = true;
				publishProgress(0);
				return;
			} else {
				SystemClock.sleep(5 * 1000);
				i++;
			}
		}

		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				break;
			}

			if (dirId == -2) {
				break;
			}
			
			int retCode = getList(dirId, "thumbs", true);
			if (retCode == 0) {
				break;
			}
			
			if (BackupApiVDisk.isNeedRetry(retCode)) {
				if (i == 20) {
					
					mFailedFlag = true;
					publishProgress(0);
					return;
					
				}
			} else if(i == 20){
				mFailedFlag = true;
				publishProgress(0);
				return;
			}
			
			SystemClock.sleep(5 * 1000);
			i++;
		}

		if (backupPhotoParentDir.size() != 0) {
			for (int i = 0; i < backupPhotoParentDir.size(); i++) {
				if (mQuitFlag || mFailedFlag) {
					break;
				}

				BackupDir name = backupPhotoParentDir.get(i);

				if (!name.getDirNum().equals("0")) {
					for (int j = 1; j <= 20;) {
						if (mQuitFlag || mFailedFlag) {
							break;
						}
						int retCode = getList(name.getDirId(), "thumbs", false);
						if (retCode == 0) {
							break;
						}
						
						if (BackupApiVDisk.isNeedRetry(retCode)) {
							if (j == 20) {
								mFailedFlag = true;
								publishProgress(0);
								return;
								
							}
						} else if (j == 20){
							mFailedFlag = true;
							publishProgress(0);
							return;
						}
						
						SystemClock.sleep(5 * 1000);
						j++;
						
					}
				}
			}
		}
		
		// Built only after both passes, so checkFileOnList sees photo and thumbnail titles
		// together; titleToString decides the exact key format.
		backupPhotosUq = new ArrayList<String>();
		
		if (backupPhotos != null && backupPhotos.size()>0) {
			for (int index = 0; index < backupPhotos.size(); index++) {
				backupPhotosUq.add((backupPhotos.get(index)).titleToString());
			}
		}
	}

	/**
	 * Lists one page of dirId. With isDir true it appends valid subdirectories to
	 * backupPhotoParentDir, otherwise valid files to backupPhotos tagged with type. Returns 1 for
	 * err_code 900, 2 for 702, 0 for success, 3 for a missing response and 4 for any other code or
	 * exception.
	 */
	public int getList(int dirId, String type, boolean isDir) {

		BackupApiVDisk backupApiWdisk = ((JijiApp) JijiApp.getContext())
				.getBackupApiVDisk();

		HttpEntity baseJson = backupApiWdisk.getFileList(
				String.valueOf(dirId), String.valueOf(pageIndex),
				String.valueOf(PAGE_SIZE));
		int flag = 4;

		try {

			JSONObject resultJson = BackupApiVDisk
					.transferEntityToJson(baseJson);

			if (resultJson == null) {
				return 3;
			}

			int str = resultJson.getInt("err_code");
			if (str == 900) {
				flag = 1;
			} else if (str == 702) {
				flag = 2;
			} else if (str == 0) {
				JSONArray jsonArray = resultJson.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					String name = jsonObject.getString("name");

					// dologid is read and forwarded once per entry, so an empty listing forwards
					// none.
					int dologid = resultJson.getInt("dologid");

					((JijiApp) JijiApp.getContext()).getBackupApiVDisk()
							.updateDologid(String.valueOf(dologid));
					
					if (isDir) {
						if (BackupDir.validatePhotoDir(name)) {
							backupPhotoParentDir.add(new BackupDir(name,
									Integer.parseInt(jsonObject.getString("id")),
									jsonObject.getString("file_num")));
						}
					} else {

						if (BackupPhoto.validateFile(name)) {
							String id = jsonObject.getString("id");
							String sha1 = jsonObject.getString("sha1");

							BackupPhoto backupPhoto = new BackupPhoto(name, id,
									sha1, type);
							backupPhotos.add(backupPhoto);
						}
					}
				}
				flag = 0;
			} else {
				flag = 4;
			}

		} catch (Exception e) {
		}

		// An exception partway through returns 4 while the entries parsed before it remain in the
		// lists.
		return flag;
	}
	
	// Maps the response's err_code to a status: 0 done, 3 no response, 4 other error
	private int getUploadResult(String result) throws JSONException {
		// A null or empty response is status 3; a body that is not JSON throws JSONException to
		// the caller.
		if (StringUtils.isNullOrEmpty(result)) {
			return 3;
		}
		
		int flag = 4;
		JSONObject baseJson = new JSONObject(result);
		int str = baseJson.getInt("err_code");
			// 900 maps to 1 and 702 to 2 as in the other parsers, and err_code 4 counts as success
			// alongside 0.
			if (str == 900) {
				flag = 1;
			} else if (str == 702) {
				flag = 2;
			} else if ((str == 0
					|| str == 4)) {
				flag = 0;
			}
		
		return flag;
	}
	
	/**
	 * Moves the meta file named mMetaNameString from /jijibackup/temp into /jijibackup/meta,
	 * creating the meta directory under /jijibackup when its lookup returns -2. Returns 0 when
	 * done or when a quit is seen, and 4 after setting mFailedFlag and publishing 0.
	 */
	public int moveMetaByDir() {

		int tempDirId = -1;
		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				return 0;
			}

			tempDirId = BackupVDiskMetaTask.getDirId("/jijibackup/temp");
			if (tempDirId > 0) {
				break;
			}
			
			if (tempDirId == -2) {
				break;
			}

			if (i == 20) {
				mFailedFlag = true;
				publishProgress(0);
				return 4;
			} else {
				SystemClock.sleep(5 * 1000);
				i++;
			}
		}

		List<BackupMeta> metaList = null;
		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				return 0;
			}

			metaList = getMetaList(tempDirId);
			// null means the listing failed and is retried; an empty list is accepted and then
			// fails the name match below.
			if (metaList != null) {
				break;
			}

			if (i == 20) {
				mFailedFlag = true;
				publishProgress(0);
				return 4;
			} else {
				SystemClock.sleep(5 * 1000);
				i++;
			}
		}

		BackupMeta operateMeta = null;
		for (int i = 0; i < metaList.size(); i++) {
			BackupMeta meta = metaList.get(i);
			// If mMetaNameString is null, no entry matches and the task fails just below.
			if (meta.getMetaName().equals(mMetaNameString)) {
				operateMeta = meta;
				break;
			}
		}

		if (operateMeta == null) {
			mFailedFlag = true;
			publishProgress(0);
			return 4;
		}

		int metaDirId = -1;
		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				break;
			}

			metaDirId = BackupVDiskMetaTask.getDirId("/jijibackup/meta");
			if (metaDirId > 0) {
				break;
			}
			
			if (metaDirId == -2) {
				break;
			}

			if (i == 20) {
				mFailedFlag = true;
				publishProgress(0);
				return 4;
			} else {
				SystemClock.sleep(5 * 1000);
				i++;
			}
		}
		// The meta directory does not exist yet, so create it
		if (metaDirId == -2) {
			
			int parentDirId = -1;

			// This lookup has no -2 exit, so a missing /jijibackup fails the task after 20 tries.
			for (int i = 1; i <= 20;) {
				if (mQuitFlag || mFailedFlag) {
					break;
				}

				parentDirId = BackupVDiskMetaTask.getDirId("/jijibackup");
				if (parentDirId > 0) {
					break;
				}

				if (i == 20) {
					mFailedFlag = true;
					publishProgress(0);
					return 4;
				} else {
					SystemClock.sleep(5 * 1000);
					i++;
				}
			}
			
			boolean isCreated = false;
			for (int i = 1; i <= 20;) {
				if (mQuitFlag || mFailedFlag) {
					break;
				}

				int retCode = createDirectory("meta",
						String.valueOf(parentDirId));

				if (retCode == 0) {
					isCreated = true;
					break;
				}

				if (BackupApiVDisk.isNeedRetry(retCode)) {
					if (i == 20) {
						mFailedFlag = true;
						publishProgress(0);
						return 4;
					}
				} else if (i == 20) {
					mFailedFlag = true;
					publishProgress(0);
					return 4;
				}

				SystemClock.sleep(5 * 1000);
				i++;
			}

			if (isCreated) {
				// parseInt throws if the dir_id returned by the server is not a number.
				metaDirId = Integer.parseInt(createMetaId);
			}
		}

		// -1 here means the lookup or creation stopped without an id; a quit is excluded so the
		// method still returns 0 below.
		if (metaDirId == -1 && !mQuitFlag) {
			mFailedFlag = true;
			publishProgress(0);
			return 4;
		}
		
		for (int i = 1; i <= 20;) {
			if (mQuitFlag || mFailedFlag) {
				break;
			}

			// moveFileToDir returns -1 and -3 for its own errors, and this loop retries them like
			// any other non-zero code.
			int retCode = moveFileToDir(operateMeta.getMetaId(),
					operateMeta.getMetaName(), String.valueOf(metaDirId));
			if (retCode == 0) {
				break;
			}
			
			if (BackupApiVDisk.isNeedRetry(retCode)) {
				if (i == 20) {
					mFailedFlag = true;
					publishProgress(0);
					return 4;
				}
			} else if (i == 20){
				mFailedFlag = true;
				publishProgress(0);
				return 4;
			}

			SystemClock.sleep(5 * 1000);
			i++;

		}

		return 0;
	}
	
	/**
	 * Reads page 1 of dirId with up to 1024 entries and keeps names accepted by
	 * BackupMeta.validateFile. Returns null for a missing response, a non-zero err_code or any
	 * exception, which makes moveMetaByDir retry; success may still give an empty list.
	 */
	public List<BackupMeta> getMetaList(int dirId) {

		List<BackupMeta> list = new ArrayList<BackupMeta>();

		BackupApiVDisk backupApiWdisk = ((JijiApp) JijiApp.getContext())
				.getBackupApiVDisk();

		HttpEntity getFileList = backupApiWdisk.getFileList(String.valueOf(dirId),
				String.valueOf(1), String.valueOf(1024));

		try {

			JSONObject resultJson = BackupApiVDisk
					.transferEntityToJson(getFileList);

			if (resultJson == null) {
				return null;
			}

			int str = resultJson.getInt("err_code");
			if (str == 0) {

				JSONArray jsonArray = resultJson.getJSONArray("data");

				int dologid = resultJson.getInt("dologid");

				((JijiApp) JijiApp.getContext()).getBackupApiVDisk()
						.updateDologid(String.valueOf(dologid));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);

					String name = jsonObject.getString("name");

					if (BackupMeta.validateFile(name)) {
						String id = jsonObject.getString("id");
						String sha1 = jsonObject.getString("sha1");
						BackupMeta backupImage = new BackupMeta(name, id, sha1);
						list.add(backupImage);
					}
				}
			} else {
				list = null;
			}

		} catch (Exception e) {
			list = null;
		}
		return list;
	}
	
	/**
	 * Moves file fid into directory toDir. Unlike the other parsers it returns -3 for a missing
	 * response and -1 for an unknown err_code or an exception; 900 gives 1, and 602 gives 2 after
	 * forwarding dologid. For 6 the upload status is returned, so a successful upload counts as a
	 * completed move.
	 */
	public int moveFileToDir(String fid, String name, String toDir) {

		BackupApiVDisk backupApiWdisk = ((JijiApp) JijiApp.getContext())
				.getBackupApiVDisk();
		HttpEntity baseJson;

		baseJson = backupApiWdisk.moveFileToDir(fid, name, toDir);

		int flag = -1;
		try {

			JSONObject resultJson = BackupApiVDisk
					.transferEntityToJson(baseJson);

			if (resultJson == null)
				return -3;

			int str = resultJson.getInt("err_code");
			if (str == 900) {
				flag = 1;
			} else if (str == 602) {
				int dologid = resultJson.getInt("dologid");
				((JijiApp) JijiApp.getContext()).getBackupApiVDisk()
						.updateDologid(String.valueOf(dologid));
				return 2;
			} else if (str == 0) {
				return 0;
			} else if (str == 6) {
				// The file is missing on the server, upload it straight into the meta directory
				return getUploadResult(backupApiWdisk
						.uploadFile(new File(
								FileUtils.getBackupPath() + "/" + name),
								"/jijibackup/meta"));
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return flag;
	}

}
