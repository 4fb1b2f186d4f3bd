/*
 * Logs in to VDisk: the constructor installs the account, password and service on the app-wide
 * BackupApiVDisk, the background step requests a token, and onPostExecute stores the token and
 * saves the credentials in Setting only on success. Either way the result goes to
 * BackupLoginActivity.iFeedback, and a failure also shows a toast.
 */
package com.cyvatix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvatix.BackupLoginActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.backup.BackupApiVDisk;
import com.cyvatix.utils.ToastUtil;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class BackupVDiskLoginTask extends AsyncTask<Void, Void, Boolean>{
	private String account;
	private String password;
	private String token;
	private Context context;
	
	public BackupVDiskLoginTask(Context context, String account, String password, String service){
		this.context = context;
		((JijiApp)JijiApp.getContext()).setBackupApiVDisk(account,password,service);
		this.account = account;
		this.password = password;
	}
	@Override
	protected Boolean doInBackground(Void... params){
		Boolean isTrue = false;
		JSONObject rootJsonObject = null;
		BackupApiVDisk vdisk = ((JijiApp)JijiApp.getContext()).getBackupApiVDisk();
		HttpEntity response = vdisk.getToken();
		try{
			rootJsonObject = BackupApiVDisk.transferEntityToJson(response);
			if(rootJsonObject == null){
				isTrue = false;
			}else{
				int status = rootJsonObject.getInt("err_code");
				// Any non-zero err_code, missing JSON or parse exception counts as a failed login.
				if(status != 0){
					isTrue = false;
				}else{
					JSONObject data = rootJsonObject.getJSONObject("data");
					token = data.getString("token");
					isTrue = true;
				}
			}
		}catch(Exception e){
			isTrue = false;
		}
		
		return isTrue;
	}
	
	@Override
	public void onPostExecute(Boolean result){
		// context must be a BackupLoginActivity; both branches cast to it.
		boolean isTrue = result;
		if(isTrue){
			((JijiApp)JijiApp.getContext()).getBackupApiVDisk().setToken(token);
			Setting.setVdiskUser(account);
			Setting.setVdiskPass(password);
			((BackupLoginActivity) context).iFeedback(isTrue);
		}else{
			((BackupLoginActivity) context).iFeedback(isTrue);
			ToastUtil.showMessage(context,R.string.backup_login_fail);
		}
	}
}
