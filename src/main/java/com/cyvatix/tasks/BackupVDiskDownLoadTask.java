/*
 * Downloads a VDisk backup in one of two modes chosen by isMeta. In meta mode it resolves one file
 * id to a download URL, saves that file into the backup temp folder, creates an empty file of the
 * same name in the backup folder and records a "ready" BackupRec. In photo mode getTotalList walks
 * the server's photo and thumb folders into backupPhotos, then each entry is resolved by
 * getDownLoadPath and fetched by downLoadFile unless a local copy already exists. getDownLoadPath
 * sets downloadPathString and fileNameString, which getLocalPath and downLoadFile then read, so it
 * must succeed first. mQuitFlag and mFailedFlag stop the loops, and onProgressUpdate and
 * onPostExecute turn them into Setting states and service calls.
 */
package com.cyvatix.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.cyvatix.BackupActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.backup.BackupDir;
import com.cyvatix.models.backup.BackupMeta;
import com.cyvatix.models.backup.BackupPhoto;
import com.cyvatix.models.db.BackupRec;
import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.backup.BackupApiVDisk;
import com.cyvatix.services.BackupBaseService;
import com.cyvatix.services.BackupService;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupVDiskDownLoadTask extends AsyncTask<Void, Void, Boolean>{
	/**
	 * Entries requested per list page; a page that comes back exactly this full makes getList
	 * fetch the next one.
	 */
	private static final int PAGE_SIZE = 1020;
	
	/**
	 * Download kinds passed to getLocalPath and downLoadFile to pick the target folder;
	 * fileTypeToString maps PHOTO and THUMB to the same labels getList stores as each
	 * BackupPhoto's type.
	 */
	private static final int TYPE_PHOTO = 0;
	private static final int TYPE_META = 1;
	private static final int TYPE_THUMB = 2;
	private static final int TYPE_META_TEMP = 3;
		
	private List<BackupDir> backupPhotoParentDir;
	private List<BackupPhoto> backupPhotos;
	private Context context;
	/**
	 * 1-based page number shared by the recursive getList calls; it grows per full page and is
	 * reset to 1 after the last page.
	 */
	private int pageIndex = 1;
	private String mMetaNameString;
	private String downloadPathString; // download url
	private String fileNameString;// the name of the file being downloaded
	private BackupMeta meta;// Meta information
	private boolean isMeta;// Flag meta information backup
	private boolean mFailedFlag;//judge task failed
	/**
	 * Volatile because setQuitSingle writes it from another thread while the background loops read
	 * it.
	 */
	private volatile boolean mQuitFlag;// judge task paused
	private int totalNum;// the total number of photos on the server
	private int successCount = 0;// the number of files successfully downloaded
	private BackupActivity activity;
	private DatabaseHelper mHelper;

	/**
	 * Photo download task
	 * @param context
	 * @param param
	 * @param isMeta
	 * @param mHelper
	 */
	public BackupVDiskDownLoadTask(Context context, HashMap<String,String> param, boolean isMeta, DatabaseHelper mHelper) {
		this.context = context;
		this.isMeta = isMeta;
		this.mHelper = mHelper;
		mFailedFlag = false;
		mQuitFlag = false;
		// Name of the meta file that is moved from the temp folder to the backup folder once every
		// photo is processed.
		mMetaNameString = Setting.getVdiskTaskFile() != null ? Setting.getVdiskTaskFile() : null; 
	}
	
	/**
	 * Meta download task
	 */
	public BackupVDiskDownLoadTask(Context context, HashMap<String,String> param, boolean isMeta,  BackupMeta meta, DatabaseHelper mHelper, BackupActivity activity) {
		// Meta mode needs activity, which onProgressUpdate refreshes after saving the record.
		this.context = context;
		this.isMeta = isMeta;
		this.meta = meta;
		this.mHelper = mHelper;
		this.activity = activity;
		mFailedFlag = false;
		mQuitFlag = false;
	}
	
	@Override
	protected Boolean doInBackground(Void... parmas){
		int result;
		int retry = 1;
		int r = 5000;
		// Meta mode makes a single attempt; any non-zero status from getDownLoadPath ends the task
		// with false.
		if(isMeta){			
			result = getDownLoadPath(meta.getMetaId());
			if(result == 0){				
				boolean success = false;				
				success =downLoadFile(TYPE_META_TEMP);				
				if(success){
					// After the temp download succeeds, an empty file with the same name is
					// created in the backup folder, replacing any earlier one.
					File file = new File(getLocalPath(TYPE_META));					
					if(file.exists()){
						file.delete();
					}					
					try {
						success = file.createNewFile();
					} catch (IOException e) {
						success = false;
					}
				}
				// Published whatever success is; onProgressUpdate saves the "ready" BackupRec
				// unless mFailedFlag was set, for example by getLocalPath finding no mounted card.
				publishProgress();
				return success;
			}
			return false;
		}else{
			backupPhotos = new ArrayList<BackupPhoto>();				
			getTotalList();			
			if(backupPhotos == null){
				return true;
			}
			
			totalNum = backupPhotos.size();
			for(int i = 0; i < totalNum && !mQuitFlag && !mFailedFlag; i++){			
				// Up to 20 attempts to resolve the URL, 5 s apart; status 0 leaves the loop, and a
				// failure on the 20th attempt fails the whole task.
				retry = 1;
				while(retry <= 20 && !mQuitFlag && !mFailedFlag){
					result = getDownLoadPath(backupPhotos.get(i).getPhotoId());
					if(result == 0){
						break;
					}else{
						if (BackupApiVDisk.isNeedRetry(result)) {
							if (retry == 20) {
								mFailedFlag = true;
								publishProgress();
								return false;
							}else{
								SystemClock.sleep(r);
							}
						}else{
							if (retry == 20) {
								mFailedFlag = true;
								publishProgress();
								return false;
							}else{
								SystemClock.sleep(r);
							}
						}
					}
					
					retry++;
				}			
				// The type label set by getList ("photo" or "thumbs") selects between the photo
				// and thumb folders.
				int downLoadType = -1;
				if(backupPhotos.get(i).getPhotoType().equals("photo")){
					downLoadType = TYPE_PHOTO;
				}else{
					downLoadType = TYPE_THUMB;
				}
				boolean success = false;
				// Files already on the card are skipped but still counted in successCount below,
				// so a resumed task can reach 100%.
				if(!FileUtils.isFileExists(getLocalPath(downLoadType))){	
					retry = 1;
					while(retry <= 20 && !mQuitFlag && !mFailedFlag){
						success =downLoadFile(downLoadType);
						if(!success){
							if(retry == 20){
								mFailedFlag = true;
								publishProgress();
								return false;
							}else{
							    SystemClock.sleep(r);
							}
						}else{
							break;
						}
						retry++;
					}					
				
					if(success){
						if(!isMeta){
							try {
								// Adds a Backup_images row tagged "create" only when the query
								// with a name and type template finds none, so repeated downloads
								// add no duplicates.
								List<Backup_images> list= mHelper
										.getBackupImagesDao()
										.queryForMatching(
												new Backup_images(backupPhotos
														.get(i).getPhotoName(), fileTypeToString(downLoadType),""));
								if (list != null && list.size() != 0) {
								} else {
									mHelper.getBackupImagesDao().createOrUpdate(
											new Backup_images(
													backupPhotos.get(i)
															.getPhotoName(),
															fileTypeToString(downLoadType),"create"));
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Quit or failure stops after the current entry; otherwise progress is published
				// once per entry.
				if(mQuitFlag || mFailedFlag){
					publishProgress();
					break;
				}else{
					successCount++;
					publishProgress();
				}
				
			}
			// Only a run that got through every entry moves the meta file; a missing temp file or
			// a failed rename sets mFailedFlag, which onPostExecute reports as "failed".
			if (!mQuitFlag && !mFailedFlag) {
				File temp = new File(FileUtils.getBackupTempPath() + "/"
						+ mMetaNameString);
				if (temp.exists()) {
					boolean success = temp.renameTo(new File(
							FileUtils.getBackupPath() + "/"
									+ mMetaNameString));
					if (!success) {// modify name failed
						mFailedFlag = true;
					}
				} else {// fail to find temp file
					mFailedFlag = true;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs on the UI thread for each publishProgress. In photo mode a failure shows the service
	 * error, stores "failed" and cancels the task; otherwise it stores the percentage and
	 * "download" and updates the notification. In meta mode it saves a "ready" BackupRec named
	 * after the downloaded file, updating when one with that name exists, then refreshes the
	 * activity.
	 */
	@Override
	public void onProgressUpdate(Void... values){
		super.onProgressUpdate();
		if(mFailedFlag){
			if(!isMeta){
				((BackupService) context).showErrorMessage(mFailedFlag);
				Setting.setVdiskTask("failed");
				cancel(true);
				
			}
		}else{
			if(isMeta){
					String memoNum = "";
					String photoNum = "";
					BackupRec record = new BackupRec(fileNameString,memoNum,photoNum,BackupRec.TYPE_VDISK,"ready");
				
				try {
					BackupRec rec = mHelper.getBackupRecsByName(fileNameString);
					if(rec != null){
						mHelper.getBackupRecDao().update(record);
					}else{
						mHelper.getBackupRecDao().createIfNotExists(record);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}		
				activity.refresh();
			}else{			
				// Float division first: 3 of 8 done gives 0.375 × 100 = 37.5, truncated to 37.
				int progress = (int)((float)successCount / totalNum * 100);
				Setting.setVdiskProcess(String.valueOf(progress));
				Setting.setVdiskTask("download");
				((BackupBaseService) context).showNotification(String.valueOf(progress) + "%",
						progress);
				BackupRec mBackupRec = mHelper.getBackupRecsByName(fileNameString);
				if(mBackupRec != null){
					try {
						mHelper.getBackupRecDao().update(mBackupRec);
					} catch (SQLException e) {
						e.printStackTrace();
					} 
				}
			
			}
		}
		
	}
	
	/**
	 * Photo mode: failure wins over pause, otherwise "finished", and the service is shut down in
	 * each case; meta mode hands result to BackupActivity.
	 */
	@Override
	public void onPostExecute(Boolean result){
		super.onPostExecute(result);
		if(!isMeta && (mQuitFlag || mFailedFlag)){
			if(mFailedFlag){
				Setting.setVdiskTask("failed");
			}
			else{
				Setting.setVdiskTask("paused");
			}
			((BackupService) context).shutDown();
		}else if(!isMeta){
			Setting.setVdiskTask("finished");
			((BackupService) context).shutDown();		
		}
		else{
			((BackupActivity) context).feedBackBeforeService(result);
		}
	}
	
	/**
	 * get photo file of downloading url
	 * 
	 * @param fid
	 * @return
	 */
	public int getDownLoadPath(String fid) {
		// Status codes: 0 resolved, 1 for err_code 900, 2 for err_code 702, 3 when the response
		// yields no JSON, 4 for any other code, a refused name or an exception; callers pass
		// non-zero values to BackupApiVDisk.isNeedRetry.
		int status = 4;
		BackupApiVDisk vdisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = vdisk.getFileInfo(fid);
		try {
			JSONObject result = BackupApiVDisk.transferEntityToJson(response);
			if (result == null) {
				status = 3;
			} else {
				int err_code = result.getInt("err_code");
				if (err_code == 702) {
					status = 2;
				} else if (err_code == 900) {
					status = 1;
				} else if (err_code == 0) {
					int dologid = result.getInt("dologid");
					((JijiApp)JijiApp.getContext()).getBackupApiVDisk().updateDologid(String.valueOf(dologid));
					JSONObject dataObject = result.getJSONObject("data");
					String name = dataObject.getString("name");
					// The server name becomes a path component in getLocalPath, so names that
					// could leave the target folder are refused, leaving status 4 and the previous
					// URL and name fields unchanged.
					if (isPlainFileName(name)) {
						downloadPathString = dataObject.getString("s3_url");
						fileNameString = name;
						status = 0;
					}
				}
			}
		} catch (Exception e) {
			status = 4;
		}
		return status;
	}
	
	/**
	 * calculate the local path of the downloaded file
	 * 
	 * @param type
	 * @return
	 */
	public String getLocalPath(int type) {
		// Builds the path from fileNameString. Photos and thumbs go into a subfolder named by the
		// first seven characters of the second "@"-separated part, created when absent:
		// "a@abcdefghij" lands in "<photos>/abcdefg/a@abcdefghij". With no mounted card it returns
		// null, clears the name and sets mFailedFlag.
		String localPath = null;
		String[] filename = null;;
		filename = fileNameString.split("@");
		if (!checkSdStatus()) {
			fileNameString = "";
			mFailedFlag = true;
		} else if (type == TYPE_PHOTO) {
			String dirname = FileUtils.getPhotoPath() + "/"
					+ filename[1].substring(0, 7);
			if (!FileUtils.isFileExists(dirname)) {
				File dir = new File(dirname);
				dir.mkdirs();
			}
			localPath = FileUtils.getPhotoPath() + "/"
					+ filename[1].substring(0, 7) + "/" + fileNameString;
		} else if (type == TYPE_META) {
			localPath = FileUtils.getBackupPath() + "/" + fileNameString;
		} else if (type == TYPE_THUMB) {
			String dirname = FileUtils.getThumbsPath() + "/"
					+ filename[1].substring(0, 7);
			if (!FileUtils.isFileExists(dirname)) {
				File dir = new File(dirname);
				dir.mkdirs();
			}
			localPath = FileUtils.getThumbsPath() + "/"
					+ filename[1].substring(0, 7) + "/" + fileNameString;
		} else if (type == TYPE_META_TEMP) {
			localPath = FileUtils.getBackupTempPath() + "/" + fileNameString;
		} else {
			fileNameString = "";
			localPath = null;
		}
		return localPath;
	}
	
	/**
	 * start downloading file
	 * @param type
	 * @return
	 */
	public boolean downLoadFile(int type) {
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		File localFile = null;
		boolean complete = false;
		try {			
			// Streams downloadPathString into getLocalPath(type) in 32 KB reads; only reaching end
			// of stream counts as complete, while cancellation, an unmounted card or any exception
			// returns false and the finally block deletes the partial file.
			URL url = new URL(downloadPathString);
			URLConnection con = url.openConnection();
			// Connect timeout 300 s; read timeout 100 s per blocking read.
			con.setConnectTimeout(300 * 1000);
			con.setReadTimeout(100 * 1000);
			bis = new BufferedInputStream(
					con.getInputStream());
			localFile = new File(getLocalPath(type));
			fos = new FileOutputStream(localFile);
			int size = 0;
			int totalSize = 0;
			byte[] buf = new byte[32 * 1024]; // 32kb once to download
			while (!isCancelled()) {
				size = bis.read(buf);
				if (size == -1 || !checkSdStatus()) {
					complete = size == -1;
					break;
				} else {
					totalSize += size;
					fos.write(buf, 0, size);
					// Losing the card after a write sets mFailedFlag so the caller's loops stop;
					// the next pass of this loop then ends the read as incomplete.
					if (!checkSdStatus()) {// ensure the sd status
						mFailedFlag = true;
					}
				}
			}
			fos.close();
			bis.close();				
			return complete;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Also closes the streams on the exception path, where the close calls above were
			// skipped.
			Util.closeSilently(fos);
			Util.closeSilently(bis);
			if (!complete && localFile != null) {
				localFile.delete();
			}
		}
	}
	
	/**
	 * check SD status
	 * @return
	 */
	private boolean checkSdStatus() {
		boolean success = true;
		// Usable only when external storage reports MEDIA_MOUNTED; any other state, including
		// read-only, counts as unavailable.
		String SDstatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(SDstatus)) {
			success = false;
		}
		return success;
	}
	
	/**
	 * collect the photos and thumbs stored on the server
	 * 
	 */
	public void getTotalList() {
		// Fills backupPhotos in two passes, photo folder then thumb folder. Each pass resolves the
		// folder id, lists it with isParent true to collect subfolders into backupPhotoParentDir,
		// then lists each subfolder whose file count is not "0" with isParent false. Each step
		// gets up to 20 attempts 5 s apart; a final failure sets mFailedFlag and ends the walk.
		backupPhotoParentDir = new ArrayList<BackupDir>();
		int r = 5000;
		int retry = 1;
		int dir1 = -1;
		while(retry <= 20 && mQuitFlag == false && mFailedFlag == false){
			dir1 = BackupVDiskMetaTask.getDirId("/jijibackup/photo");
			if(dir1 > 0 || dir1 == -2){// -2: nothing was uploaded there
				break;
			}else{
				if(retry == 20){
					mFailedFlag = true;
					publishProgress();
					return;
				}else{
					SystemClock.sleep(r);
				}
			}
			retry++;
		}
		retry = 1;
		// Skipped when the folder is absent (dir1 is -2), so the photo pass adds nothing.
		while(dir1 > 0 && retry <= 20 && mQuitFlag == false && mFailedFlag == false){
			int status = getList(dir1, "photo", true);
			if(status == 0){
				break;
			}else{
				if (BackupApiVDisk.isNeedRetry(status)) {
					if (retry == 20) {
						mFailedFlag = true;
						publishProgress();
						break;
					}else{
						SystemClock.sleep(r);
					}
				}else{
					if (retry == 20) {
						mFailedFlag = true;
						publishProgress();
						break;
					}else{
						SystemClock.sleep(r);
					}
				}
			}
			
			retry++;
		}
		if(backupPhotoParentDir.size() != 0){
			for(int i = 0; i < backupPhotoParentDir.size() && mQuitFlag == false && mFailedFlag == false; i++){
				BackupDir temp = backupPhotoParentDir.get(i);
				if(!(temp.getDirNum().equals("0"))){	
					retry = 1;
					while(retry <= 20 && mQuitFlag == false && mFailedFlag == false){
						int status = getList(temp.getDirId(),"photo",false);
						if (status == 0) {
							break;
						}else{
							if (BackupApiVDisk.isNeedRetry(status)) {
								if (retry == 20) {
									mFailedFlag = true;
									publishProgress();
									return;
								}else{
									SystemClock.sleep(r);
								}
							}else{
								if (retry == 20) {
									mFailedFlag = true;
									publishProgress();
									return;
								}else{
									SystemClock.sleep(r);
								}
							}
						}
						retry++;
					}
				}
			}
		}
		// Emptied so the thumb pass lists only thumb subfolders.
		backupPhotoParentDir.clear();
		retry = 1;
		int dir2 = -1;
		while(retry <= 20 && mQuitFlag == false && mFailedFlag == false){
			dir2 = BackupVDiskMetaTask.getDirId("/jijibackup/thumb");
			if(dir2 > 0 || dir2 == -2){// -2: nothing was uploaded there
				break;
			}else{
				if(retry == 20){
					mFailedFlag = true;
					publishProgress();
					return;
				}else{
					SystemClock.sleep(r);
				}
			}
			retry++;
		}
		
		retry = 1;
		while(dir2 > 0 && retry <= 20 && mQuitFlag == false && mFailedFlag == false){
			int status = getList(dir2, "thumbs", true);
			if(status == 0){
				break;
			}else{
				if (BackupApiVDisk.isNeedRetry(status)) {
					if (retry == 20) {
						mFailedFlag = true;
						publishProgress();
						break;
					}else{
						SystemClock.sleep(r);
					}
				}else{
					if (retry == 20) {
						mFailedFlag = true;
						publishProgress();
						break;
					}else{
						SystemClock.sleep(r);
					}
				}
			}
			
			retry++;
		}
		if(backupPhotoParentDir.size() != 0){
			for(int i = 0; i < backupPhotoParentDir.size() && mQuitFlag == false && mFailedFlag == false; i++){
				BackupDir file = backupPhotoParentDir.get(i);
				if(!(file.getDirNum().equals("0"))){
				retry = 1;
					while(retry <= 20 && mQuitFlag == false && mFailedFlag == false){
						int status = getList(file.getDirId(),"thumbs",false);
						if (status == 0) {
							break;
						}else{
							if (BackupApiVDisk.isNeedRetry(status)) {
								if (retry == 20) {
									mFailedFlag = true;
									publishProgress();
									return;
								}else{
									SystemClock.sleep(r);
								}
							}else{
								if (retry == 20) {
									mFailedFlag = true;
									publishProgress();
									return;
								}else{
									SystemClock.sleep(r);
								}
							}
						}
						retry++;
					}
					
				}
			}
		}
	}
	/**
	 * getList
	 * @param dirId
	 * @param dirType
	 * @param isParent
	 * @return
	 */
	public int getList(int dirId,String dirType, boolean isParent){
		// Reads one page of dirId and, on success, the following pages by recursion. With isParent
		// it keeps subfolders accepted by BackupDir.validatePhotoDir; otherwise it appends files
		// accepted by BackupPhoto.validateFile, tagged with dirType. Status codes match
		// getDownLoadPath.
		int status = 4;
		JSONObject rootResponseJSONObject = null;
		BackupApiVDisk vdisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = vdisk.getFileList(String.valueOf(dirId),String.valueOf(pageIndex),String.valueOf(PAGE_SIZE));
		try{
			rootResponseJSONObject = BackupApiVDisk.transferEntityToJson(response);
			if(rootResponseJSONObject == null){
				status = 3;
			}else{
				int errCodeInt = rootResponseJSONObject.getInt("err_code");
				if(errCodeInt == 900){
					status = 1;
				}else if(errCodeInt == 702){
					status = 2;
				}else if(errCodeInt == 0){
					JSONArray data = rootResponseJSONObject.getJSONArray("data");
					JSONObject object = null;
					for(int i=0; i<data.length(); i++){
						object = (JSONObject)data.opt(i);
						String name = object.getString("name");
						if(isParent){
							if(BackupDir.validatePhotoDir(name)){
								backupPhotoParentDir.add(new BackupDir(name,Integer.parseInt(object.getString("id")),object.getString("file_num")));
							}
						}else{
							if(BackupPhoto.validateFile(name)){
								backupPhotos.add(new BackupPhoto(name,object.getString("id"),object.getString("sha1"),dirType));
							}
						}
					}
					// 2,500 entries arrive as pages of 1020, 1020 and 460 at indexes 1, 2 and 3;
					// exactly 1020 entries cost one more request that returns an empty page.
					if(data.length() == PAGE_SIZE){ // a full page: read the next one
						pageIndex++;
						return getList(dirId, dirType, isParent);
					}
					pageIndex = 1;
					status = 0;
				}else{
					status = 4; //other error
				}
			}
		}catch(Exception e){
			status = 4;
		}
		
		return status;
	}
	
	
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	
	/**
	 * Labels match the dirType values passed to getList; both meta types map to the empty string.
	 */
	private String fileTypeToString(int type) {
		String text = "";
		switch (type) {
		case TYPE_PHOTO:
			text = "photo";
			break;
		case TYPE_META:
			break;
		case TYPE_THUMB:
			text = "thumbs";
			break;
		case TYPE_META_TEMP:
			break;
		}
		return text;
	}
	
	/**
	 * modify the task status (pause or resume)
	 * 
	 * @param single
	 */
	public void setQuitSingle(boolean single) {
		// Read by the loops in doInBackground and getTotalList between attempts and entries; a
		// download already streaming carries on, since downLoadFile checks only isCancelled.
		this.mQuitFlag = single;
	}
	
}
