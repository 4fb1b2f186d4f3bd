/*
 * Receives a broadcast and forwards it to a callback only when the broadcast's
 * "async_avatar_broadcast" boolean extra is true. The callback is held in a public field, supplied
 * at construction and replaceable through the getter and setter.
 */
package com.cyvatix.modules.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoAvatarCompleteBroadcastReceiver extends BroadcastReceiver {

	public interface AutoAvatarCompleteInterface {
		void handleAvatarReceive();
	}
	
	public AutoAvatarCompleteInterface mAutoAvatarCompleteInterface;
	
	public AutoAvatarCompleteBroadcastReceiver(
			AutoAvatarCompleteInterface autoAvatarCompleteInterface) {
		super();
		mAutoAvatarCompleteInterface = autoAvatarCompleteInterface;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra reads as false, so such broadcasts are ignored. The callback must be
		// non-null before a flagged broadcast arrives.
		boolean isAsync = intent.getBooleanExtra("async_avatar_broadcast", false);
		if(isAsync){
			mAutoAvatarCompleteInterface.handleAvatarReceive();
		}
	}

	public AutoAvatarCompleteInterface getmAutoAvatarCompleteInterface() {
		return mAutoAvatarCompleteInterface;
	}

	public void setmAutoAvatarCompleteInterface(
			AutoAvatarCompleteInterface mAutoAvatarCompleteInterface) {
		this.mAutoAvatarCompleteInterface = mAutoAvatarCompleteInterface;
	}

}
