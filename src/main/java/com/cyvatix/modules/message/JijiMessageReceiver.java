/*
 * Handles callbacks from the Xiaomi push SDK. Every pushed message starts a MessageReadCountThread
 * and ignores the message content. For command results, only a successful "register" does real
 * work: it starts a MessageBindServerThread with the cached async user and the first command
 * argument. The other known commands only read the result code, and an unknown command's reason is
 * kept in a local string.
 */
package com.cyvatix.modules.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import com.cyvatix.models.others.Setting;
import com.cyvatix.threads.MessageBindServerThread;
import com.cyvatix.threads.MessageReadCountThread;
import com.cyvatix.utils.StringUtils;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JijiMessageReceiver extends PushMessageReceiver {
    
	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		// A new thread is started for every message received; nothing here limits or joins them.
		new MessageReadCountThread().start();
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// The first argument is taken only when the list exists and is non-empty; otherwise
		// cmdArg1 is null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String log = "";
		if ("register".equals(command)) {
			// result code 0 means success; bind the push registration id to the server
			if (message.getResultCode() == 0L
					&& !StringUtils.isNullOrEmpty(cmdArg1)) {
				new MessageBindServerThread(Setting.getAsyncUserCache(),cmdArg1,0).start();	
			}
		} else if ("set-alias".equals(command)) {
			message.getResultCode();
        } else if ("unset-alias".equals(command)) {
            message.getResultCode();
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            message.getResultCode();
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            message.getResultCode();
        } else if ("accept-time".equals(command)) {
            message.getResultCode();
        } else {
            // Only commands outside the listed ones have their reason recorded.
            log = message.getReason();
        }
        Message msg = Message.obtain();
    	msg.obj = log;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		// Uses month-day plus time, with "hh" being the 12-hour clock; for example 5 March at
		// 14:07:09 gives "03-05 02:07:09".
		return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
	}
}
