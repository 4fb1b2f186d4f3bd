package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for Xiaomi push's client: registering makes a registration id from the app id and
 * package, and reports it to the app's PushMessageReceiver as a "register" command result.
 */
public class MiPushClient {

	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

	public static void registerPush(Context context, String appId, String appKey) {
		String regId = UUID.nameUUIDFromBytes((appId + "/" + context.getPackageName())
				.getBytes()).toString();
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(regId);
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE,
				new MiPushCommandMessage("register", arguments, 0L, null));
		context.sendBroadcast(intent);
	}
}
