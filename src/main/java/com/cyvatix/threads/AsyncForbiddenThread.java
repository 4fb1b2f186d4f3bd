/*
 * Posts one request carrying an operation type and an id for the cached user, on a background
 * thread, only when that cached user's data is valid; otherwise it does nothing.
 */
package com.cyvatix.threads;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncForbiddenRequest;

public class AsyncForbiddenThread extends Thread{

	private int operateType;
	private String nid;
	
	public AsyncForbiddenThread(String nid,int operType){
		this.nid = nid;
		this.operateType = operType;
	}
	
	@Override
	public void run() {
		super.run();
		AsyncUser asyncUser = Setting.getAsyncUserCache();
		if(asyncUser.isCachedValidate()){
			AsyncForbiddenRequest request = new AsyncForbiddenRequest(String.valueOf(asyncUser.getUserId()),asyncUser.getTokenString(),operateType,nid);
			request.analyticsResponse();
		}
	}
}
