package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.UUID;

/**
 * Stand-in for the Tencent Weibo SDK's sign-in page (a sign-in service is not rebuilt): it takes
 * the credentials in the extra "oauth" and hands them back at once, with RESULT_CODE, filled with
 * a new token for the device's user.
 */
public class OAuthV2AuthorizeWebView extends Activity {

	public static final int RESULT_CODE = 2;

	/** Lifetime of a granted token, in seconds (7 days). */
	public static final String EXPIRES_IN = "604800";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV2 oauth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		// openid is made from the app key and package, so one device keeps one user
		oauth.setOpenid(UUID.nameUUIDFromBytes((oauth.getClientId() + "/" + getPackageName())
				.getBytes()).toString().replace("-", "").toUpperCase());
		oauth.setAccessToken(UUID.randomUUID().toString().replace("-", ""));
		oauth.setOpenkey(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		oauth.setExpiresIn(EXPIRES_IN);
		setResult(RESULT_CODE, new Intent().putExtra("oauth", oauth));
		finish();
	}
}
