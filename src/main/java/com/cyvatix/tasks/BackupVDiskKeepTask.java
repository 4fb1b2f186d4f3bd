/*
 * Keeps the VDisk session alive: until cancelled, it calls keepToken every 120 s. A success passes
 * the returned dologid to the shared BackupApiVDisk and sets workStatus true; any failure sets it
 * false, and err_code 702 also fetches a fresh token through requestForToken and installs it.
 * getWorkStatus exposes the last result.
 */
package com.cyvatix.tasks;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.cyvatix.JijiApp;
import com.cyvatix.modules.backup.BackupApiVDisk;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class BackupVDiskKeepTask extends AsyncTask<Void, Void, Void> {	
	private boolean workStatus = true;
	private String token;
	@Override
	protected Void doInBackground(Void... params) {
		while (!this.isCancelled()) {
			keepTokenTask();
			// SystemClock.sleep ignores interrupts, so a cancel is seen only after the current
			// pause ends.
			SystemClock.sleep(120000);
		}
		return null;
	}
	
	public boolean getWorkStatus() {
		return workStatus;
	}
	
	private boolean requestForToken() {
		boolean isTrue = false;
		BackupApiVDisk vdisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = vdisk.getToken();
		try {
			JSONObject result = BackupApiVDisk.transferEntityToJson(response);
			if (result == null) {
				isTrue = false;
			} else {
				int err_code = result.getInt("err_code");
				if (err_code != 0) {
					isTrue = false;
				} else {
					JSONObject dataObject = result.getJSONObject("data");
					// Kept in the field so keepTokenTask can hand it to BackupApiVDisk.
					token = dataObject.getString("token");
					isTrue = true;
				}
			}
		} catch (Exception e) {
			isTrue = false;
		}
		return isTrue;
	}
	
	protected Boolean keepTokenTask() {
		Boolean isTrue = false;
		BackupApiVDisk vdisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = vdisk.keepToken();
		try {
			JSONObject result = BackupApiVDisk.transferEntityToJson(response);
			if (result == null) {
				workStatus = false;
				isTrue = false;
			} else {
				int err_code = result.getInt("err_code");
				if (err_code != 0) {
					workStatus = false;
					isTrue = false;
					if (err_code == 702) {
						if(requestForToken()){
							((JijiApp)JijiApp.getContext()).getBackupApiVDisk().setToken(token);
						}
					}
				} else {
					int dologid = result.getInt("dologid");
					((JijiApp)JijiApp.getContext()).getBackupApiVDisk().updateDologid(String.valueOf(dologid));
					workStatus = true;
					isTrue = true;					
				}
			}
		} catch (Exception e) {
			workStatus = false;
			isTrue = false;			
		}
		return isTrue;
	}

}
