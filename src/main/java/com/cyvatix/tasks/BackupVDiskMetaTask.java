/*
 * Loads the list of backup metadata entries stored remotely under /jijibackup/meta and hands it to
 * the BackupActivity that started the task. doInBackground first resolves the folder's numeric id
 * with getDirId, which returns negative codes when it cannot, then lists the folder's children
 * with getMetaList, keeping only names that BackupMeta.validateFile accepts. The list is kept in
 * the backupMetas field between the background step and onPostExecute, which runs on the UI
 * thread, casts context to BackupActivity and reports through iGetListFeedBackup.
 */
package com.cyvatix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvatix.BackupActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.models.backup.BackupMeta;
import com.cyvatix.modules.backup.BackupApiVDisk;
import com.cyvatix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupVDiskMetaTask extends AsyncTask<Void, Void, Boolean>{
	private Context context;
	private List<BackupMeta> backupMetas;
	
	public BackupVDiskMetaTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		int folderId = getDirId("/jijibackup/meta");
		Boolean result = null;

		// getDirId returns -3 for an unreadable response and -1 for any other service error code
		// or an exception; -2 means the service answered with err_code 3.
		if(folderId == -1 || folderId == -3){		//fail to query the folder id
			return false;
		} else if(folderId == -2){					//success to query the folder, but folder not exists
			// Returning true here leaves backupMetas null, so onPostExecute shows the
			// backup_get_list_null toast and reports false with no list.
			return true;
		}else{
			backupMetas = getMetaList(folderId);
			if(backupMetas == null){
				return false;
			}else{
				result = true;
			}
		}
				
		return result;
	}
	
	@Override
	public void onPostExecute(Boolean result){
		if(result){
			if(backupMetas == null){
				ToastUtil.showMessage(context, R.string.backup_get_list_null);
				((BackupActivity)context).iGetListFeedBackup(false, null);
			}else{
				((BackupActivity)context).iGetListFeedBackup(result, backupMetas);
			}
			// Cleared after delivery so the task no longer holds the list.
			backupMetas = null;
		}else{
			((BackupActivity)context).iGetListFeedBackup(result, null);
			ToastUtil.showMessage(context, R.string.backup_get_list_fail);
		}
	}
	
	public List<BackupMeta> getMetaList(int folderId){
		List<BackupMeta> backupMetas = new ArrayList<BackupMeta>();
		
		//get sub files of the backup folder
		BackupApiVDisk backupApiVDisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = backupApiVDisk.getFileList(String.valueOf(folderId), "1", "1024");
		JSONObject json;
		try {
			json = BackupApiVDisk.transferEntityToJson(response);
			// A null response, a non-zero err_code or an exception while parsing each turn the
			// whole result into null, discarding entries already collected; an empty list means
			// the folder answered but held no valid backup names.
			if(json == null){
				backupMetas = null;
			}else{
				int err_code = json.getInt("err_code");
				if(err_code == 0){
					//resolve JSON 
					JSONArray dataArray = json.getJSONArray("data");
					for(int i=0 ; i<dataArray.length() ; i++){
						JSONObject o = (JSONObject) dataArray.opt(i);
						String backupName = o.getString("name");
						if(BackupMeta.validateFile(backupName)) {
							BackupMeta backupMeta = new BackupMeta(backupName, o.getString("id"), o.getString("sha1"));
							backupMetas.add(backupMeta);
						}
					}
				}else{
					backupMetas = null;
				}
			}
		}catch (Exception e) {
			backupMetas = null;
		}
			
		return backupMetas;
	}
	
	public static int getDirId(String dirPath){
		BackupApiVDisk backupApiVDisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = backupApiVDisk.getDirId(dirPath);
		int folderId ;
		
		try {
			JSONObject json = BackupApiVDisk.transferEntityToJson(response);
			if(json == null){
				folderId = -3;
			}else{
				int err_code = json.getInt("err_code");
				switch(err_code){
				case 0:
					JSONObject dataJSONObject = json.getJSONObject("data");
					// On success the response's dologid is also pushed into the shared
					// BackupApiVDisk with updateDologid before the folder id is read.
					int dologid = json.getInt("dologid");
					((JijiApp)JijiApp.getContext()).getBackupApiVDisk().updateDologid(String.valueOf(dologid));
					folderId = dataJSONObject.getInt("id");
					break;
				case 3:
					folderId = -2;
					break;
				default:
					//exception
					folderId = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			folderId = -1;
		}
		
		return folderId;
	}
}
