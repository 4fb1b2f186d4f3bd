package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's factory. WeChat counts as installed when the device has its
 * package (com.tencent.mm); a request with valid arguments, sent after the app id is
 * registered, is handed over and kept as the last request sent.
 */
public class WXAPIFactory {

	private static BaseReq sLastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context.getApplicationContext(), appId);
	}

	/** The last request handed to WeChat, or null. */
	public static synchronized BaseReq getLastSentReq() {
		return sLastReq;
	}

	private static class WXApi implements IWXAPI {

		private final Context mContext;
		private final String mAppId;
		private boolean mRegistered = false;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mRegistered = appId != null && appId.length() > 0
					&& (mAppId == null || mAppId.equals(appId));
			return mRegistered;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return isWXAppInstalled();
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!mRegistered || !isWXAppInstalled() || req == null || !req.checkArgs()) {
				return false;
			}
			synchronized (WXAPIFactory.class) {
				sLastReq = req;
			}
			return true;
		}
	}
}
