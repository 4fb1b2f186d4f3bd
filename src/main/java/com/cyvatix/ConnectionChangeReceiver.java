/*
 * On a connectivity broadcast, reads the wifi and mobile network states. If either is connected,
 * it sets AsyncService.runFlag and starts AsyncService with a sync operation and a code for which
 * networks are up. When neither is connected, nothing happens.
 */
package com.cyvatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.cyvatix.services.AsyncService;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "Connect state start to check.");
		boolean wifiState = false;
		boolean gprsState = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = info.getState();
		if (NetworkInfo.State.CONNECTED == wifi) {
			wifiState = true;
		}
		info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State gprs = info == null ? null : info.getState();
		if (NetworkInfo.State.CONNECTED == gprs) {
			gprsState = true;
		}
		if (wifiState || gprsState) {
			AsyncService.runFlag = true;
			Intent startServiceIntent = new Intent(AsyncService.ASYNC_SERVICE_ACTION);
			// Limits the action intent to this app's own package.
			startServiceIntent.setPackage(context.getPackageName());
			Bundle bundle = new Bundle();
			bundle.putString("operation", AsyncService.ASYNC_SERVICE_OPT_ASYNC);
			// bit 1: wifi connected, bit 0: mobile connected
			bundle.putInt("operation_desc", (wifiState ? 1 : 0) * 2 + (gprsState ? 1 : 0));
			// The code reaches the service as 1 (mobile only), 2 (wifi only) or 3 (both). It is
			// never 0, because this branch needs at least one connection.
			startServiceIntent.putExtras(bundle);
			context.startService(startServiceIntent);
		} 
	}
}
